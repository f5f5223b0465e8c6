package com.elriza.blink

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView

class BlinkCutoutView(ctx: Context) : ImageView(ctx) {
    companion object {
        // Latest attached instance, so the frame-processor plugin can find the
        // cutout that's currently on screen.
        @Volatile
        var current: BlinkCutoutView? = null
    }

    @Volatile
    var mirror: Boolean = false

    init {
        scaleType = ScaleType.CENTER_CROP
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        current = this
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Only clear the slot if it still points here, so an older view detaching can't drop a
        // newer attached one.
        if (current === this) current = null
    }

    fun show(b: Bitmap) {
        // Called from the frame-processor thread, so the bitmap is handed to the UI thread by
        // posting.
        post { setImageBitmap(b) }
    }

    // After every layout request, re-measure and re-lay out this view natively
    // at its current size and position.
    override fun requestLayout() {
        super.requestLayout()
        // Posted so it runs after the pending request and uses whatever width and height the view
        // holds at that moment.
        post {
            val w = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
            val h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            measure(w, h)
            layout(left, top, right, bottom)
        }
    }
}
