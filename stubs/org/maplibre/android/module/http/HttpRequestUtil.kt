// Stands in for the MapLibre Android SDK (org.maplibre.gl:android-sdk 11.13.5): its native renderer
// cannot load on this JVM. Only the members the app calls.
package org.maplibre.android.module.http

import okhttp3.OkHttpClient

/** Keeps the client the map's requests go through (nothing here fetches tiles). */
object HttpRequestUtil {
    @Volatile
    private var client: OkHttpClient? = null

    @JvmStatic
    fun setOkHttpClient(client: OkHttpClient?) {
        this.client = client
    }
}
