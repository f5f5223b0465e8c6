/*
 * Hands React Native the app's native code: the host lists CallPipPackage and LiveCutoutPackage,
 * and the host creates their modules and view managers.
 */
package com.elriza.blink

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

class MainApplication : Application(), ReactApplication {
    override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = listOf(CallPipPackage(), LiveCutoutPackage())
    }
}
