// Stand-in for the device's video parser and decoder, which Robolectric lacks. A clip is raw I420
// frames, rows KEY_STRIDE bytes apart (else the width), served as a track through Robolectric's
// ShadowMediaExtractor at the track's frame rate; its decoder, registered with ShadowMediaCodec,
// passes each frame through and gives it as a YUV_420_888 Image.
package com.elriza.blink.shadows

import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@Implements(MediaExtractor::class)
class ShadowRawExtractor : ShadowMediaExtractor() {
    private var samples = 0L

    @Implementation
    override fun advance() = super.advance().also { if (it) samples++ }

    @Implementation
    protected fun getSampleTime(): Long =
        samples * 1_000_000 / getTrackFormat(getSampleTrackIndex()).getInteger(MediaFormat.KEY_FRAME_RATE)

    companion object {
        // The file at path holds one track of these frames; its decoder takes one frame a buffer.
        fun addClip(path: String, format: MediaFormat, frames: List<ByteArray>) {
            addTrack(DataSource.toDataSource(path), format, frames.reduce(ByteArray::plus))
            val size = frames[0].size
            ShadowMediaCodec.addDecoder(
                format.getString(MediaFormat.KEY_MIME),
                ShadowMediaCodec.CodecConfig(size, size) { input, output -> output.put(input) })
        }
    }
}

@Implements(MediaCodec::class)
class ShadowRawDecoder : ShadowMediaCodec() {
    @Implementation
    protected fun getOutputImage(index: Int): Image = RawImage(getOutputFormat(), getBuffer(false, index))
}

// Planes Y, U and V, the chroma at half the row stride; the crop rect from the format's crop keys,
// whose right and bottom are inclusive.
private class RawImage(format: MediaFormat, data: ByteBuffer) : Image() {
    private val w = format.getInteger(MediaFormat.KEY_WIDTH)
    private val h = format.getInteger(MediaFormat.KEY_HEIGHT)
    private val stride = if (format.containsKey(MediaFormat.KEY_STRIDE)) format.getInteger(MediaFormat.KEY_STRIDE) else w
    private val yuv = arrayOf(plane(data, 0, stride), plane(data, stride * h, stride / 2), plane(data, stride * h * 5 / 4, stride / 2))

    init {
        mIsImageValid = true
        if (format.containsKey(MediaFormat.KEY_CROP_LEFT)) cropRect = Rect(
            format.getInteger(MediaFormat.KEY_CROP_LEFT), format.getInteger(MediaFormat.KEY_CROP_TOP),
            format.getInteger(MediaFormat.KEY_CROP_RIGHT) + 1, format.getInteger(MediaFormat.KEY_CROP_BOTTOM) + 1)
    }

    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = w
    override fun getHeight() = h
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes() = yuv
    override fun close() { mIsImageValid = false }

    private fun plane(data: ByteBuffer, offset: Int, rowStride: Int) = object : Plane() {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = data.slice(offset, data.limit() - offset)
    }
}
