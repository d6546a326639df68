package com.garvano.driver.nav

import androidx.compose.ui.graphics.Color

/**
 * Widget colors for the HT surfaces, for the night or day theme.
 */
internal class HtChrome(val night: Boolean) {
    val bg = Color(if (night) 0xFF0B1220 else 0xFFFFFFFF)
    val mapBg = Color(if (night) 0xFF111723 else 0xFFF2F1ED)
    val surface1 = Color(if (night) 0xFF131C2E else 0xFFFFFFFF)
    val text1 = Color(if (night) 0xFFEEF2F8 else 0xFF0E1626)
    val text2 = Color(if (night) 0xFFA3AFC2 else 0xFF4A5568)
    val route = Color(if (night) 0xFF5C8CFF else 0xFF2F6BFF)
    /**
     * The needle color is the same in both themes.
     */
    val needle = Color(0xFFE0352B)
    /**
     * White at alpha 0x0F, about 6% opacity, for both themes.
     */
    val hairline = Color(0x0FFFFFFF)
}
