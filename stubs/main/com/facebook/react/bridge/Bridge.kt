// Stand-in for React Native's bridge (com.facebook.react.bridge): the host's side of native
// modules. Its runtime does not load on this JVM. Only what the modules call.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter

interface NativeModule {
    fun getName(): String
}

abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule

annotation class ReactMethod

// Wraps the host's context; the activity, when it wraps one, is the current activity.
open class ReactApplicationContext(base: Context) : ContextWrapper(base) {
    val currentActivity: Activity? get() = baseContext as? Activity

    // The JS side: it gets every emitted event, in the order emitted.
    var js = RCTDeviceEventEmitter { _, _ -> }

    fun <T> getJSModule(type: Class<T>): T = type.cast(js)
}

// What JS awaits: the value it was resolved with, or the code it was rejected with.
class Promise {
    @Volatile var value: Any? = null
    @Volatile var code: String? = null

    fun resolve(value: Any?) { this.value = value }

    fun reject(code: String, message: String) { this.code = code }
}
