/*
 * Checks the live cut-out. The attached view shows each frame's cut-out upright, no more often
 * than every 40 ms, and mirrored when the prop says so. Snapshots resolve with a PNG's file URI,
 * replace an earlier request, time out and report failure, and the newest attached view stays
 * current. A view's bitmap changes only after the main looper idles.
 */
package com.elriza.blink

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.widget.FrameLayout
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.mrousavy.camera.frameprocessors.FrameProcessorPluginRegistry
import com.mrousavy.camera.frameprocessors.VisionCameraProxy
import java.io.File
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LiveCutoutTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val host = Start.host(ReactApplicationContext(activity))
    private val plugin = FrameProcessorPluginRegistry.getPlugin("liveCutout", VisionCameraProxy(), null)!!
    private val view = BlinkCutoutView(activity)

    // A frame whose bitmap is gone, so that cutting it fails.
    private fun broken() = Start.frame(Start.figure().apply { recycle() })

    private fun shown() = (view.drawable as BitmapDrawable).bitmap

    /**
     * Returns the alpha at each (x, y) pair: alphas(b, 270, 240, 90, 240) gives two values.
     */
    private fun alphas(b: Bitmap, vararg xy: Int) = xy.toList().chunked(2).map { Color.alpha(b.getPixel(it[0], it[1])) }

    @Test
    fun framesAreCutOutUprightOnTheAttachedViewAtMost25ASecond() {
        // With no view current, the frame is dropped and the unattached view stays empty.
        BlinkCutoutView.current = null
        plugin.callback(Start.frame(), null)
        Start.idle(0)
        assertNull(view.drawable)

        activity.setContentView(view)
        plugin.callback(Start.frame(), null)
        Start.idle(0)
        // The figure, in the top half of the frame on its side, stands on the right once upright.
        assertEquals(listOf(360, 480, 255, 0), listOf(shown().width, shown().height) + alphas(shown(), 270, 240, 90, 240))

        val unmirrored = shown()
        (host["BlinkLiveCutout"] as BlinkCutoutManager).updateProperties(view, mapOf("mirror" to true))
        // This waits past the 40 ms that 25 frames a second allows since the last shown frame.
        Thread.sleep(40)
        plugin.callback(broken(), null)
        plugin.callback(Start.frame(), null)
        Start.idle(0)
        // Neither the failing frame nor the good one right after it replaces the shown bitmap.
        assertSame(unmirrored, shown())
        Thread.sleep(40)
        plugin.callback(Start.frame(), null)
        Start.idle(0)
        // Mirrored, the figure moves left: opaque at x 90, clear at x 270.
        assertEquals(listOf(0, 255), alphas(shown(), 270, 240, 90, 240))
    }

    @Test
    fun snapshotsAnswerOnceEach() {
        activity.setContentView(view)
        val snap = host["LiveCutoutSnap"] as LiveCutoutSnapModule
        val next = Promise()
        snap.snapshot(next)
        // The frame answers the waiting snapshot within callback itself, with no idle.
        plugin.callback(Start.frame(), null)
        val png = File(URI(next.value as String)).inputStream().use(BitmapFactory::decodeStream)
        // The PNG is 960x1280, opaque on the figure and clear at the corner.
        assertEquals(listOf(960, 1280, 255, 0), listOf(png.width, png.height) + alphas(png, 720, 640, 0, 0))

        val first = Promise()
        val second = Promise()
        snap.snapshot(first)
        snap.snapshot(second)
        // A new request rejects the pending one at once.
        assertEquals("snap_replaced", first.code)
        Start.idle(2499)
        // The request times out at exactly 2500 ms, not a millisecond earlier.
        assertNull(second.code)
        Start.idle(1)
        assertEquals("snap_timeout", second.code)

        val failing = Promise()
        snap.snapshot(failing)
        plugin.callback(broken(), null)
        // A frame that cannot be cut rejects the waiting snapshot.
        assertEquals("snap_failed", failing.code)
    }

    @Test
    fun detachingAnOlderViewLeavesTheNewerOneCurrent() {
        val root = FrameLayout(activity)
        activity.setContentView(root)
        val newer = BlinkCutoutView(activity)
        root.addView(view)
        root.addView(newer)
        root.removeView(view)
        assertSame(newer, BlinkCutoutView.current)
    }
}
