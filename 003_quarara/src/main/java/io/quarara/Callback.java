package io.quarara;

/**
 * A result handed back with two values.
 */
interface Callback<A, B> {
    void call(A a, B b);
}
