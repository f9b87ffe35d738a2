package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Test double: a fused location client whose one-shot location request fails. */
public class FailingLocationClient extends FusedLocationProviderClient {
    public FailingLocationClient(Context context) {
        super(context);
    }

    @Override
    public Task<Location> getLastLocation() {
        return Tasks.forException(new IllegalStateException("no fix"));
    }
}
