/*
 * Holds the library version string as a compile-time constant.
 */
package com.garvano.haultalk.core

object HaulTalkCore {
    const val VERSION = "0.1.0"
}
