/*
 * Lets JS ask for a cut-out picture. snapshot hands the promise to LiveCutoutSnap for the next
 * processed frame, and 2.5 seconds later rejects it if no frame has claimed it.
 */
package com.elriza.blink

import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class LiveCutoutSnapModule(ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {
    override fun getName() = "LiveCutoutSnap"

    @ReactMethod
    fun snapshot(promise: Promise) {
        LiveCutoutSnap.ask(promise)
        // Never leave JS waiting on a camera that isn't producing frames.
        Handler(Looper.getMainLooper()).postDelayed({ LiveCutoutSnap.expire(promise) }, 2500)
    }
}
