/*
 * Stand-in for React Native's native half (see ShadowSoLoader): HybridData, whose static
 * initialiser would load fbjni, starts without it.
 */
package com.altetia.pos.stubs;

import com.facebook.jni.HybridData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HybridData.class)
public class ShadowHybridData {
    @Implementation
    protected static void __staticInitializer__() {
    }
}
