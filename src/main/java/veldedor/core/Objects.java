/*
 * Holds a static helper that passes the given reference straight back.
 */
package veldedor.core;

public final class Objects {
    private Objects() {
    }

    public static <T> T notNull(T reference) {
        return reference;
    }
}
