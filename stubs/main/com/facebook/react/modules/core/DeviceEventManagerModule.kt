// Stand-in for React Native's DeviceEventEmitter module: the host program's, not loadable here.
package com.facebook.react.modules.core

class DeviceEventManagerModule {
    fun interface RCTDeviceEventEmitter {
        fun emit(eventName: String, data: Any?)
    }
}
