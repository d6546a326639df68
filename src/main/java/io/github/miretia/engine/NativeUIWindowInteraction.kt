package io.github.miretia.engine

import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import kotlin.math.abs

/** Watches a window's touches ahead of its views, through the window callback. */
internal object NativeUIWindowInteraction {
    /**
     * A touch that moved past the touch slop. Positions are screen pixels; nativeWebView is the
     * WebView that the touch landed in, or null when it landed on a view outside any WebView.
     */
    class Drag(val nativeWebView: WebView?, val downX: Float, val downY: Float, val dx: Float, val dy: Float)

    /**
     * Reports each gesture's first drag and whether a touch is down. A contact that answers true
     * holds the gesture's events until it completes, then they go on unchanged. Returns the remover.
     */
    fun observe(
        window: Window,
        drag: (Drag) -> Unit,
        contact: (MotionEvent, (Boolean) -> Unit) -> Boolean,
        interacting: (Boolean) -> Unit
    ): () -> Unit {
        val original: Window.Callback = window.callback
        val slop = ViewConfiguration.get(window.context).scaledTouchSlop
        var down: Drag? = null
        var held: MutableList<MotionEvent>? = null
        var active = true
        fun replay(events: MutableList<MotionEvent>) {
            if (held !== events) return
            held = null
            events.forEach {
                original.dispatchTouchEvent(it)
                it.recycle()
            }
        }
        val callback = object : Window.Callback by original {
            override fun dispatchTouchEvent(event: MotionEvent): Boolean {
                if (!active) return original.dispatchTouchEvent(event)
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        interacting(true)
                        down = Drag(webViewAt(window.decorView, event.rawX, event.rawY), event.rawX, event.rawY, 0f, 0f)
                    }
                    MotionEvent.ACTION_MOVE -> down?.let {
                        val dx = event.rawX - it.downX
                        val dy = event.rawY - it.downY
                        if (abs(dx) >= slop || abs(dy) >= slop) {
                            down = null
                            drag(Drag(it.nativeWebView, it.downX, it.downY, dx, dy))
                        }
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        down = null
                        interacting(false)
                    }
                }
                held?.let {
                    it.add(MotionEvent.obtain(event))
                    return true
                }
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    val events = mutableListOf(MotionEvent.obtain(event))
                    held = events
                    if (contact(event) { replay(events) }) return true
                    if (held === events) held = null else return true
                    events.single().recycle()
                }
                return original.dispatchTouchEvent(event)
            }
        }
        window.callback = callback
        return {
            active = false
            if (window.callback === callback) window.callback = original
            held?.let(::replay)
        }
    }

    // The deepest shown view under the point decides; a ViewGroup that is not a WebView lets the
    // touch through to what lies below it.
    private fun webViewAt(root: View, x: Float, y: Float): WebView? {
        fun target(view: View): View? {
            if (!view.isShown) return null
            val origin = IntArray(2).also(view::getLocationOnScreen)
            if (x < origin[0] || y < origin[1] || x >= origin[0] + view.width || y >= origin[1] + view.height) return null
            if (view is ViewGroup) for (index in view.childCount - 1 downTo 0) target(view.getChildAt(index))?.let { return it }
            return view.takeIf { it !is ViewGroup || it is WebView }
        }
        return generateSequence(target(root)) { it.parent as? View }.firstOrNull { it is WebView } as WebView?
    }
}
