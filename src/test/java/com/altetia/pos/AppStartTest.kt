/*
 * Starts the app under Robolectric and checks what it sets up: each native module resolves by its
 * JS name, and a phone is locked to portrait with system bars hidden, then hidden again once focus
 * returns. An sw600dp configuration gets user landscape.
 */
package com.altetia.pos

import android.content.pm.ActivityInfo
import android.view.WindowInsets.Type
import android.view.WindowInsetsController
import com.facebook.react.bridge.NativeModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun everyNativeModuleIsReachableByItsJsName() {
        val js = JsSide()
        for (name in listOf("IminPrinter", "BluetoothPrinterModule", "ZallaVia")) {
            // The module found must report that same name, since JsSide.module matches on it.
            assertEquals(name, js.module<NativeModule>(name).name)
        }
    }

    @Test
    fun phoneIsLockedToPortraitWithSystemBarsHiddenAgainWhenFocusReturns() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        val bars = activity.window.insetsController!!
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.systemBarsBehavior)
        assertFalse(barsShown(bars))

        bars.show(Type.systemBars()) // as a swipe shows them
        assertTrue(barsShown(bars))
        // Regaining focus must hide the bars that the swipe showed.
        activity.onWindowFocusChanged(true)
        assertFalse(barsShown(bars))
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun tabletIsLockedToUserLandscape() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.requestedOrientation)
    }

    /**
     * True if the status or navigation bars are requested visible; infix and binds tighter than
     * !=, so the mask is applied before the comparison.
     */
    private fun barsShown(bars: WindowInsetsController) =
        bars.requestedVisibleTypes and (Type.statusBars() or Type.navigationBars()) != 0
}
