// Stand-in for the Capacitor Background Runner's worker (@capacitor/background-runner,
// io.ionic.backgroundrunner.plugin.RunnerWorker, a WorkManager worker): only its application
// context, which the app's runner setup reads, taken from the context it is made with, as a
// worker does.
package io.ionic.backgroundrunner.plugin;

import android.content.Context;

public class RunnerWorker {
    private final Context applicationContext;

    public RunnerWorker(Context context) {
        this.applicationContext = context.getApplicationContext();
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
