/*
 * Each module test builds one JsSide. It reads MainApplication's package list, builds a bridge
 * context whose event emitter records into events, and waits for promise answers through
 * awaitUntil, which idles Robolectric's main looper between checks.
 */
package com.altetia.pos

import android.os.Looper
import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

/**
 * Plays the JavaScript side: reaches each native module by its JS name through MainApplication's
 * own package list, calls it with a Promise as the bridge does, and records the events it emits.
 */
class JsSide {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    /**
     * Copy-on-write, so events added on any thread can be read while a test polls the list.
     */
    val events = CopyOnWriteArrayList<Pair<String, ReadableMap>>()
    val context = object : BridgeReactContext(app) {
        @Suppress("UNCHECKED_CAST")
        override fun <T : JavaScriptModule> getJSModule(type: Class<T>): T = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
            override fun emit(eventName: String, data: Any?) {
                events.add(eventName to data as ReadableMap)
            }
        } as T
    }

    /** MainApplication's own package list, which React Native reads through a protected method. */
    @Suppress("UNCHECKED_CAST")
    val packages = ReactNativeHost::class.java.getDeclaredMethod("getPackages")
        .apply { isAccessible = true }.invoke(app.reactNativeHost) as List<ReactPackage>

    @Suppress("UNCHECKED_CAST")
    fun <T : NativeModule> module(name: String): T {
        // As React Native looks modules up: by name in a BaseReactPackage, else among those it creates
        return packages.firstNotNullOf {
            // Packages are tried in order; firstNotNullOf throws NoSuchElementException when none
            // gives the name.
            if (it is BaseReactPackage) it.getModule(name, context)
            else it.createNativeModules(context).find { module -> module.name == name }
        } as T
    }

    /** Calls a method with a Promise and waits for its answer, running the main looper meanwhile. */
    fun call(timeoutMs: Long = 20_000, method: (Promise) -> Unit): Answer {
        // start hands the method a PromiseImpl whose resolve or reject fills the reference; a
        // rejection's error map supplies the code.
        val answer = start(method)
        // A promise resolved with null still sets an Answer, so the wait ends; getting no answer
        // before the timeout throws IllegalStateException.
        awaitUntil(timeoutMs) { answer.get() != null }
        return answer.get()
    }

    /** Calls a method with a Promise, not waiting for its answer. */
    fun start(method: (Promise) -> Unit) = AtomicReference<Answer>().also { answer ->
        method(PromiseImpl({ answer.set(Answer(it.firstOrNull(), null)) },
            { answer.set(Answer(null, (it[0] as ReadableMap).getString("code"))) }))
    }
}

/** What a promise gave: a value, or the code it was rejected with. */
data class Answer(val value: Any?, val error: String?)

fun awaitUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    /**
     * The deadline is wall-clock time, so work running on other threads gets the full timeout.
     */
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Timed out" }
        // Tasks posted to the main looper run only when it is idled, as in Robolectric's paused
        // looper mode, so modules that post there make progress here.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}
