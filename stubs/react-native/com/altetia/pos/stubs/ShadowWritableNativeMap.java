/*
 * Stand-in for React Native's native half (see ShadowSoLoader): keeps what a native map is given.
 * Numbers are kept as doubles, as JavaScript holds them.
 */
package com.altetia.pos.stubs;

import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.WritableNativeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WritableNativeMap.class)
public class ShadowWritableNativeMap extends ShadowReadableNativeMap {
    @Implementation
    protected void putInt(String key, int value) {
        entries.put(key, (double) value);
    }

    @Implementation
    protected void putNull(String key) {
        entries.put(key, null);
    }

    @Implementation
    protected void putString(String key, String value) {
        entries.put(key, value);
    }

    @Implementation
    protected void putNativeMap(String key, ReadableNativeMap value) {
        entries.put(key, value);
    }

    @Implementation
    protected void putNativeArray(String key, ReadableNativeArray value) {
        entries.put(key, value);
    }
}
