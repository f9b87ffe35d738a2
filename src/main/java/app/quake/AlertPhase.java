/*
 * Lists the alert phases being tracked, declared in order from detection to summary.
 */
package app.quake;

/**
 *  Alert fase takibi
 */
public enum AlertPhase {
    DETECTION,
    P_WAVE_ETA,
    S_WAVE_EXPECTED,
    ONGOING,
    POST_EVENT,
    SUMMARY
}
