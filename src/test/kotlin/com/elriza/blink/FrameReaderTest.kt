/*
 * Checks FrameReader on raw clips. It covers size, rotation and duration from the track's format,
 * and frames in order with their times and colours. It also covers the crop rect and row stride,
 * seeking forward with next, restarting with open, and the error for a file with no video.
 */
package com.elriza.blink

import android.graphics.Color
import android.media.MediaFormat
import com.elriza.blink.shadows.ShadowRawExtractor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FrameReaderTest {
    @Test
    fun framesComeInBt601ColoursUntilTheEnd() {
        Start.clip("colours.raw", listOf(Start.solid(235, 128, 128), Start.solid(16, 128, 128), Start.solid(81, 90, 240)))
        val reader = FrameReader("colours.raw")
        // The duration is three frames at 30 a second: 3 * 1000000 / 30 = 100000 µs.
        assertEquals("16x8 90 100000", "${reader.width}x${reader.height} ${reader.rotation} ${reader.durationUs}")
        val frames = mutableListOf<String>()
        while (reader.next(0)) frames += "${reader.lastPts} ${Start.centre(reader.lastBmp!!)}"
        // Times are n * 1000000 / 30, truncated, giving 0, 33333 and 66666.
        assertEquals(listOf("0 #FFFFFF", "33333 #000000", "66666 #FF0000"), frames)
        assertFalse(reader.next(0))
    }

    @Test
    fun cropRectAndStridesPickTheFramesPixels() {
        // Rows 32 bytes apart for 16 pixels, the padding white, one white pixel at the crop's corner;
        // the chroma is neutral only where the crop reads it.
        val y = ByteArray(256) { if (it % 32 >= 16 || it == 2 * 32 + 4) -21 else 16 }
        // Chroma rows are 16 bytes apart, half the stride. The crop's rows 2 to 5 and columns 4 to
        // 11 read chroma rows 1 to 2 and columns 2 to 5, where the byte -128 reads as 128.
        val chroma = ByteArray(64) { if (it / 16 in 1..2 && it % 16 in 2..5) -128 else -1 }
        Start.clip("cropped.raw", listOf(y + chroma + chroma)) {
            setInteger(MediaFormat.KEY_STRIDE, 32)
            setInteger(MediaFormat.KEY_CROP_LEFT, 4)
            setInteger(MediaFormat.KEY_CROP_TOP, 2)
            setInteger(MediaFormat.KEY_CROP_RIGHT, 11)
            // Right and bottom are inclusive, so the crop is 8 wide (columns 4 to 11) and 4 high
            // (rows 2 to 5).
            setInteger(MediaFormat.KEY_CROP_BOTTOM, 5)
        }
        val reader = FrameReader("cropped.raw")
        assertTrue(reader.next(0))
        val frame = reader.lastBmp!!
        val pixels = IntArray(32)
        frame.getPixels(pixels, 0, 8, 0, 0, 8, 4)
        // Only the crop's corner, Y row 2 column 4, is white; the white padding past column 15 is
        // never read.
        assertEquals(listOf(8, 4, Color.WHITE) + List(31) { Color.BLACK }, listOf(frame.width, frame.height) + pixels.toList())
    }

    @Test
    fun nextSkipsForwardToMinPtsAndOpenStartsAgain() {
        Start.clip("seek.raw", listOf(16, 80, 160, 235).map { Start.solid(it, 128, 128) })
        val reader = FrameReader("seek.raw")
        // The first frame at or after 60000 µs is the third, at 66666.
        assertTrue(reader.next(60_000))
        assertEquals(66_666L, reader.lastPts)
        reader.open()
        assertTrue(reader.next(0))
        assertEquals(0L, reader.lastPts)
        reader.close()
        assertFalse(reader.next(0))
    }

    @Test
    fun aFileWithNoVideoTrackThrows() {
        ShadowRawExtractor.addClip("audio.raw", MediaFormat.createAudioFormat("audio/raw", 44100, 1), listOf(ByteArray(64)))
        assertEquals("No video in that file", assertThrows(Exception::class.java) { FrameReader("audio.raw") }.message)
    }
}
