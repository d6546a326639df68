/*
 * Exposes the nav UI's icons as ImageVector properties of one singleton object, each defined by a
 * name plus a string of SVG element markup handed to lucide. Kotlin's default lazy is
 * synchronized, so concurrent first reads build an icon once, and every later read returns that
 * same instance; if lucide throws, that read fails and the next read tries again.
 */
package com.garvano.driver.nav.ui

import androidx.compose.ui.graphics.vector.ImageVector

// Lucide-style vector icons, each built lazily on first use.

object NavIcons {
    /**
     * In every entry the first argument equals the property name; keep the two matched when adding
     * an icon.
     */
    val back: ImageVector by lazy { lucide("back", "<path d=\"m15 18-6-6 6-6\"/>") }
    val locate: ImageVector by lazy {
        lucide("locate", "<circle cx=\"12\" cy=\"12\" r=\"7\"/><circle cx=\"12\" cy=\"12\" r=\"3\"/><path d=\"M12 2v3M12 19v3M2 12h3M19 12h3\"/>")
    }
    val x: ImageVector by lazy { lucide("x", "<path d=\"M18 6 6 18M6 6l12 12\"/>") }
    val alert: ImageVector by lazy {
        // One markup string may hold several elements back to back, as here with two path
        // elements.
        lucide("alert", "<path d=\"m21.73 18-8-14a2 2 0 0 0-3.48 0l-8 14A2 2 0 0 0 4 21h16a2 2 0 0 0 1.73-3\"/><path d=\"M12 9v4M12 17h.01\"/>")
    }
    val bridge: ImageVector by lazy { lucide("bridge", "<path d=\"M2 5h20M5 5v15M19 5v15\"/><path d=\"M12 9v10M9.5 11.5 12 9l2.5 2.5M9.5 16.5 12 19l2.5-2.5\"/>") }
    val cone: ImageVector by lazy { lucide("cone", "<path d=\"M9.5 3h5l5 17H4.5l5-17Z\"/><path d=\"M7.4 10h9.2M5.9 15h12.2M3 21h18\"/>") }
    val clock: ImageVector by lazy { lucide("clock", "<circle cx=\"12\" cy=\"12\" r=\"10\"/><path d=\"M12 6v6l4 2\"/>") }
    val flag: ImageVector by lazy { lucide("flag", "<path d=\"M4 15s1-1 4-1 5 2 8 2 4-1 4-1V3s-1 1-4 1-5-2-8-2-4 1-4 1zM4 22v-7\"/>") }
    val volume: ImageVector by lazy {
        lucide("volume", "<polygon points=\"11 5 6 9 2 9 2 15 6 15 11 19 11 5\"/><path d=\"M15.54 8.46a5 5 0 0 1 0 7.07M19.07 4.93a10 10 0 0 1 0 14.14\"/>")
    }
    /**
     * Shares its polygon markup with volume and differs only in the path, so a change to the
     * speaker shape belongs in both.
     */
    val volumeX: ImageVector by lazy { lucide("volumeX", "<polygon points=\"11 5 6 9 2 9 2 15 6 15 11 19 11 5\"/><path d=\"m22 9-6 6M16 9l6 6\"/>") }
    val plus: ImageVector by lazy { lucide("plus", "<path d=\"M5 12h14M12 5v14\"/>") }
    val list: ImageVector by lazy { lucide("list", "<path d=\"M8 6h13M8 12h13M8 18h13M3 6h.01M3 12h.01M3 18h.01\"/>") }
    val route: ImageVector by lazy {
        lucide("route", "<circle cx=\"6\" cy=\"19\" r=\"3\"/><path d=\"M9 19h8.5a3.5 3.5 0 0 0 0-7h-11a3.5 3.5 0 0 1 0-7H15\"/><circle cx=\"18\" cy=\"5\" r=\"3\"/>")
    }
    val search: ImageVector by lazy { lucide("search", "<circle cx=\"11\" cy=\"11\" r=\"8\"/><path d=\"m21 21-4.3-4.3\"/>") }
    val more: ImageVector by lazy { lucide("more", "<circle cx=\"12\" cy=\"12\" r=\"1\"/><circle cx=\"19\" cy=\"12\" r=\"1\"/><circle cx=\"5\" cy=\"12\" r=\"1\"/>") }
    val wifiOff: ImageVector by lazy {
        lucide("wifiOff", "<path d=\"M12 20h.01M8.5 16.43a5 5 0 0 1 7 0M2 8.82a15 15 0 0 1 4.17-2.65M10.66 5c4.01-.36 8.14.9 11.34 3.76M16.85 11.25a10 10 0 0 1 2.22 1.68M5 13a10 10 0 0 1 5.24-2.76M2 2l20 20\"/>")
    }
}
