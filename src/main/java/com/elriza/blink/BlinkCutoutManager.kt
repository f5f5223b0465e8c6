package com.elriza.blink

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

// The native ImageView that shows the cut-out. Mirroring is set from JS.
class BlinkCutoutManager : SimpleViewManager<BlinkCutoutView>() {
    /**
     * JS must use "BlinkLiveCutout" as the component name, so renaming it here breaks the JS side.
     */
    override fun getName() = "BlinkLiveCutout"
    override fun createViewInstance(reactContext: ThemedReactContext) = BlinkCutoutView(reactContext)

    @ReactProp(name = "mirror")
    fun setMirror(view: BlinkCutoutView, mirror: Boolean) {
        // The frame-processor thread reads this flag, which is why the view's field is volatile.
        view.mirror = mirror
    }
}
