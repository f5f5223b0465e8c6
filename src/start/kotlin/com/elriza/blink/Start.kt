/*
 * Runs the app's start once under Robolectric and prints what JS would see. It covers call
 * picture-in-picture, then the live cut-out view with its snapshot, then raw video frames, using a
 * React Native host assembled from MainApplication's packages. Time moves only when idle()
 * advances the main looper, so each step is followed by an idle that runs posted work and timers.
 * The companion's helpers are shared with the tests.
 */
package com.elriza.blink

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.media.MediaFormat
import android.os.Looper
import android.os.SystemClock
import androidx.camera.core.ImageProxy
import com.elriza.blink.shadows.ShadowRawExtractor
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.facebook.react.uimanager.ThemedReactContext
import com.mrousavy.camera.frameprocessors.Frame
import com.mrousavy.camera.frameprocessors.FrameProcessorPluginRegistry
import com.mrousavy.camera.frameprocessors.VisionCameraProxy
import java.io.File
import java.net.URI
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

/**
 * The app's start under Robolectric, the Android host: MainActivity from the manifest, with the
 * host's part played around it as React Native, as JS, as the camera and as Android. Prints what
 * JS gets. Run it with `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun run() {
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = app.get()
        // Wrapping the activity makes it the current activity. Wrapping only the Application makes
        // isPip answer false, as AppTest checks.
        val ctx = ReactApplicationContext(activity)
        val t0 = SystemClock.uptimeMillis()
        // Times count from t0 on the clock that idle() advances, so ticks show up a second apart.
        ctx.js = RCTDeviceEventEmitter { name, data -> println("JS event at ${SystemClock.uptimeMillis() - t0} ms: $name $data") }
        val host = host(ctx)

        println("== Call picture-in-picture")
        val pip = host["CallPip"] as CallPipModule
        pip.setActive(true)
        println("isPip: ${answer { pip.isPip(it) }}")
        println("the user leaves the app")
        leave(app)
        println("isPip: ${answer { pip.isPip(it) }}")
        // Three seconds in picture-in-picture: AppTest expects one callPipTick event per second
        // here.
        idle(3000)
        println("the user takes the app back")
        back(activity)
        idle(2000)
        println("isPip: ${answer { pip.isPip(it) }}")

        println("== Live cut-out")
        val manager = host["BlinkLiveCutout"] as BlinkCutoutManager
        val view = manager.createViewInstance(ThemedReactContext(activity))
        manager.updateProperties(view, mapOf("mirror" to true))
        // Frames reach only an attached view, so it must be in the window before the camera
        // starts.
        activity.setContentView(view)
        idle(0)
        val plugin = FrameProcessorPluginRegistry.getPlugin("liveCutout", VisionCameraProxy(), null)!!
        // The camera sends 20 frames from its own thread, 15 ms apart, about 300 ms in all.
        val camera = thread { repeat(20) { plugin.callback(frame(), null); Thread.sleep(15) } }
        // The snapshot is asked for while frames are still arriving, so a later frame can answer
        // it.
        Thread.sleep(100)
        val snapModule = host["LiveCutoutSnap"] as LiveCutoutSnapModule
        val snap = Promise()
        snapModule.snapshot(snap)
        // The view's bitmap is set through work the frames post to the main thread, which runs
        // only at this idle.
        camera.join()
        idle(0)
        val shown = (view.drawable as BitmapDrawable).bitmap
        println("shown: ${shown.width}x${shown.height}, opaque ${alpha(shown, 255)}, clear ${alpha(shown, 0)}")
        println("snapshot: ${snap.value ?: snap.code}")
        // The snapshot resolves with a file URI, and its PNG is read back to count its pixels.
        val png = File(URI(snap.value as String)).inputStream().use(BitmapFactory::decodeStream)
        println("its PNG: ${png.width}x${png.height}, opaque ${alpha(png, 255)}, clear ${alpha(png, 0)}")
        // With no frames, the promise is rejected after 2500 ms, so idling that long prints the
        // timeout code.
        println("snapshot with no frames coming: ${answer { snapModule.snapshot(it); idle(2500) }}")

        println("== Video frames")
        clip("clip.raw", listOf(solid(235, 128, 128), solid(16, 128, 128), solid(81, 90, 240), solid(41, 240, 110)))
        val reader = FrameReader("clip.raw")
        println("clip.raw: ${reader.width}x${reader.height}, rotation ${reader.rotation}, ${reader.durationUs} µs")
        // next(0) returns false past the last frame; lastPts and lastBmp hold the frame it just
        // read.
        while (reader.next(0)) println("frame at ${reader.lastPts} µs, centre ${centre(reader.lastBmp!!)}")
        reader.open()
        // Frames start at 0, 33333 and 66666 µs, so next(60000) passes the first two and stops at
        // 66666.
        reader.next(60_000)
        println("next(60000): frame at ${reader.lastPts} µs, centre ${centre(reader.lastBmp!!)}")
        reader.open()
        reader.next(0)
        println("open(), next(0): frame at ${reader.lastPts} µs, centre ${centre(reader.lastBmp!!)}")
        reader.close()
        ShadowRawExtractor.addClip("audio.raw", MediaFormat.createAudioFormat("audio/raw", 44100, 1), listOf(ByteArray(64)))
        // An audio-only file has no video track, so the constructor throws and its message is
        // printed.
        println("audio.raw: " + runCatching { FrameReader("audio.raw") }.exceptionOrNull()?.message)
    }

    companion object {
        // React Native's part: the modules and view managers of MainApplication's packages, by name.
        fun host(ctx: ReactApplicationContext): Map<String, Any> =
            (ctx.applicationContext as ReactApplication).reactNativeHost.getPackages().flatMap { p ->
                p.createNativeModules(ctx).map { it.getName() to it } + p.createViewManagers(ctx).map { it.getName() to it }
            }.toMap()

        // JS's part: what a promise was resolved or rejected with.
        fun answer(call: (Promise) -> Unit) = Promise().also(call).let { it.value ?: it.code }

        // Android's part: the main thread runs what is due within the next ms milliseconds.
        fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

        // Android's part: the user leaves the app, and the activity hears of the picture-in-picture
        // mode it entered, as Robolectric does not tell it.
        fun leave(app: ActivityController<MainActivity>) {
            app.userLeaving()
            // This runs only if the hint put the activity into picture-in-picture, so a call that
            // is not active sends no callPip event.
            if (app.get().isInPictureInPictureMode) app.get().onPictureInPictureModeChanged(true, Configuration())
        }

        /**
         * Android's part: the user takes the app back. The shadow's private flag is cleared by
         * reflection so isInPictureInPictureMode reads false, then the activity hears of the
         * change as in leave().
         */
        fun back(activity: Activity) {
            ReflectionHelpers.setField(shadowOf(activity), "isInPictureInPictureMode", false)
            activity.onPictureInPictureModeChanged(false, Configuration())
        }

        // The camera's part: a 640x480 frame, on its side (rotation 90), with a bright figure in its
        // top half on a dark ground.
        fun frame(bitmap: Bitmap = figure()) = Frame(ImageProxy(bitmap, 90))

        /**
         * A dark grey ground with a white rectangle from x 160 to 480 and y 0 to 240: the middle
         * half of the width and the top half of the height.
         */
        fun figure(): Bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.rgb(30, 30, 30))
            Canvas(this).drawRect(160f, 0f, 480f, 240f, Paint().apply { color = Color.WHITE })
        }

        /**
         * Counts the pixels whose alpha, the top byte of each ARGB int, equals a: 0 for clear, 255
         * for opaque.
         */
        fun alpha(b: Bitmap, a: Int): Int {
            val px = IntArray(b.width * b.height)
            b.getPixels(px, 0, b.width, 0, 0, b.width, b.height)
            return px.count { it ushr 24 == a }
        }

        // The video file's part: a clip of 16x8 frames at 30 a second, rotation 90.
        fun clip(path: String, frames: List<ByteArray>, format: MediaFormat.() -> Unit = {}) =
            ShadowRawExtractor.addClip(path, MediaFormat.createVideoFormat("video/raw", 16, 8).apply {
                // ShadowRawExtractor divides by this rate to time samples: frame n is at n *
                // 1000000 / 30 µs.
                setInteger(MediaFormat.KEY_FRAME_RATE, 30)
                setInteger(MediaFormat.KEY_ROTATION, 90)
                // Three frames give 3 * 1000000 / 30 = 100000 µs.
                setLong(MediaFormat.KEY_DURATION, frames.size * 1_000_000L / 30)
                // This is applied last, so a test can add stride or crop keys, or replace these.
                format()
            }, frames)

        /**
         * One 16x8 I420 frame: 128 bytes of Y, then 32 of U and 32 of V, each chroma plane 8x4.
         */
        fun solid(y: Int, u: Int, v: Int) = ByteArray(128) { y.toByte() } + ByteArray(32) { u.toByte() } + ByteArray(32) { v.toByte() }

        /**
         * The centre pixel as #RRGGBB with alpha dropped, for example #FFFFFF for white.
         */
        fun centre(b: Bitmap) = "#%06X".format(b.getPixel(b.width / 2, b.height / 2) and 0xffffff)
    }
}
