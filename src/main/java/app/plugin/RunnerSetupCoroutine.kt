/*
 * Runs a request in a worker on a fresh Runner, with an empty events object and no callback id,
 * and destroys that runner afterwards even when execution throws.
 */
package app.plugin

import io.ionic.android_js_engine.Runner
import io.ionic.backgroundrunner.plugin.RunnerWorker
import org.json.JSONObject

suspend fun setupRunner(
    worker: RunnerWorker,
    request: PluginRequest
) {
    val helper = RunnerHelper(worker.applicationContext).apply {
        runner = Runner()
    }
    val events = JSONObject()
    try {
        helper.execute(worker.applicationContext, request, events, null)
    } finally {
        // Release the runner once execution has finished, or failed
        helper.runner?.let {
            it.destroy()
            helper.runner = null
        }
    }
}
