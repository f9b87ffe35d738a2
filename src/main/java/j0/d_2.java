package j0;

import android.app.job.JobInfo;
import android.net.Uri;

import java.util.Collection;
import java.util.Spliterator;
import java.util.Spliterators;

public abstract class d_2 {
    /**
     * These characteristics are only declared, not checked, so the collection must hold no nulls
     * and must not change during traversal.
     */
    public static Spliterator c(Collection<?> collection) {
        return Spliterators.spliterator(collection, Spliterator.NONNULL |
                Spliterator.ORDERED |
                Spliterator.IMMUTABLE);
    }

    public static JobInfo.TriggerContentUri a(Uri uri, int flags) {
        return new JobInfo.TriggerContentUri(uri, flags);
    }

    public static void f(JobInfo.Builder builder, JobInfo.TriggerContentUri triggerContentUri) {
        builder.addTriggerContentUri(triggerContentUri);
    }

    /**
     * Both content-trigger delays are in milliseconds.
     */
    public static void j(JobInfo.Builder builder, long delay) {
        builder.setTriggerContentMaxDelay(delay);
    }

    public static void e(JobInfo.Builder builder, long delay) {
        builder.setTriggerContentUpdateDelay(delay);
    }

    public static void d() {
    }
}
