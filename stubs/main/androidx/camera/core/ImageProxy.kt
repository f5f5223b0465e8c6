// Stand-in for CameraX's camera frame (the device): a Bitmap and the rotation that makes it
// upright. CameraX is served only as Android archives.
package androidx.camera.core

import android.graphics.Bitmap

class ImageProxy(private val bitmap: Bitmap, rotationDegrees: Int) {
    val imageInfo = ImageInfo(rotationDegrees)

    // A new bitmap on each call, as the camera gives, so the caller may recycle it.
    fun toBitmap(): Bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)
}

class ImageInfo(val rotationDegrees: Int)
