/*
 * Stand-in for React Native's native half (see ShadowSoLoader): keeps what a native array is
 * given. Numbers are kept as doubles, as JavaScript holds them.
 */
package com.altetia.pos.stubs;

import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.WritableNativeArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WritableNativeArray.class)
public class ShadowWritableNativeArray extends ShadowReadableNativeArray {
    @Implementation
    protected void initHybrid() {
    }

    @Implementation
    protected void pushNull() {
        items.add(null);
    }

    @Implementation
    protected void pushBoolean(boolean value) {
        items.add(value);
    }

    @Implementation
    protected void pushDouble(double value) {
        items.add(value);
    }

    @Implementation
    protected void pushInt(int value) {
        items.add((double) value);
    }

    @Implementation
    protected void pushLong(long value) {
        items.add((double) value);
    }

    @Implementation
    protected void pushString(String value) {
        items.add(value);
    }

    @Implementation
    protected void pushNativeArray(ReadableNativeArray value) {
        items.add(value);
    }

    @Implementation
    protected void pushNativeMap(ReadableNativeMap value) {
        items.add(value);
    }
}
