package io.github.miretia.engine

import android.view.View
import android.webkit.WebView

/** Native views placed inside a WebView's own hierarchy scroll with its page. */
internal object NativeUIScrollHosting {
    fun owns(view: View, webView: WebView): Boolean =
        generateSequence(view.parent) { it.parent }.any { it === webView }
}
