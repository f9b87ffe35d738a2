/*
 * Static wrappers around calls added in API 24. One builds a spliterator over a collection that
 * reports non-null, ordered and immutable characteristics. The others are JobInfo builder helpers
 * for content-URI triggers and their delays.
 */
package compat;

import android.app.job.JobInfo;
import android.net.Uri;

import java.util.Collection;
import java.util.Spliterator;
import java.util.Spliterators;

// Static wrappers around API 24 calls
public abstract class Api24Impl {
    public static Spliterator immutableSpliterator(Collection<?> collection) {
        // These flags are only declared, not enforced: a collection that changes or holds nulls is
        // not checked.
        return Spliterators.spliterator(collection, Spliterator.NONNULL |
                Spliterator.ORDERED |
                Spliterator.IMMUTABLE);
    }

    public static JobInfo.TriggerContentUri newTriggerContentUri(Uri uri, int flags) {
        return new JobInfo.TriggerContentUri(uri, flags);
    }

    public static void addTriggerContentUri(JobInfo.Builder builder, JobInfo.TriggerContentUri triggerContentUri) {
        builder.addTriggerContentUri(triggerContentUri);
    }

    public static void setTriggerContentMaxDelay(JobInfo.Builder builder, long delay) {
        builder.setTriggerContentMaxDelay(delay);
    }

    public static void setTriggerContentUpdateDelay(JobInfo.Builder builder, long delay) {
        builder.setTriggerContentUpdateDelay(delay);
    }

    public static void d() {
    }
}
