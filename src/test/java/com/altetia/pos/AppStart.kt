/*
 * JsSide builds MainApplication's React context and reads its package list. The module names come
 * only from packages that build their modules up front. Robolectric then runs MainActivity through
 * its full start so that its requested orientation can be read.
 */
package com.altetia.pos

import com.facebook.react.BaseReactPackage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command: Robolectric plays Android, which creates MainApplication from the
 * manifest and opens MainActivity. Prints what the app registered and how the activity started.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val js = JsSide()
        // A BaseReactPackage gives modules only when asked by name, so it is skipped; the lists
        // from the other packages are flattened into names.
        val names = js.packages.filterNot { it is BaseReactPackage }.flatMap { it.createNativeModules(js.context) }.map { it.name }
        println("Native modules registered by MainApplication: ${names.joinToString()}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("Started ${activity.javaClass.name}, requested orientation ${activity.requestedOrientation}")
    }
}
