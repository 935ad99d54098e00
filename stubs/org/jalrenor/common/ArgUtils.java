// Stand-in for the maker's library org.jalrenor.common, which no registry serves:
// only what this project calls.
package org.jalrenor.common;

public final class ArgUtils {

    private ArgUtils() {
    }

    /** Throws NullPointerException with the message when value is null. */
    public static <T> T requireNonNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }
}
