// Stand-in for React Native's view managers (com.facebook.react.uimanager): the host program's,
// not loadable here. Only what the app's view manager and its host call.
package com.facebook.react.uimanager

import android.content.Context
import android.content.ContextWrapper
import android.view.View
import com.facebook.react.uimanager.annotations.ReactProp

abstract class ViewManager<T : View, C> {
    abstract fun getName(): String
    abstract fun createViewInstance(reactContext: ThemedReactContext): T

    // Each prop goes to the method whose @ReactProp names it, as React Native sets them.
    fun updateProperties(view: T, props: Map<String, Any>) {
        for (m in javaClass.methods) {
            val name = m.getAnnotation(ReactProp::class.java)?.name
            if (name != null && name in props) m.invoke(this, view, props[name])
        }
    }
}

abstract class SimpleViewManager<T : View> : ViewManager<T, Any>()

class ThemedReactContext(base: Context) : ContextWrapper(base)
