// Stand-in for ML Kit's selfie segmenter options: no jar is served. The stand-in model works the
// same in every mode.
package com.google.mlkit.vision.segmentation.selfie

class SelfieSegmenterOptions private constructor() {
    class Builder {
        fun setDetectorMode(mode: Int) = this
        fun build() = SelfieSegmenterOptions()
    }

    companion object {
        const val STREAM_MODE = 1
    }
}
