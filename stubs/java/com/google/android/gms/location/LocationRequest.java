// Stand-in for Google Play services' location request (com.google.android.gms:play-services-location,
// com.google.android.gms.location.LocationRequest and its Builder): priority and update timing.
package com.google.android.gms.location;

public final class LocationRequest {

    private final int priority;
    private final long intervalMillis;
    private final long minUpdateIntervalMillis;
    private final long maxUpdateDelayMillis;

    private LocationRequest(Builder builder) {
        this.priority = builder.priority;
        this.intervalMillis = builder.intervalMillis;
        this.minUpdateIntervalMillis = builder.minUpdateIntervalMillis;
        this.maxUpdateDelayMillis = builder.maxUpdateDelayMillis;
    }

    public int getPriority() {
        return priority;
    }

    public long getIntervalMillis() {
        return intervalMillis;
    }

    public long getMinUpdateIntervalMillis() {
        return minUpdateIntervalMillis;
    }

    public long getMaxUpdateDelayMillis() {
        return maxUpdateDelayMillis;
    }

    public static final class Builder {

        private final int priority;
        private final long intervalMillis;
        // As in Play services: the fastest interval defaults to the interval, no batching delay
        private long minUpdateIntervalMillis;
        private long maxUpdateDelayMillis = 0;

        /**
         * Priority and interval are stored without checks here, while the Play services builder
         * throws IllegalArgumentException for an unknown priority or a negative interval.
         */
        public Builder(int priority, long intervalMillis) {
            this.priority = priority;
            this.intervalMillis = intervalMillis;
            this.minUpdateIntervalMillis = intervalMillis;
        }

        public Builder setMinUpdateIntervalMillis(long minUpdateIntervalMillis) {
            this.minUpdateIntervalMillis = minUpdateIntervalMillis;
            return this;
        }

        /**
         * Any value is accepted here, negatives included, which the Play services builder rejects
         * with IllegalArgumentException.
         */
        public Builder setMaxUpdateDelayMillis(long maxUpdateDelayMillis) {
            this.maxUpdateDelayMillis = maxUpdateDelayMillis;
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(this);
        }
    }
}
