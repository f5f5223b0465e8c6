package com.elriza.blink

import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Native bridge for the picture-in-picture popup window.
 *
 *   - setActive(bool): JS sets the static `active` flag.
 *   - isPip(): whether the current activity is in picture-in-picture mode.
 *   - popup state changes are emitted as the DeviceEventEmitter event "callPip".
 *   - a 1Hz "callPipTick" is emitted while in picture-in-picture.
 */
class CallPipModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

    override fun getName() = "CallPip"

    init {
        // notifyPip reaches only the most recently constructed module, so a recreated React
        // context replaces the old one.
        current = this
    }

    /**
     * Main-looper handler: ticks and their rescheduling run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Emits "callPipTick" and reschedules itself every second until removed.
    private val ticker = object : Runnable {
        override fun run() {
            try {
                ctx.getJSModule(
                    DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
                ).emit("callPipTick", null)
            } catch (e: Exception) {
                // JS not ready; try again next tick
            }
            // Rescheduled even after a failed emit, so ticking continues until stopTick removes
            // it.
            handler.postDelayed(this, 1000)
        }
    }

    @ReactMethod
    fun setActive(on: Boolean) {
        active = on
    }

    @ReactMethod
    fun isPip(promise: Promise) {
        try {
            val act = ctx.currentActivity
            // No activity gives false, and any exception also resolves false instead of rejecting.
            promise.resolve(act != null && act.isInPictureInPictureMode)
        } catch (e: Exception) {
            promise.resolve(false)
        }
    }

    fun startTick() {
        // Removing first keeps at most one ticker chain queued, so repeated startTick calls never
        // raise the tick rate.
        handler.removeCallbacks(ticker)
        handler.postDelayed(ticker, 1000)
    }

    fun stopTick() {
        handler.removeCallbacks(ticker)
    }

    fun emit(inPip: Boolean) {
        try {
            ctx.getJSModule(
                DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
            ).emit("callPip", inPip)
        } catch (e: Exception) {
            // JS not ready yet
        }
    }

    // Required by NativeEventEmitter; no-ops.
    @ReactMethod
    fun addListener(name: String) {}

    @ReactMethod
    fun removeListeners(count: Double) {}

    companion object {
        @JvmField
        @Volatile
        var active: Boolean = false

        @JvmField
        var current: CallPipModule? = null

        @JvmStatic
        fun notifyPip(inPip: Boolean) {
            // Does nothing until a module has been created.
            val m = current ?: return
            if (inPip) {
                m.startTick()
            } else {
                m.stopTick()
            }
            // The state is emitted in both directions, after the ticker has been started or
            // stopped.
            m.emit(inPip)
        }
    }
}
