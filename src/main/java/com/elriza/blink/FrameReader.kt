/*
 * Decodes the first video track of a file frame by frame with MediaExtractor and MediaCodec, and
 * turns each decoded YUV image into an ARGB bitmap. The constructor opens the file at once.
 * Calling open again closes the old extractor and decoder, then starts over from the beginning
 * with the end flags and lastPts reset. Each next call feeds samples to the decoder and drains its
 * output until a frame reaches the requested timestamp, then leaves that frame in lastBmp and
 * lastPts. After close, next returns false until an open succeeds.
 */
package com.elriza.blink

import android.graphics.Bitmap
import android.media.Image
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat

class FrameReader @Throws(Exception::class) constructor(val path: String) {
  private var ex: MediaExtractor? = null
  private var dec: MediaCodec? = null
  /**
   * Width and height are the coded size from the track format, and may differ from the crop rect
   * that toBitmap uses.
   */
  var width = 0; var height = 0; var rotation = 0; var durationUs = 0L
  private val info = MediaCodec.BufferInfo()
  private var inputDone = false; private var outputDone = false
  var lastPts = -1L; var lastBmp: Bitmap? = null

  init { open() }

  @Throws(Exception::class)
  fun open() {
    // Releases any previous decoder first, so reopening does not leak it; if this open then fails,
    // the reader stays closed with null fields.
    close()
    val x = MediaExtractor(); var c: MediaCodec? = null
    try {
      x.setDataSource(path)
      var track = -1
      for (i in 0 until x.trackCount) {
        val f = x.getTrackFormat(i)
        // A track with no mime type is treated as an empty string, so it is skipped rather than
        // crashing.
        val m = f.getString(MediaFormat.KEY_MIME) ?: ""
        if (m.startsWith("video/")) { track = i; break }
      }
      if (track < 0) throw Exception("No video in that file")
      x.selectTrack(track)
      val f = x.getTrackFormat(track)
      width = f.getInteger(MediaFormat.KEY_WIDTH)
      height = f.getInteger(MediaFormat.KEY_HEIGHT)
      rotation = if (f.containsKey(MediaFormat.KEY_ROTATION)) f.getInteger(MediaFormat.KEY_ROTATION) else 0
      durationUs = if (f.containsKey(MediaFormat.KEY_DURATION)) f.getLong(MediaFormat.KEY_DURATION) else 0L
      val mime = f.getString(MediaFormat.KEY_MIME)!!
      c = MediaCodec.createDecoderByType(mime)
      c.configure(f, null, null, 0); c.start()
    } catch (e: Exception) {
      // A failed open releases what it made, and the reader stays closed.
      c?.release(); x.release(); throw e
    }
    // Fields are assigned only after every step succeeded, so next never sees a half-configured
    // decoder.
    ex = x; dec = c; inputDone = false; outputDone = false; lastPts = -1L
  }

  fun close() {
    try { dec?.stop() } catch (e: Exception) {}
    try { dec?.release() } catch (e: Exception) {}
    try { ex?.release() } catch (e: Exception) {}
    dec = null; ex = null
  }

  // Decode forward until frame at/after minPts. Returns true if a new frame.
  fun next(minPts: Long): Boolean {
    val c = dec ?: return false
    val x = ex ?: return false
    while (!outputDone) {
      if (!inputDone) {
        // Both dequeue calls wait at most 5000 microseconds, so the loop keeps alternating between
        // input and output instead of blocking on one.
        val inIdx = c.dequeueInputBuffer(5000)
        if (inIdx >= 0) {
          val buf = c.getInputBuffer(inIdx)!!
          val n = x.readSampleData(buf, 0)
          if (n < 0) {
            // Once the extractor runs dry, an empty buffer flagged end-of-stream tells the decoder
            // to flush the frames it still holds.
            c.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            inputDone = true
          } else {
            c.queueInputBuffer(inIdx, 0, n, x.sampleTime, 0)
            x.advance()
          }
        }
      }
      val outIdx = c.dequeueOutputBuffer(info, 5000)
      if (outIdx >= 0) {
        val eos = (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
        // Frames earlier than minPts are decoded but dropped; with minPts 1000000, a frame at
        // 966666 is skipped and one at 1000000 is kept.
        val img = if (info.size > 0 && info.presentationTimeUs >= minPts) c.getOutputImage(outIdx) else null
        var newFrame = false
        if (img != null) {
          lastBmp = toBitmap(img); lastPts = info.presentationTimeUs; img.close()
          newFrame = true
        }
        // The buffer is released without rendering, since the decoder was configured with no
        // output surface.
        c.releaseOutputBuffer(outIdx, false)
        if (eos) outputDone = true
        if (newFrame) return true
      }
    }
    // Reached only after the end-of-stream output, so later calls return false at once until open
    // is called again.
    return false
  }

  // YUV_420_888 -> ARGB_8888 (tolerates row/pixel stride; crop rect handled).
  private fun toBitmap(img: Image): Bitmap {
    val crop = img.cropRect
    val cw = crop.width(); val ch = crop.height()
    val yP = img.planes[0]; val uP = img.planes[1]; val vP = img.planes[2]
    val yB = yP.buffer; val uB = uP.buffer; val vB = vP.buffer
    val pixels = IntArray(cw * ch)
    for (row in 0 until ch) {
      val yRow = (crop.top + row) * yP.rowStride
      // Chroma planes in 4:2:0 have half the rows and columns, so crop row 5 reads chroma row 2
      // and column 7 reads chroma column 3.
      val cRow = (crop.top + row) shr 1
      val uRow = cRow * uP.rowStride
      val vRow = cRow * vP.rowStride
      for (col in 0 until cw) {
        val yVal = yB.get(yRow + (crop.left + col) * yP.pixelStride).toInt() and 0xff
        val cx = (crop.left + col) shr 1
        val u = (uB.get(uRow + cx * uP.pixelStride).toInt() and 0xff) - 128
        val v = (vB.get(vRow + cx * vP.pixelStride).toInt() and 0xff) - 128
        // Integer BT.601 limited-range conversion with coefficients scaled by 256 and 128 added
        // for rounding; Y=16 with U=V=128 gives black, and Y=235 with U=V=128 gives 255 in all
        // channels.
        val c = yVal - 16
        val r = ((298 * c + 409 * v + 128) shr 8).coerceIn(0, 255)
        val g = ((298 * c - 100 * u - 208 * v + 128) shr 8).coerceIn(0, 255)
        val b = ((298 * c + 516 * u + 128) shr 8).coerceIn(0, 255)
        pixels[row * cw + col] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
      }
    }
    return Bitmap.createBitmap(pixels, cw, ch, Bitmap.Config.ARGB_8888)
  }
}
