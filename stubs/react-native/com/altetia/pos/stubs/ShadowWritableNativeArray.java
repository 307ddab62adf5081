/*
 * Stand-in for React Native's native half (see ShadowSoLoader): keeps what a native array is
 * given.
 */
package com.altetia.pos.stubs;

import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.WritableNativeArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WritableNativeArray.class)
public class ShadowWritableNativeArray extends ShadowReadableNativeArray {
    @Implementation
    protected void pushNativeMap(ReadableNativeMap value) {
        items.add(value);
    }
}
