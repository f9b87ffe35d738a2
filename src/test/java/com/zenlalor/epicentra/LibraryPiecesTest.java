/*
 * Exercises small library-level helpers one at a time under Robolectric with the AppHost.Page
 * shadow: AdapterHolder built with different constructor arguments for each role, TaskRunnable,
 * accessibility wrappers, a header builder, an async Handler factory and the background-runner
 * coroutine entry points. setUp clears AppHost.evaluated before each test. Tests that need a live
 * Capacitor bridge start MainActivity through bridge() and fetch the message handler the WebView
 * registered as androidBridge. Plugin results are read back with
 * SeismicMonitoringPluginTest.result by callback id. The runner tests load SCRIPT from a temporary
 * APK added to a new AssetManager.
 */
package com.zenlalor.epicentra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.text.InputType;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityNodeProviderCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.logging.LogRecord;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import accessibility.NodeProviderAdapter;
import api.ServiceClient;
import accessibility.TouchExplorationListener;
import accessibility.TouchExplorationListenerWrapper;
import app.handler.HandlerCompat;
import app.plugin.PluginRequest;
import app.plugin.ResolveCallCoroutineKt;
import app.plugin.RunnerHelper;
import app.plugin.RunnerSetupCoroutineKt;
import app.quake.AdapterHolder;
import app.quake.TaskRunnable;
import event.EventPayload;
import event.EventRequest;
import http.Route;
import icons.TextFieldIconDelegate;
import io.ionic.backgroundrunner.plugin.BackgroundRunnerPlugin;
import io.ionic.backgroundrunner.plugin.RunnerWorker;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import okhttp3.HeadersBuilder;
import scheduler.EventDispatcher;
import service.ServiceProxy;
import sheet.SheetDialog;
import store.EventStore;
import task.SendTask;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Page.class)
public class LibraryPiecesTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppHost.evaluated.clear();
    }

    @Test
    public void latchIsReleasedBySuccessFailureOrCancel() {
        // Each task is already complete in a different state, and the Runnable::run executor runs
        // a matching listener at once. Whichever single listener fits the outcome must bring the
        // latch to zero on its own.
        for (Task<Object> task : Arrays.<Task<Object>>asList(Tasks.forResult("token"), Tasks.forException(new Exception("x")), Tasks.forCanceled())) {
            AdapterHolder holder = new AdapterHolder();
            task.addOnSuccessListener(Runnable::run, holder).addOnFailureListener(Runnable::run, holder).addOnCanceledListener(Runnable::run, holder);
            assertEquals(0, ((CountDownLatch) holder.target).getCount());
        }
    }

    @Test
    public void removeRouteTakesOnlyThatRoute() {
        AdapterHolder holder = new AdapterHolder(17);
        // With this constructor the holder's target is a mutable set, and removeRoute must leave
        // the other route in place.
        Set<Object> routes = (Set<Object>) holder.target;
        Route kept = new Route(), gone = new Route();
        routes.add(kept);
        routes.add(gone);
        holder.removeRoute(gone);
        assertEquals(Set.of(kept), routes);
    }

    @Test
    public void remoteCallSendsOneWayParcelThenSetsResult() {
        List<String> seen = new ArrayList<>();
        // Records code, flags, the presence flag and the optional string as one entry. A presence
        // flag of 1 means a string follows, and flags 1 is IBinder.FLAG_ONEWAY.
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // This throws SecurityException if the proxy wrote a different interface
                // descriptor, so it checks that "quake.IRemote" is passed through.
                data.enforceInterface("quake.IRemote");
                int flag = data.readInt();
                seen.add(code + "/" + flags + "/" + flag + "/" + (flag == 1 ? data.readString() : null));
                return true;
            }
        };
        ServiceClient client = new ServiceClient() {
            @Override
            public Object getService() {
                return new ServiceProxy(remote, "quake.IRemote");
            }
        };
        TaskCompletionSource<Object> withRequest = new TaskCompletionSource<>(), without = new TaskCompletionSource<>();
        // The request lambda writes "report" after the presence flag. The null request on the next
        // line must write presence 0 and no string.
        new AdapterHolder(5, (model.ParcelRequest) (p, f) -> p.writeString("report")).accept(client, withRequest);
        new AdapterHolder(5, null).accept(client, without);
        // Both calls use transaction code 1 as one-way calls. Only the first carries a payload,
        // giving "1/1/1/report" and "1/1/0/null".
        assertEquals(Arrays.asList("1/1/1/report", "1/1/0/null"), seen);
        assertTrue(withRequest.getTask().isSuccessful() && without.getTask().isSuccessful());
    }

    @Test
    public void swipeDismissMovesViewAFullWidthOffAndHidesItOnlyWhenAllowed() {
        View view = new View(context);
        // A width of 120 is the distance a dismiss must move the view, ending at left 120 with
        // alpha 0.
        view.layout(0, 0, 120, 40);
        assertTrue(new AdapterHolder(new SwipeDismissBehavior()).perform(view));
        assertEquals(120, view.getLeft());
        assertEquals(0f, view.getAlpha(), 0);
        View kept = new View(context);
        kept.layout(0, 0, 120, 40);
        // A behaviour that refuses dismissal makes perform return false and leaves both position
        // and alpha unchanged.
        assertFalse(new AdapterHolder(new SwipeDismissBehavior() {
            @Override
            public boolean canSwipeDismissView(View v) {
                return false;
            }
        }).perform(kept));
        assertEquals(0, kept.getLeft());
        assertEquals(1f, kept.getAlpha(), 0);
    }

    @Test
    public void sheetInsetsKeepOneFreshCallbackRegistered() {
        SheetDialog dialog = new SheetDialog(context);
        // The behavior and sheetView fields are set directly because the holder reads them from
        // the dialog.
        dialog.behavior = new BottomSheetBehavior();
        dialog.sheetView = new View(context);
        AdapterHolder holder = new AdapterHolder(2, dialog);
        WindowInsetsCompat first = new WindowInsetsCompat.Builder().build(), second = new WindowInsetsCompat.Builder().build();
        holder.onApplyWindowInsets(dialog.sheetView, first);
        // Insets are returned unchanged. After two applications the behavior holds only the
        // dialog's single callback, which now carries the second insets and the dialog window, not
        // a duplicate.
        assertSame(second, holder.onApplyWindowInsets(dialog.sheetView, second));
        assertEquals(Arrays.asList(dialog.insetsCallback), dialog.behavior.callbacks);
        assertSame(second, dialog.insetsCallback.insets);
        assertSame(dialog.getWindow(), dialog.insetsCallback.window);
    }

    @Test
    public void pluginTaskInvokesMethodSavesKeptAliveCallAndRethrowsPluginErrors() throws Exception {
        Bridge bridge = bridge();
        PluginCall call = new PluginCall(handler(bridge), "SeismicMonitoring", "task-1", "isRunning", new JSObject());
        // Keep-alive makes the bridge save the call under its id, which getSavedCall checks below.
        call.setKeepAlive(true);
        new TaskRunnable(bridge, bridge.getPlugin("SeismicMonitoring"), "isRunning", call).run();
        // AppHost.settle gives the result time to reach the page before it is read.
        AppHost.settle(200);
        assertTrue(SeismicMonitoringPluginTest.result("task-1").getBoolean("success"));
        assertSame(call, bridge.getSavedCall("task-1"));
        // An unknown method name must not throw.
        new TaskRunnable(bridge, bridge.getPlugin("SeismicMonitoring"), "noSuchMethod", call).run(); // only logged
        // A null call makes the reflected method fail. The InvocationTargetException comes back
        // wrapped in a RuntimeException instead of being swallowed.
        RuntimeException thrown = assertThrows(RuntimeException.class,
                () -> new TaskRunnable(bridge, bridge.getPlugin("SeismicMonitoring"), "isRunning", null).run());
        assertTrue(thrown.getCause() instanceof InvocationTargetException);
    }

    @Test
    public void eventTaskEncodesAndSchedulesOrOnlyLogsUnknownBackend() {
        EventPayload raw = new EventPayload(), encoded = new EventPayload();
        List<SendTask> scheduled = new ArrayList<>();
        // Only the "cct" backend resolves, and its encoder maps raw to encoded. The store collects
        // every scheduled SendTask in the list.
        EventDispatcher dispatcher = new EventDispatcher(
                name -> name.equals("cct") ? (encoder.PayloadEncoder) p -> p == raw ? encoded : null : null,
                (EventStore) scheduled::add);
        EventRequest request = new EventRequest("cct");
        List<String> warnings = new ArrayList<>();
        java.util.logging.Handler capture = new java.util.logging.Handler() {
            @Override
            public void publish(LogRecord record) {
                warnings.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Capturing the dispatcher logger records warnings. It is detached right after the two
        // runs so later tests do not feed this list.
        EventDispatcher.log.addHandler(capture);
        new TaskRunnable(dispatcher, request, null, raw, 3).run();
        new TaskRunnable(dispatcher, new EventRequest("missing"), null, raw, 3).run();
        EventDispatcher.log.removeHandler(capture);
        assertEquals(1, scheduled.size());
        SendTask sent = scheduled.get(0);
        // The scheduled task must hold the same dispatcher and request objects and the encoded
        // payload, not the raw one.
        assertTrue(sent.dispatcher == dispatcher && sent.request == request && sent.payload == encoded);
        // The unknown backend yields exactly this warning and nothing scheduled.
        assertEquals(Arrays.asList("Transport backend 'missing' is not registered"), warnings);
    }

    @Test
    public void touchExplorationWrapperEqualsByListenerAndSwitchesIconImportance() {
        TouchExplorationListener listener = new TouchExplorationListener();
        TextFieldIconDelegate delegate = new TextFieldIconDelegate();
        listener.delegate = delegate;
        delegate.textField = new TextView(context);
        delegate.iconView = new View(context);
        TouchExplorationListenerWrapper wrapper = new TouchExplorationListenerWrapper(listener);
        // Equality and hash follow the wrapped listener, so two wrappers around one listener match
        // and a wrapper around another listener does not.
        assertTrue(wrapper.equals(new TouchExplorationListenerWrapper(listener)) && wrapper.hashCode() == new TouchExplorationListenerWrapper(listener).hashCode());
        assertNotEquals(wrapper, new TouchExplorationListenerWrapper(new TouchExplorationListener()));
        // With input type TYPE_NULL, turning touch exploration on hides the icon from
        // accessibility and turning it off restores it. With TYPE_CLASS_TEXT the icon stays
        // important even while exploration is on.
        delegate.textField.setInputType(InputType.TYPE_NULL);
        wrapper.onTouchExplorationStateChanged(true);
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO, delegate.iconView.getImportantForAccessibility());
        wrapper.onTouchExplorationStateChanged(false);
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_YES, delegate.iconView.getImportantForAccessibility());
        delegate.textField.setInputType(InputType.TYPE_CLASS_TEXT);
        wrapper.onTouchExplorationStateChanged(true);
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_YES, delegate.iconView.getImportantForAccessibility());
    }

    @Test
    public void nodeProviderForwardsToCompatProvider() {
        AccessibilityNodeInfoCompat node = AccessibilityNodeInfoCompat.obtain();
        List<String> actions = new ArrayList<>();
        // The compat provider answers only id 7 and FOCUS_INPUT. The adapter must hand back the
        // unwrapped framework node and pass a null result through as null.
        NodeProviderAdapter provider = new NodeProviderAdapter(new AccessibilityNodeProviderCompat() {
            @Override
            public AccessibilityNodeInfoCompat createAccessibilityNodeInfo(int id) {
                return id == 7 ? node : null;
            }

            @Override
            public AccessibilityNodeInfoCompat findFocus(int focus) {
                return focus == AccessibilityNodeInfo.FOCUS_INPUT ? node : null;
            }

            @Override
            public boolean performAction(int id, int action, Bundle args) {
                actions.add(id + ":" + action);
                return id == 7;
            }
        });
        assertSame(node.unwrap(), provider.createAccessibilityNodeInfo(7));
        assertNull(provider.createAccessibilityNodeInfo(8));
        assertSame(node.unwrap(), provider.findFocus(AccessibilityNodeInfo.FOCUS_INPUT));
        assertTrue(provider.performAction(7, AccessibilityNodeInfo.ACTION_CLICK, null));
        assertEquals(Arrays.asList("7:" + AccessibilityNodeInfo.ACTION_CLICK), actions);
    }

    @Test
    public void headersTrimValuesAndRemoveNamesIgnoringCase() {
        // Values are trimmed, and removeAll drops all three X-Device spellings regardless of case.
        // The remaining headers keep their insertion order, one "name: value" line each.
        HeadersBuilder builder = new HeadersBuilder();
        builder.add("Accept", "  application/json ");
        builder.add("X-Device", "a");
        builder.add("x-device", "b");
        builder.add("Host", "quake");
        builder.add("X-DEVICE", "c");
        builder.removeAll("X-Device");
        assertEquals("Accept: application/json\nHost: quake\n", builder.build().toString());
    }

    @Test
    public void asyncHandlerMarksItsMessagesAsynchronous() {
        Handler handler = HandlerCompat.createAsyncHandler(Looper.getMainLooper());
        Message message = Message.obtain(handler, () -> { });
        handler.sendMessage(message);
        assertSame(Looper.getMainLooper(), handler.getLooper());
        // The handler stays on the given looper, and every message sent through it is flagged
        // asynchronous.
        assertTrue(message.isAsynchronous());
    }

    /**
     * The quake listener counts its runs in the quake.runs system property and resolves with
     * magnitude 5.8 plus details.city. quiet resolves with no value, and fail rejects with an
     * Error whose message the test later checks.
     */
    private static final String SCRIPT = "addEventListener('quake', function (resolve, reject, details) {"
            + " java.lang.System.setProperty('quake.runs', String(Number(java.lang.System.getProperty('quake.runs', '0')) + 1));"
            + " resolve({ magnitude: 5.8, city: details.city }); });"
            + "addEventListener('quiet', function (resolve) { resolve(); });"
            + "addEventListener('fail', function (resolve, reject) { reject(new Error('Sensör yanıt vermedi')); });";

    @Test
    public void resolveCallResolvesWithScriptJsonEmptyOnNullAndRejectsOnError() throws Exception {
        Context assets = assets();
        Bridge bridge = bridge();
        // The plugin's context is replaced so the runner reads SCRIPT from the temporary assets.
        BackgroundRunnerPlugin plugin = new BackgroundRunnerPlugin() {
            @Override
            public Context getContext() {
                return assets;
            }
        };
        for (String event : new String[]{"quake", "quiet", "fail"}) {
            // The event name doubles as callback id, so each result is looked up by its event.
            PluginCall call = new PluginCall(handler(bridge), "BackgroundRunner", event, "dispatchEvent", new JSObject());
            ResolveCallCoroutineKt.resolveCall(new RunnerHelper(assets), plugin, new PluginRequest("runners/quake.js", event),
                    new JSObject().put("city", "İzmir"), call, done());
        }
        AppHost.settle(200);
        JSONObject quake = SeismicMonitoringPluginTest.result("quake"), quiet = SeismicMonitoringPluginTest.result("quiet");
        assertEquals(5.8, quake.getJSONObject("data").getDouble("magnitude"), 0);
        assertEquals("İzmir", quake.getJSONObject("data").getString("city"));
        // A resolve with no value still reports success but adds no data key.
        assertTrue(quiet.getBoolean("success") && !quiet.has("data"));
        JSONObject fail = SeismicMonitoringPluginTest.result("fail");
        assertFalse(fail.getBoolean("success"));
        assertTrue(fail.getJSONObject("error").getString("message").contains("Sensör yanıt vermedi"));
    }

    @Test
    public void setupRunnerRunsTheRequestOnce() throws Exception {
        // Clearing the property makes the script start from its '0' default, so exactly one run
        // leaves "1".
        System.clearProperty("quake.runs");
        RunnerSetupCoroutineKt.setupRunner(new RunnerWorker(assets()), new PluginRequest("runners/quake.js", "quake"), done());
        assertEquals("1", System.getProperty("quake.runs"));
    }

    private Bridge bridge() {
        AppHost.device(RuntimeEnvironment.getApplication(), true);
        return AppHost.startMain(null).getBridge();
    }

    private static MessageHandler handler(Bridge bridge) {
        // The message handler is found as the JavaScript interface the WebView's shadow holds
        // under androidBridge.
        return (MessageHandler) ((ShadowWebView) org.robolectric.shadow.api.Shadow.extract(bridge.getWebView()))
                .getJavascriptInterface("androidBridge");
    }

    /** A context whose assets hold SCRIPT at runners/quake.js. */
    private Context assets() throws Exception {
        // The entry lives under assets/ inside a zip, so the AssetManager exposes it as
        // runners/quake.js.
        File apk = File.createTempFile("runner", ".apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("assets/runners/quake.js"));
            out.write(SCRIPT.getBytes("UTF-8"));
        }
        AssetManager manager = new AssetManager();
        manager.addAssetPath(apk.getPath());
        return new ContextWrapper(context) {
            @Override
            public AssetManager getAssets() {
                return manager;
            }

            // Returning this keeps the custom assets in place for code that switches to the
            // application context.
            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
    }

    /**
     * The continuation ignores its result; the tests observe effects through bridge results or the
     * system property instead.
     */
    private static Continuation<Object> done() {
        return new Continuation<Object>() {
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object result) {
            }
        };
    }
}
