package net.selrelio;

/**
 * Header list built by HeadersBuilder: names at even indices, their values at odd ones.
 */
public final class Headers {
    public final String[] namesAndValues;

    public Headers(String[] namesAndValues) {
        this.namesAndValues = namesAndValues;
    }
}
