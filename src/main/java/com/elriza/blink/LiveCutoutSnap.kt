package com.elriza.blink

import com.facebook.react.bridge.Promise

// One-shot handoff between JS ("take a picture") and the frame-processor
// callback. A pending snapshot gets the next processed frame at up to 1280px
// instead of the capped 480px preview frame.
object LiveCutoutSnap {
    private var pending: Promise? = null

    @Synchronized
    fun ask(p: Promise) {
        // Only one snapshot can wait at a time. An earlier one is rejected rather than left
        // hanging.
        pending?.reject("snap_replaced", "Another picture was asked for")
        pending = p
    }

    @Synchronized
    fun take(): Promise? {
        // Clearing the slot means each promise is settled by exactly one path: the frame callback
        // or expire.
        val p = pending
        pending = null
        return p
    }

    @Synchronized
    fun expire(p: Promise) {
        // No frame took this snapshot in time — reject it.
        if (pending === p) {
            pending = null
            p.reject("snap_timeout", "The camera did not give a picture in time")
        }
    }
}
