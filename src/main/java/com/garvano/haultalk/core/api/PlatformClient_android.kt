package com.garvano.haultalk.core.api

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttp

/** Android: `OkHttp` engine. */
fun platformHttpClient(
    config: HttpClientConfig<*>.() -> Unit,
): HttpClient = HttpClient(OkHttp, config)
