/*
 * Runs a plugin request through the helper and settles the Capacitor call: it resolves with the
 * returned data, resolves empty when nothing comes back, or rejects with the exception's message.
 */
package app.plugin

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import io.ionic.backgroundrunner.plugin.BackgroundRunnerPlugin

suspend fun resolveCall(
    helper: RunnerHelper,
    plugin: BackgroundRunnerPlugin,
    request: PluginRequest,
    details: JSObject,
    call: PluginCall
) {
    try {
        helper.execute(plugin.context, request, details, call.callbackId)?.let {
            call.resolve(JSObject.fromJSONObject(it))
        } ?: run {
            call.resolve()
        }
    } catch (exception: Exception) {
        call.reject(exception.message)
    }
}
