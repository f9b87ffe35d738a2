package app.quake;

/**
 * Plain mutable holder of four floats, all zero until set.
 */
public final class SensorReading {
    public float first;
    public float second;
    public float third;
    public float fourth;
}
