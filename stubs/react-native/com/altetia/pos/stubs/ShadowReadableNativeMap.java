/*
 * Stand-in for React Native's native half (see ShadowSoLoader): a native map's entries, kept in
 * Java, read back as the JNI side would hand them over.
 */
package com.altetia.pos.stubs;

import com.facebook.react.bridge.ReadableNativeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.LinkedHashMap;
import java.util.Map;

@Implements(ReadableNativeMap.class)
public class ShadowReadableNativeMap {
    final Map<String, Object> entries = new LinkedHashMap<>();

    @Implementation
    protected String[] importKeys() {
        return entries.keySet().toArray(new String[0]);
    }

    @Implementation
    protected Object[] importValues() {
        return entries.values().toArray();
    }

    @Implementation
    protected Object[] importTypes() {
        // Through typeOf a Boolean value is typed Array, unlike React Native, which types it
        // Boolean.
        return entries.values().stream().map(ShadowReadableNativeArray::typeOf).toArray();
    }
}
