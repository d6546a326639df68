package com.garvano.driver.nav.ui

import androidx.compose.ui.graphics.Color

/**
 * Colour palette for the nav UI; [night] selects the dark variant.
 */
class NavTokens(val night: Boolean) {
    /**
     * Literals are 0xAARRGGBB; the leading FF makes each colour fully opaque.
     */
    val surface1: Color = Color(if (night) 0xFF131C2E else 0xFFFFFFFF)
    val surface2: Color = Color(if (night) 0xFF1B2640 else 0xFFF4F6FA)
    val line: Color = Color(if (night) 0xFF26324A else 0xFFE2E6EE)
    val text1: Color = Color(if (night) 0xFFEEF2F8 else 0xFF0E1626)
    val text2: Color = Color(if (night) 0xFFA3AFC2 else 0xFF4A5568)
    val text3: Color = Color(if (night) 0xFF7C8AA3 else 0xFF6B7588)
    /** The driving-mode amber, the same in night and light. */
    val primary: Color = Color(0xFFFFB020)
    /**
     * Constant in both modes, like primary.
     */
    val onPrimary: Color = Color(0xFF1A1200)
    /**
     * Fixed in both modes; dangerText is the mode-dependent variant, lighter at night.
     */
    val danger: Color = Color(0xFFC62A20)
    val dangerText: Color = Color(if (night) 0xFFFF6B61 else 0xFFC62A20)
    val success: Color = Color(if (night) 0xFF3DD68C else 0xFF0E7A4A)
    val caution: Color = Color(if (night) 0xFFFFC857 else 0xFFB86E00)
    val route: Color = Color(if (night) 0xFF5C8CFF else 0xFF2F6BFF)
    val info: Color = Color(if (night) 0xFF7EA2FF else 0xFF2B5BD7)
    /** Faint white edge in night; fully transparent in light. */
    val hairline: Color = Color(if (night) 0x14FFFFFF else 0x00000000)
    val shield: Color = Color(0xFF1F4FB8)
    val exitGreen: Color = Color(0xFF0B6E3A)
    /** Passive lane-arrow colour. */
    val laneOff: Color = Color(if (night) 0xFF56627A else 0xFFB3BCCB)
}
