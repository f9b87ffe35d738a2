// Stand-in for the Background Runner's JavaScript engine (io.ionic:android-js-engine,
// io.ionic.android_js_engine.Runner), handing on to Mozilla Rhino (org.mozilla:rhino) instead of
// the engine's native QuickJS. Scripts register their handlers as background-runner scripts do,
// addEventListener(name, (resolve, reject, details) => { ... }); dispatchEvent calls the handler
// with the details and returns what it resolved with (handlers resolve synchronously here).
// destroy() releases the runner.
package io.ionic.android_js_engine;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class Runner {
    private static final String PRELUDE =
            "var __listeners = {};\n"
            + "function addEventListener(name, handler) { __listeners[name] = handler; }\n"
            + "function __dispatch(name, details) {\n"
            + "  var handler = __listeners[name];\n"
            + "  if (!handler) throw new Error('No event listener for ' + name);\n"
            + "  var result = null;\n"
            + "  handler(function (value) { result = value === undefined ? null : value; },\n"
            + "      function (err) { throw new Error(err && err.message ? err.message : String(err)); },\n"
            + "      JSON.parse(details));\n"
            + "  return result == null ? null : JSON.stringify(result);\n"
            + "}\n";

    private ScriptableObject scope;

    public Runner() {
        Context cx = enter();
        try {
            scope = cx.initStandardObjects();
            cx.evaluateString(scope, PRELUDE, "runner", 1, null);
        } finally {
            Context.exit();
        }
    }

    /** Runs a script in the runner's scope. */
    public void execute(String source, String name) {
        Context cx = enter();
        try {
            cx.evaluateString(scope, source, name, 1, null);
        } finally {
            Context.exit();
        }
    }

    /** Dispatches an event to the script's handler; returns what it resolved with, or null. */
    public JSONObject dispatchEvent(String event, JSONObject details) throws JSONException {
        Context cx = enter();
        try {
            Function dispatch = (Function) scope.get("__dispatch", scope);
            Object result = dispatch.call(cx, scope, scope, new Object[] {event, details.toString()});
            if (result == null || result instanceof Undefined) {
                return null;
            }
            return new JSONObject(Context.toString(result));
        } finally {
            Context.exit();
        }
    }

    /** Releases the runner. */
    public void destroy() {
        scope = null;
    }

    private static Context enter() {
        Context cx = Context.enter();
        cx.setLanguageVersion(Context.VERSION_ES6);
        // interpreted mode: Android cannot load the classes Rhino would generate
        cx.setOptimizationLevel(-1);
        return cx;
    }
}
