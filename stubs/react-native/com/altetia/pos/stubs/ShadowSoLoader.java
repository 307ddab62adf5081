/*
 * Stand-in for React Native's native half (Hermes, its JNI libraries), which is Android machine
 * code and can't load on the JVM: a Robolectric shadow, listed in robolectric.properties, under
 * which SoLoader loads nothing. The tests and the start command run through it.
 */
package com.altetia.pos.stubs;

import android.content.Context;

import com.facebook.soloader.SoFileLoader;
import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoLoader.class)
public class ShadowSoLoader {
    /** Every other init form ends here. */
    @Implementation
    protected static void init(Context context, int flags, SoFileLoader soFileLoader) {
    }

    /**
     * True for every name; SoLoader throws UnsatisfiedLinkError for a missing library.
     */
    @Implementation
    protected static boolean loadLibrary(String name) {
        return true;
    }
}
