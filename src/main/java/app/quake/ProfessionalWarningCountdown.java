package app.quake;

import android.os.CountDownTimer;

import com.zenlalor.epicentra.ProfessionalEarlyWarningActivity;

// Profesyonel uyarı ekranı için countdown timer
public final class ProfessionalWarningCountdown extends CountDownTimer {

    public final ProfessionalEarlyWarningActivity activity;
    public final int totalSeconds;
    public final Runnable onFinishAction;

    public ProfessionalWarningCountdown(ProfessionalEarlyWarningActivity activity, long millisInFuture, int totalSeconds, Runnable onFinishAction) {
        // Ten ticks a second keep the bar smooth, while the text changes only once per whole
        // second.
        super(millisInFuture, 100); // 100ms intervallarla güncelle
        this.activity = activity;
        this.totalSeconds = totalSeconds;
        this.onFinishAction = onFinishAction;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Integer division truncates, so 2,999 ms left shows 2.
        int seconds = (int) (millisUntilFinished / 1000);

        // Geri sayım metnini güncelle
        ProfessionalEarlyWarningActivity.getCountdownText(activity).setText(String.valueOf(seconds));

        // Progress bar'ı güncelle (geri sayım şeklinde)
        ProfessionalEarlyWarningActivity.getProgressBar(activity).setProgress(totalSeconds - seconds);
    }

    @Override
    public void onFinish() {
        // Geri sayım bitti, final action'ı çalıştır
        if (onFinishAction != null) {
            onFinishAction.run();
        }
    }
}
