/*
 * Gives React Native a single ZallaViaModule, built again with the given context on every
 * createNativeModules call. JsSide finds that module among these by its JS name, ZallaVia.
 */
package com.zallavia

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers the scale module; it adds no native views.
 */
class ZallaViaPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(ZallaViaModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
