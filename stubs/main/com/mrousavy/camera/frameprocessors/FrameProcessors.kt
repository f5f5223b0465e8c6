// Stand-in for VisionCamera's frame processors (com.mrousavy.camera.frameprocessors), the camera
// host: served only as npm source and Android archives. Only what the plugin and its host call.
package com.mrousavy.camera.frameprocessors

import androidx.camera.core.ImageProxy

class Frame(val imageProxy: ImageProxy)

abstract class FrameProcessorPlugin {
    abstract fun callback(frame: Frame, arguments: Map<String, Any>?): Any?
}

class VisionCameraProxy

object FrameProcessorPluginRegistry {
    fun interface PluginInitializer {
        fun initializePlugin(proxy: VisionCameraProxy, options: Map<String, Any>?): FrameProcessorPlugin
    }

    private val plugins = HashMap<String, PluginInitializer>()

    @JvmStatic
    fun addFrameProcessorPlugin(name: String, initializer: PluginInitializer) {
        plugins[name] = initializer
    }

    // How the camera creates a registered plugin by name.
    @JvmStatic
    fun getPlugin(name: String, proxy: VisionCameraProxy, options: Map<String, Any>?) =
        plugins[name]?.initializePlugin(proxy, options)
}
