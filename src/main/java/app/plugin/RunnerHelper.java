package app.plugin;

import android.content.Context;

import io.ionic.android_js_engine.Runner;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs a request's script event on the runner.
 */
public final class RunnerHelper {
    public Runner runner;

    public RunnerHelper(Context context) {
        this.runner = new Runner();
    }

    /**
     * Loads the request's script from the app's assets into the runner and returns the result of
     * its event, given the details; null when the event resolves with nothing.
     */
    public JSONObject execute(Context context, PluginRequest request, JSONObject details, String callbackId)
            throws IOException, JSONException {
        ByteArrayOutputStream script = new ByteArrayOutputStream();
        try (InputStream in = context.getAssets().open(request.script)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                script.write(buffer, 0, read);
            }
        }
        this.runner.execute(script.toString("UTF-8"), request.script);
        return this.runner.dispatchEvent(request.event, details);
    }
}
