/*
 * Sends the app's JSON requests to the backend with OkHttp, off the main thread. The base URL is
 * the tdl.api system property, so runs and tests point it at the server on this machine. A non-2xx
 * reply becomes a TdlError carrying the reply's detail text.
 */
package com.syvira.tdl.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class TdlApi(private val baseUrl: String = System.getProperty("tdl.api") ?: "http://127.0.0.1:8787/") {
    val json = Json { ignoreUnknownKeys = true }

    /** The JSON object text of the given pairs. */
    fun bodyOf(vararg pairs: Pair<String, Any?>): String = JsonObject(pairs.associate { (key, value) -> key to element(value) }).toString()

    private fun element(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is String -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is List<*> -> JsonArray(value.map(::element))
        is NativeRepeatRule -> json.encodeToJsonElement(NativeRepeatRule.serializer(), value)
        else -> JsonPrimitive(value.toString())
    }

    suspend fun <T> send(path: String, method: String, token: String? = null, body: String? = null, parse: (String) -> T): T =
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(baseUrl + path)
                .method(method, (body ?: "").toRequestBody(JSON_TYPE))
            token?.let { request.header("Authorization", "Bearer $it") }
            client.newCall(request.build()).execute().use { reply ->
                val text = reply.body?.string().orEmpty()
                if (!reply.isSuccessful) {
                    val detail = runCatching { json.parseToJsonElement(text).jsonObject["detail"]?.jsonPrimitive?.content }.getOrNull()
                    throw TdlError(reply.code, detail ?: "请求失败（${reply.code}）")
                }
                parse(text)
            }
        }

    private companion object {
        val JSON_TYPE = "application/json; charset=utf-8".toMediaType()
        val client = OkHttpClient()
    }
}
