/*
 * Sends requests to a road-service backend and maps every outcome to an ApiResult. Each instance
 * builds one configured Ktor client. Each endpoint method gets a token from the TokenSource, adds
 * the common headers and cookie, runs the request, and reads the body as text. A 2xx body is
 * decoded with haulTalkJson. Other statuses become Http with at most 2,000 characters of body, and
 * thrown errors become Failed, except that cancellation is rethrown. Only flags can be sent
 * without a token; nav, incidents and ping return NoToken first.
 */
package com.garvano.haultalk.core.api

import com.garvano.haultalk.core.model.NativeFlags
import com.garvano.haultalk.core.model.NavResponse
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.Parameters
import io.ktor.http.ParametersBuilder
import io.ktor.http.encodeURLPathPart
import io.ktor.serialization.kotlinx.json.json
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/** Shared Json: tolerates unknown keys and omits explicit nulls. */
val haulTalkJson = Json {
    // Unknown response fields are skipped, so the server can add keys without breaking decoding.
    ignoreUnknownKeys = true
    explicitNulls = false
    // A null or unknown enum value for a non-nullable field that has a default falls back to that
    // default instead of failing.
    coerceInputValues = true
    // Input must be strict JSON; malformed bodies throw and end up as Failed.
    isLenient = false
}

class HaulTalkApi(
    baseUrl: String,
    private val tokens: TokenSource,
    engine: HttpClientEngine? = null,
    private val appVersion: String = "0.1.0",
    private val platform: String = "",
) {
    private val base = baseUrl.trimEnd('/')

    /**
     * An injected engine takes priority; otherwise platformHttpClient is used. Both paths apply
     * the same setup block.
     */
    val client: HttpClient =
        if (engine != null) HttpClient(engine) { setup() }
        else platformHttpClient { setup() }

    private fun HttpClientConfig<*>.setup() {
        // With this off, non-2xx responses do not throw, so the endpoint methods can turn them
        // into ApiResult.Http.
        expectSuccess = false
        install(ContentNegotiation) { json(haulTalkJson) }
        install(HttpTimeout) {
            // Timeouts are in milliseconds: 20 s for the whole request, 10 s to connect and 20 s
            // of socket inactivity.
            requestTimeoutMillis = 20_000
            connectTimeoutMillis = 10_000
            socketTimeoutMillis = 20_000
        }
    }

    /**
     * The token is path-encoded so its characters stay inside one path segment, e.g. sub "nav"
     * gives "<base>/d/<encoded token>/road/nav".
     */
    private fun roadUrl(tok: OdToken, sub: String) =
        "$base/d/${tok.value.encodeURLPathPart()}/road/$sub"

    private fun HttpRequestBuilder.common(tok: OdToken?) {
        header(HttpHeaders.UserAgent, userAgent)
        header(HttpHeaders.Accept, "application/json")
        // The cookie is added only when a token exists, and here its value is inserted without
        // encoding.
        if (tok != null) header(HttpHeaders.Cookie, "od_t=${tok.value}")
    }

    private suspend inline fun <reified T> call(block: () -> HttpResponse): ApiResult<T> = try {
        val r = block()
        val text = r.bodyAsText()
        val code = r.status.value
        if (code in 200..299) ApiResult.Ok(haulTalkJson.decodeFromString<T>(text))
        else ApiResult.Http(code, text.take(2_000))
    } catch (ce: CancellationException) {
        throw ce
    } catch (e: Throwable) {
        ApiResult.Failed(e::class.simpleName ?: "error")
    }

    /**
     * Rebuilt on each read, e.g. appVersion "0.1.0" gives "HaulTalkNative/0.1.0
     * GarvaNoDriverApp/1.0".
     */
    val userAgent: String get() = "HaulTalkNative/$appVersion GarvaNoDriverApp/1.0"

    /** GET native/flags?v=&p=[&id=] */
    suspend fun flags(installId: String? = null): ApiResult<NativeFlags> {
        val tok = tokens.token()  // optional here: the request is sent without a cookie when absent
        return try {
            // v is always sent, p only when platform is non-empty, and id only when given, e.g.
            // "$base/native/flags?v=0.1.0&p=android".
            val r = client.prepareGet("$base/native/flags") {
                common(tok)
                parameter("v", appVersion)
                if (platform.isNotEmpty()) parameter("p", platform)
                if (installId != null) parameter("id", installId)
            }.execute()
            // The body is read before the status check so both the success and error branches have
            // the text.
            val text = r.bodyAsText()
            val code = r.status.value
            if (code in 200..299) ApiResult.Ok(haulTalkJson.decodeFromString(NativeFlags.serializer(), text))
            else ApiResult.Http(code, text.take(2_000))
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so coroutine cancellation propagates instead of being
            // reported as Failed.
            throw ce
        } catch (e: Throwable) {
            // simpleName is null for anonymous classes, hence the "error" fallback.
            ApiResult.Failed(e::class.simpleName ?: "error")
        }
    }

    /** GET d/<token>/road/nav with the request's query parameters */
    suspend fun nav(req: NavRequest): ApiResult<NavResponse> {
        // Without a token no request is made at all.
        val tok = tokens.token() ?: return ApiResult.NoToken
        return try {
            val r = client.prepareGet(roadUrl(tok, "nav")) {
                common(tok)
                // The pairs are added in the order toQuery produces them; Ktor handles URL
                // encoding of keys and values.
                req.toQuery().forEach { (k, v) -> parameter(k, v) }
            }.execute()
            val text = r.bodyAsText()
            val code = r.status.value
            if (code in 200..299) ApiResult.Ok(haulTalkJson.decodeFromString(NavResponse.serializer(), text))
            else ApiResult.Http(code, text.take(2_000))
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Throwable) {
            ApiResult.Failed(e::class.simpleName ?: "error")
        }
    }

    /** POST d/<token>/road/incidents (urlencoded) */
    suspend fun incidents(form: Map<String, String>): ApiResult<JsonElement> {
        val tok = tokens.token() ?: return ApiResult.NoToken
        return try {
            val r = client.prepareRequest {
                method = HttpMethod.Post
                url(roadUrl(tok, "incidents"))
                common(tok)
                // The map is sent as an application/x-www-form-urlencoded body.
                setBody(FormDataContent(form.toParameters()))
            }.execute()
            val text = r.bodyAsText()
            val code = r.status.value
            // Any valid JSON is accepted as the result; a 2xx body that is empty or not JSON makes
            // decoding throw and yields Failed.
            if (code in 200..299) ApiResult.Ok(haulTalkJson.decodeFromString(JsonElement.serializer(), text))
            else ApiResult.Http(code, text.take(2_000))
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Throwable) {
            ApiResult.Failed(e::class.simpleName ?: "error")
        }
    }

    /** POST d/<token>/road/ping (urlencoded) */
    suspend fun ping(lat: Double, lng: Double, doneTripId: Long? = null): ApiResult<JsonElement> {
        val tok = tokens.token() ?: return ApiResult.NoToken
        val form = buildMap {
            put("lat", lat.toString())
            put("lng", lng.toString())
            // done is sent only when a trip id is given; coordinates use Double.toString, e.g.
            // 52.5 becomes "52.5".
            if (doneTripId != null) put("done", doneTripId.toString())
        }
        return try {
            val r = client.prepareRequest {
                method = HttpMethod.Post
                url(roadUrl(tok, "ping"))
                common(tok)
                setBody(FormDataContent(form.toParameters()))
            }.execute()
            val text = r.bodyAsText()
            val code = r.status.value
            if (code in 200..299) ApiResult.Ok(haulTalkJson.decodeFromString(JsonElement.serializer(), text))
            else ApiResult.Http(code, text.take(2_000))
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Throwable) {
            ApiResult.Failed(e::class.simpleName ?: "error")
        }
    }

    private fun Map<String, String>.toParameters(): Parameters {
        val builder = ParametersBuilder()
        // Entries keep the map's iteration order, and a Map cannot produce duplicate keys.
        for ((k, v) in this) builder.append(k, v)
        return builder.build()
    }

    /**
     * Declared as throwing IOException for Java callers.
     */
    @Throws(IOException::class)
    fun close() = client.close()
}
