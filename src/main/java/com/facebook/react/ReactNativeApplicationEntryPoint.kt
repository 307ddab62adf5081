/*
 * Prepares the process for React Native. SoLoader.init with the merged library mapping runs first
 * so that SoLoader can find the native libraries that DefaultNewArchitectureEntryPoint.load then
 * loads.
 */
package com.facebook.react

import android.content.Context
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

/**
 * Loads React Native's native libraries and the new architecture. React Native's Gradle build
 * generates this class inside the app.
 */
object ReactNativeApplicationEntryPoint {
  @JvmStatic
  fun loadReactNative(context: Context) {
    SoLoader.init(context, OpenSourceMergedSoMapping)
    DefaultNewArchitectureEntryPoint.load()
  }
}
