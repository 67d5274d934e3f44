package io.quarara;

/**
 * A result handed back with two values.
 */
public interface Callback<A, B> {
    void call(A a, B b);
}
