package com.altetia.pos

import com.zallavia.ZallaViaPackage

import android.app.Application

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost

/**
 * Application entry point that hosts React Native and registers the scale module alongside the
 * autolinked packages.
 */
class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        // Enables the "new architecture" (e.g., TurboModules) by default
        override val isNewArchEnabled: Boolean = true

        // Enables the Hermes JavaScript engine by default
        override val isHermesEnabled: Boolean = true

        // With developer support off, JavaScript is loaded from the bundled asset rather than a
        // development server.
        override fun getUseDeveloperSupport(): Boolean = false

        // ZallaViaPackage is added by hand, so the module is registered even if autolinking
        // does not list it.
        override fun getPackages(): List<ReactPackage> =
            PackageList(this).packages.apply {

              // Your custom package(s)
              add(ZallaViaPackage())
              add(BluetoothPrinterPackage())
            }

        // Must match the entry file name the bundle is built from.
        override fun getJSMainModuleName(): String = "index"
      }

  // Provide the ReactHost to the ReactApplication interface
  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    // The platform Application setup has to run before React Native loads.
    super.onCreate()
    // Initialize React Native
    loadReactNative(this)
  }
}
