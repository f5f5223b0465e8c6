// Stand-in for React Native's @ReactProp: the host program's, not loadable here.
package com.facebook.react.uimanager.annotations

@Target(AnnotationTarget.FUNCTION)
annotation class ReactProp(val name: String)
