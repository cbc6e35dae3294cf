package com.android.internal.util;

/**
 * Stand-in for the platform interface that Fresco 1.5.0 refers to and Android SDK 35 no longer
 * has; only here so that Fresco loads under Robolectric.
 */
public interface Predicate<T> {
    boolean apply(T t);
}
