/*
 * Mutable holder of four float measurements, each zero until set.
 */
package app.quake;

public final class SensorReading {
    public float peakAcceleration;
    public float durationSeconds;
    public float quietSeconds;
    public float fourth;
}
