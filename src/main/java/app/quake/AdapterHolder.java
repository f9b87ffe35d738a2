/*
 * Packs many unrelated callbacks into one class: each instance holds a kind tag and one target
 * object, and each interface method casts target to the type it needs, so an instance works only
 * for the callback that matches what was stored. The no-argument constructor's one-count latch
 * pairs with the cancel, failure and success listeners. The kind-17 set pairs with route removal,
 * and the pool constructors build kind 16. The other callbacks drive a swipe dismiss, a oneway
 * binder call, sheet insets and token delivery to the web layer.
 */
package app.quake;

import android.os.IBinder;
import android.os.Parcel;
import android.util.Log;
import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zenlalor.epicentra.MainActivity;
import com.getcapacitor.BridgeActivity;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.button.MaterialButtonToggleGroup;

import org.json.JSONObject;

import accessibility.ViewCommand;
import api.ApiCallback;
import api.RemoteCall;
import api.ServiceClient;
import binder.BaseProxy;
import client.ClientOptions;
import concurrent.TaskRunner;
import connection.ConnectionPool;
import http.Route;
import model.ParcelRequest;
import service.ServiceProxy;
import sheet.InsetsCallback;
import sheet.SheetDialog;
import support.Callback;
import work.TokenUploadTask;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class AdapterHolder implements OnCanceledListener, RemoteCall, ApiCallback, OnSuccessListener, OnFailureListener,
        OnCompleteListener, ViewCommand, OnApplyWindowInsetsListener, Callback, org.apache.cordova.h0_2 {
    /**
     * Tag set by the constructor: the shown ones set 6, 9, 13, 16 or 17 or pass it through, and no
     * method here reads it.
     */
    public int kind;
    /**
     * Shared payload; every method casts it without checking, so calling a callback that does not
     * match the stored type fails with ClassCastException.
     */
    public Object target;

    public AdapterHolder(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean perform(View view) {
        // The view is moved only when canSwipeDismissView returns true. Otherwise it is left alone
        // and false is returned.
        if (((SwipeDismissBehavior) this.target).canSwipeDismissView(view)) {
            boolean rtl = view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            // With left-to-right layout and direction 0, which the SwipeDismissBehavior
            // constructor sets, the else branch runs and the view shifts right by its full width.
            int direction = ((SwipeDismissBehavior) this.target).swipeDirection;
            // slide the view out towards the swipe direction
            if ((direction == 0 && rtl) || (direction == 1 && !rtl)) {
                ViewCompat.offsetLeftAndRight(view, -view.getWidth());
            } else {
                ViewCompat.offsetLeftAndRight(view, view.getWidth());
            }
            view.setAlpha(0.0f);
            return true;
        }
        return false;
    }

    /**
     * Cancel, failure and success all count the same latch down; with the count of 1 from the
     * no-argument constructor, the first of them releases any waiter and later calls change
     * nothing.
     */
    @Override
    public final void onCanceled() {
        ((CountDownLatch) this.target).countDown();
    }

    /**
     * Synchronized on this holder because the LinkedHashSet created for kind 17 is not thread-safe
     * on its own.
     */
    public final synchronized void removeRoute(Route route) {
        ((Set) this.target).remove(route);
    }

    /**
     * Writes the interface token, then a 1 followed by the request's fields, or a lone 0 for a
     * null request, so the receiver can tell the two apart. The oneway flag and null reply mean
     * transact does not wait for the remote side. The source gets null only after transact returns
     * normally.
     */
    @Override
    public final void accept(ServiceClient client, Object result) {
        try {
            ParcelRequest request = (ParcelRequest) this.target;
            TaskCompletionSource source = (TaskCompletionSource) result;
            BaseProxy proxy = (ServiceProxy) client.getService();
            Parcel parcel = Parcel.obtain();
            parcel.writeInterfaceToken(proxy.descriptor);
            if (request == null) {
                parcel.writeInt(0);
            } else {
                parcel.writeInt(1);
                request.writeToParcel(parcel, 0);
            }
            try {
                proxy.remote.transact(IBinder.FIRST_CALL_TRANSACTION, parcel, null, IBinder.FLAG_ONEWAY);
            } finally {
                // Recycled in finally so the pooled parcel is returned even when transact throws.
                parcel.recycle();
            }
            source.setResult(null);
        } catch (Throwable thrown) {
            // Any failure, including one from transact, escapes unchecked and leaves the source
            // unset.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Runs on every insets pass. The old callback is removed from the behavior's list before the
     * new one is made, so only one stays registered, and the contains check stops a double add.
     * The insets are returned unchanged, so none are consumed.
     */
    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insetsCompat) {
        SheetDialog sheetDialog = (SheetDialog) this.target;
        InsetsCallback insetsCallback = sheetDialog.insetsCallback;
        if (insetsCallback != null) {
            sheetDialog.behavior.callbacks.remove(insetsCallback);
        }
        InsetsCallback newCallback = new InsetsCallback(sheetDialog.sheetView, insetsCompat);
        sheetDialog.insetsCallback = newCallback;
        newCallback.attach(sheetDialog.getWindow());
        ArrayList callbacks = sheetDialog.behavior.callbacks;
        if (!callbacks.contains(newCallback)) {
            callbacks.add(newCallback);
        }
        return insetsCompat;
    }

    /**
     * On failure only a warning is logged. On success the token goes into window.fcmToken and
     * localStorage; JSONObject.quote makes it a double-quoted, escaped literal, so quotes in the
     * token stay inside the string. It is then handed to TokenUploadTask on a new thread.
     */
    @Override
    public final void onComplete(Task task) {
        if (!task.isSuccessful()) {
            Log.w("MainActivity", "❌ Fetching FCM registration token failed", task.getException());
            return;
        }
        String token = (String) task.getResult();
        Log.d("MainActivity", "🎯 FCM Token received");
        MainActivity activity = (MainActivity) this.target;
        activity.getBridge().eval("window.fcmToken = " + JSONObject.quote(token) + "; localStorage.setItem('fcm_token', "
                + JSONObject.quote(token) + "); console.log('✅ FCM Token received');", null);
        new Thread(new TokenUploadTask(activity, 12, token)).start();
    }

    @Override
    public final void onFailure(Exception exc) {
        ((CountDownLatch) this.target).countDown();
    }

    @Override
    public final void onSuccess(Object obj) {
        ((CountDownLatch) this.target).countDown();
    }

    public AdapterHolder(ClientOptions options, int kind) {
        this.kind = kind;
        this.target = options;
    }

    public AdapterHolder(TimeUnit timeUnit) {
        this(new ConnectionPool(TaskRunner.INSTANCE, timeUnit));
    }

    public AdapterHolder() {
        this.kind = 6;
        this.target = new CountDownLatch(1);
    }

    public AdapterHolder(ConnectionPool pool) {
        this.kind = 16;
        this.target = pool;
    }

    /**
     * Kind 16 gets a pool measured in minutes and kind 17 an empty insertion-ordered set. Any
     * other kind leaves target null, so such an instance must never reach a method that casts it.
     */
    public AdapterHolder(int kind) {
        this.kind = kind;
        if (kind != 16) {
            if (kind == 17) {
                this.target = new LinkedHashSet();
                return;
            } else {
                this.target = null;
                return;
            }
        }
        this.target = new ConnectionPool(TaskRunner.INSTANCE, TimeUnit.MINUTES);
    }

    public AdapterHolder(MaterialButtonToggleGroup group) {
        this(9, group);
    }

    /**
     * Sets the fade to start at 0.1 and end at 0.6, and the direction to 0, which perform later
     * reads.
     */
    public AdapterHolder(SwipeDismissBehavior swipeDismissBehavior) {
        this.kind = 13;
        this.target = swipeDismissBehavior;
        swipeDismissBehavior.alphaStartSwipeDistance = 0.1f;
        swipeDismissBehavior.alphaEndSwipeDistance = 0.6f;
        swipeDismissBehavior.swipeDirection = 0;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
