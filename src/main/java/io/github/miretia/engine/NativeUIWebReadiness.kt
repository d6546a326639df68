package io.github.miretia.engine

import android.webkit.WebView

/** Waits until the WebView has drawn the page as it is now. */
internal object NativeUIWebReadiness {
    fun awaitDraw(webView: WebView, stillCurrent: () -> Boolean, complete: (Boolean) -> Unit) {
        if (!stillCurrent()) return complete(false)
        var finished = false
        val finish = { drawn: Boolean ->
            if (!finished) {
                finished = true
                complete(drawn && stillCurrent())
            }
        }
        // A visual state callback fires once the DOM as of this call is on screen.
        webView.postVisualStateCallback(0, object : WebView.VisualStateCallback() {
            override fun onComplete(requestId: Long) = finish(true)
        })
        // A WebView that does not draw (detached or hidden) answers false after a second.
        webView.postDelayed({ finish(false) }, 1000)
    }
}
