/*
 * Runs on each camera frame. It finds the cutout view that is on screen, then rotates, scales and
 * optionally mirrors the frame. ML Kit selfie segmentation then makes the background transparent.
 * Plain frames are throttled and shown in the view. A snapshot asked for through LiveCutoutSnap
 * skips the throttle, is saved as a PNG in the cache directory, and its promise resolves with the
 * file URI.
 */
package com.elriza.blink

import android.graphics.Bitmap
import android.graphics.Matrix
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.Segmentation
import com.google.mlkit.vision.segmentation.Segmenter
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import com.mrousavy.camera.frameprocessors.Frame
import com.mrousavy.camera.frameprocessors.FrameProcessorPlugin
import com.mrousavy.camera.frameprocessors.VisionCameraProxy
import java.nio.Buffer

class LiveCutoutPlugin(proxy: VisionCameraProxy, options: Map<String, Any>?) :
    FrameProcessorPlugin() {
    private var seg: Segmenter? = null
    private var last: Long = 0 // preview shows at <=25fps; a snapshot bypasses the cap

    private fun cut(source: Bitmap): Bitmap {
        // The segmenter is created on the first cut and reused for every later frame.
        val s = seg ?: Segmentation.getClient(
            SelfieSegmenterOptions.Builder().setDetectorMode(SelfieSegmenterOptions.STREAM_MODE).build()
        ).also { seg = it }
        // Blocks the frame-processor thread until segmentation of this bitmap finishes.
        val mask = Tasks.await(s.process(InputImage.fromBitmap(source, 0)))
        val w = mask.width; val h = mask.height
        val mb = mask.buffer.also { (it as Buffer).rewind() }
        // The source is scaled to the mask size so that pixel i lines up with the i-th float of
        // the mask.
        val bmp = if (source.width != w || source.height != h) Bitmap.createScaledBitmap(source, w, h, true) else source
        val px = IntArray(w * h); bmp.getPixels(px, 0, w, 0, 0, w, h)
        for (i in px.indices) {
            // Maps confidence to alpha: 0.35 or less is transparent, 0.70 or more is opaque, and
            // 0.525 gives 0.5, which is alpha 127.
            val a = ((mb.getFloat() - 0.35f) / 0.35f).coerceIn(0f, 1f)
            px[i] = (px[i] and 0x00FFFFFF) or ((a * 255).toInt() shl 24)
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
    }

    override fun callback(frame: Frame, arguments: Map<String, Any>?): Any? {
        // With no attached view the frame is ignored and a pending snapshot is not taken, so it
        // waits until it expires.
        val cutout = BlinkCutoutView.current ?: return null
        val pending = LiveCutoutSnap.take()
        val now = System.currentTimeMillis()
        // 40 ms between preview frames caps them at 25 per second.
        if (pending == null && now - last < 40) return null // no snapshot & fps cap
        if (pending == null) last = now
        try {
            val proxy = frame.imageProxy
            val raw = proxy.toBitmap()
            // Snapshots are cut out at a larger size than the live preview.
            val maxDim = if (pending != null) 1280 else 480
            // The longer side is scaled to maxDim; a 1920x1080 preview frame gets scale 0.25 and
            // comes out 480x270.
            val scale = maxDim / maxOf(raw.width, raw.height).toFloat()
            val m = Matrix().apply {
                postRotate(proxy.imageInfo.rotationDegrees.toFloat())
                postScale(scale, scale)
                if (cutout.mirror) postScale(-1f, 1f)
            }
            val rotated = Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, m, true)
            if (rotated !== raw) raw.recycle()
            val out = cut(rotated) // rotated/scaled content, transparent everywhere but you
            if (pending == null) {
                cutout.show(out)
            } else {
                // PNG keeps the alpha channel.
                val f = java.io.File(cutout.context.cacheDir, "livecut-${System.currentTimeMillis()}.png")
                f.outputStream().use { out.compress(Bitmap.CompressFormat.PNG, 100, it) }
                pending.resolve("file://${f.absolutePath}")
            }
        } catch (e: Throwable) {
            // Preview failures are silent; only a waiting snapshot is rejected.
            pending?.reject("snap_failed", e.message ?: "Could not cut you out")
        }
        return null
    }
}
