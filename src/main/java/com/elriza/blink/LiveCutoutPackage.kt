/*
 * Gives React Native the snapshot module and the cutout view manager. Its companion initializer
 * registers the liveCutout frame processor, which builds a LiveCutoutPlugin from each proxy and
 * options pair.
 */
package com.elriza.blink

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.mrousavy.camera.frameprocessors.FrameProcessorPluginRegistry

class LiveCutoutPackage : ReactPackage {
  override fun createNativeModules(ctx: ReactApplicationContext): List<NativeModule> =
    listOf(LiveCutoutSnapModule(ctx))

  override fun createViewManagers(ctx: ReactApplicationContext): List<ViewManager<*, *>> =
    listOf(BlinkCutoutManager())

  companion object {
    init {
      // Registers the "liveCutout" frame processor plugin when this class loads.
      FrameProcessorPluginRegistry.addFrameProcessorPlugin("liveCutout") { proxy, options ->
        LiveCutoutPlugin(proxy, options)
      }
    }
  }
}
