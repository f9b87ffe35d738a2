/*
 * Counts down on an alert activity's screen, writing the remaining whole seconds into a text view
 * once per second. When the count ends it shows a final message in yellow and finishes the
 * activity three seconds later on the main thread.
 */
package app.quake;

import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.zenlalor.epicentra.EarthquakeAlertActivity;

// Countdown timer for display alert screen
public final class AlertCountdownTimer extends CountDownTimer {

    public final EarthquakeAlertActivity activity;
    public final TextView textView;

    public AlertCountdownTimer(EarthquakeAlertActivity activity, long millisInFuture, TextView textView) {
        super(millisInFuture, 1000); // 1 saniye intervallarla güncelle
        this.activity = activity;
        this.textView = textView;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Integer division truncates, so 1999 ms left shows 1 and 999 ms shows 0.
        int seconds = (int) (millisUntilFinished / 1000);
        textView.setText(seconds + " SANİYE");
    }

    @Override
    public void onFinish() {
        textView.setText("ŞİMDİ!");
        textView.setTextColor(Color.YELLOW);
        // After 3 seconds, automatically close
        new Handler(Looper.getMainLooper()).postDelayed(() -> activity.finish(), 3000);
    }
}
