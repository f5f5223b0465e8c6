/*
 * Checks the app's start under Robolectric. MainApplication's packages give the modules, the view
 * manager and the registered cut-out plugin, and CallPip enters picture-in-picture and reports it
 * to JS. JUnit builds a new instance per test, so each test gets a fresh activity, host and event
 * list.
 */
package com.elriza.blink

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.mrousavy.camera.frameprocessors.FrameProcessorPluginRegistry
import com.mrousavy.camera.frameprocessors.VisionCameraProxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val events = mutableListOf<String>()
    /**
     * Every event JS would get is recorded as "name data", in the order emitted.
     */
    private val host = Start.host(ReactApplicationContext(app.get()).apply {
        js = RCTDeviceEventEmitter { name, data -> events += "$name $data" }
    })
    private val pip = host["CallPip"] as CallPipModule

    @Test
    fun startGivesTheModulesTheViewManagerAndThePlugin() {
        assertTrue(host["LiveCutoutSnap"] is LiveCutoutSnapModule)
        assertTrue(host["BlinkLiveCutout"] is BlinkCutoutManager)
        assertTrue(FrameProcessorPluginRegistry.getPlugin("liveCutout", VisionCameraProxy(), null) is LiveCutoutPlugin)
    }

    @Test
    fun leavingDuringACallTicksEverySecondInPipOnly() {
        pip.setActive(true)
        Start.leave(app)
        assertEquals(true, Start.answer { pip.isPip(it) })
        Start.idle(3000)
        Start.back(app.get())
        Start.idle(3000)
        // The list holds callPip true on leaving, one tick per second over the 3000 ms, callPip
        // false on return, and nothing in the 3000 ms after.
        assertEquals(listOf("callPip true") + List(3) { "callPipTick null" } + "callPip false", events)
    }

    @Test
    fun leavingWhileNotActiveStaysOutOfPip() {
        pip.setActive(false)
        Start.leave(app)
        assertFalse(app.get().isInPictureInPictureMode)
        assertEquals(emptyList<String>(), events)
    }

    @Test
    fun isPipIsFalseWithNoActivity() {
        // Wrapping the Application, not the activity, leaves no current activity, so isPip
        // resolves false.
        val module = CallPipModule(ReactApplicationContext(app.get().application))
        assertEquals(false, Start.answer { module.isPip(it) })
    }
}
