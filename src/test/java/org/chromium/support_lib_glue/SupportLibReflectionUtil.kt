// Stands in for the WebView APK's support-library glue, which androidx.webkit looks up by this
// class name in the WebView class loader. Robolectric has no WebView provider, so under it no
// WebView feature is supported; this glue offers the two NativeUIProjection needs, document-start
// scripts and web message listeners, and keeps them per WebView so a test can post page messages.
package org.chromium.support_lib_glue

import android.net.Uri
import android.webkit.WebView
import java.lang.reflect.InvocationHandler
import java.util.concurrent.Callable
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil

object SupportLibReflectionUtil {
    class Listener(val name: String, val rules: Set<String>, val handler: InvocationHandler)

    val listeners = mutableMapOf<WebView, MutableList<Listener>>()
    val scripts = mutableMapOf<WebView, MutableList<String>>()

    @JvmStatic
    fun createWebViewProviderFactory(): InvocationHandler = InvocationHandler { _, method, args ->
        when (method.name) {
            "getSupportedFeatures" -> arrayOf("DOCUMENT_START_SCRIPT:1", "WEB_MESSAGE_LISTENER")
            "createWebView" -> provider(args[0] as WebView)
            else -> null
        }
    }

    private fun provider(webView: WebView) = InvocationHandler { _, method, args ->
        when (method.name) {
            "addWebMessageListener" -> {
                val rules = (args[1] as Array<*>).map { it as String }.toSet()
                listeners.getOrPut(webView) { mutableListOf() }.add(Listener(args[0] as String, rules, args[2] as InvocationHandler))
                null
            }
            "removeWebMessageListener" -> {
                listeners[webView]?.removeAll { it.name == args[0] }
                null
            }
            "addDocumentStartJavaScript" -> {
                val script = args[0] as String
                scripts.getOrPut(webView) { mutableListOf() }.add(script)
                InvocationHandler { _, remove, _ ->
                    if (remove.name == "remove") scripts[webView]?.remove(script)
                    null
                }
            }
            else -> null
        }
    }

    /** Posts [data] as a page at [origin] would; a listener whose rules leave the origin out never sees it. */
    fun post(webView: WebView, name: String, data: String, origin: String, mainFrame: Boolean = true) {
        val listener = listeners[webView].orEmpty().singleOrNull { it.name == name && origin in it.rules } ?: return
        val message = InvocationHandler { _, method, _ ->
            when (method.name) {
                "getData" -> data
                "getPorts" -> arrayOfNulls<InvocationHandler>(0)
                "getSupportedFeatures" -> arrayOf<String>()
                else -> null
            }
        }
        val replyProxy = InvocationHandler { _, method, args ->
            if (method.name == "getOrCreatePeer") (args[0] as Callable<*>).call() else null
        }
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface::class.java, listener.handler)!!
            .onPostMessage(webView, message, Uri.parse(origin), mainFrame, replyProxy)
    }
}
