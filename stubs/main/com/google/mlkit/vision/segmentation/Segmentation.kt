// Stand-in for ML Kit's selfie segmentation: no jar is served. Its model takes each pixel's
// brightness, from 0 to 1, as the confidence that the pixel is the person, in a mask at the
// input's size, so a bright figure on a dark ground is kept and the ground goes clear.
package com.google.mlkit.vision.segmentation

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import java.nio.ByteBuffer
import java.nio.ByteOrder

object Segmentation {
    @JvmStatic
    fun getClient(options: SelfieSegmenterOptions) = Segmenter()
}

class Segmenter internal constructor() {
    fun process(image: InputImage): Task<SegmentationMask> {
        val b = image.bitmap; val w = b.width; val h = b.height
        val px = IntArray(w * h); b.getPixels(px, 0, w, 0, 0, w, h)
        val buffer = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder())
        for (p in px) buffer.putFloat(((p shr 16 and 0xff) + (p shr 8 and 0xff) + (p and 0xff)) / 765f)
        return Task(SegmentationMask(buffer, w, h))
    }
}

class SegmentationMask(val buffer: ByteBuffer, val width: Int, val height: Int)
