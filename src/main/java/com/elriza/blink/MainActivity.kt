package com.elriza.blink

import android.app.PictureInPictureParams
import android.content.res.Configuration
import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {
    // Leaving the app during a call (JS set CallPip active) shrinks it into picture-in-picture.
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (CallPipModule.active) enterPictureInPictureMode(PictureInPictureParams.Builder().build())
    }

    override fun onPictureInPictureModeChanged(inPip: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(inPip, newConfig)
        CallPipModule.notifyPip(inPip)
    }
}
