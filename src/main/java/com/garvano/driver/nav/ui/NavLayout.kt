package com.garvano.driver.nav.ui

// Navigation UI layout variants: portrait phone, landscape phone and tablet.

enum class NavLayout { PHONE, PHONE_LAND, TABLET }
