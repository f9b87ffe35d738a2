package app.handler

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

/**
 * Compat implementation of [Handler] API.
 */
object HandlerCompat {

    /**
     * Any failure while building the main-thread handler leaves this null instead of failing class
     * initialisation.
     */
    private val LAZY_HANDLER = try {
        MainThreadHandler(
            createAsyncHandler(Looper.getMainLooper())
        )
    } catch (t: Throwable) {
        null
    }

    @Volatile
    private var choreographer: Choreographer? = null

    /**
     * Creates a [Handler] whose messages are not subject to vsync ordering,
     * using the public API where available and the hidden constructor otherwise.
     */
    @JvmStatic
    fun createAsyncHandler(looper: Looper): Handler {
        // From API 28 the public static createAsync is called reflectively; the null receiver
        // suits a static method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val handler = Handler::class.java
                .getDeclaredMethod("createAsync", Looper::class.java)
                .invoke(null, looper)
            return handler as Handler
        }
        val constructor = try {
            Handler::class.java.getDeclaredConstructor(
                Looper::class.java,
                Handler.Callback::class.java,
                Boolean::class.javaPrimitiveType
            )
        } catch (ignored: NoSuchMethodException) {
            // Without the three-argument constructor, the plain handler's messages are not
            // asynchronous.
            return Handler(looper)
        }
        // The true flag marks every message from this handler as asynchronous.
        return constructor.newInstance(looper, null, true)
    }

}
