package app.plugin;

/**
 * A background-runner request: the script (an asset path) and the event it dispatches.
 */
public final class PluginRequest {
    public final String script;
    public final String event;

    public PluginRequest(String script, String event) {
        this.script = script;
        this.event = event;
    }
}
