/*
 * Seven movement categories, from stationary through vehicle to earthquake, plus unknown.
 */
package app.quake;

public enum MovementType {
    STATIONARY, PHONE_PICKUP, WALKING, RUNNING, VEHICLE, EARTHQUAKE, UNKNOWN
}
