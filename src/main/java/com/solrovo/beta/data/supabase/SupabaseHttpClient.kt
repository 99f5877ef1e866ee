/*
 * Sends requests to the configured Supabase base URL through one OkHttp client and returns each
 * response body as a string. Every public verb builds its Request through request. That step
 * checks configuration, adds the apikey header, a bearer token when a session is given and any
 * extra headers. execute then runs the call on the IO dispatcher. Unsuccessful replies become a
 * SupabaseException with a message pulled from the body. singleObject turns a body that is an
 * object or an array into one JSONObject.
 */
package com.solrovo.beta.data.supabase

import com.solrovo.beta.data.model.AuthSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class SupabaseHttpClient(private val config: SupabaseConfig) {
    private val client = OkHttpClient.Builder().build()
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    private fun requireConfig() {
        // check throws IllegalStateException, not SupabaseException, so callers catching only
        // SupabaseException will not catch a missing configuration.
        check(config.configured) { "Falta configurar SUPABASE_URL y SUPABASE_PUBLISHABLE_KEY en local.properties." }
    }

    suspend fun get(path: String, session: AuthSession? = null, extra: Map<String, String> = emptyMap()): String =
        execute(request(path, "GET", null, session, extra))

    suspend fun post(path: String, body: JSONObject, session: AuthSession? = null, extra: Map<String, String> = emptyMap()): String =
        execute(request(path, "POST", body.toString().toRequestBody(jsonMedia), session, extra))

    suspend fun patch(path: String, body: JSONObject, session: AuthSession?, extra: Map<String, String> = emptyMap()): String =
        execute(request(path, "PATCH", body.toString().toRequestBody(jsonMedia), session, extra))

    /**
     * The session is required here, and x-upsert: true is always sent with the raw bytes.
     */
    suspend fun putBytes(path: String, bytes: ByteArray, mimeType: String, session: AuthSession): String =
        execute(request(path, "PUT", bytes.toRequestBody(mimeType.toMediaType()), session, mapOf("x-upsert" to "true")))

    suspend fun delete(path: String, session: AuthSession?): String =
        execute(request(path, "DELETE", null, session))

    private fun request(
        path: String,
        method: String,
        body: RequestBody?,
        session: AuthSession?,
        extra: Map<String, String> = emptyMap()
    ): Request {
        requireConfig()
        val builder = Request.Builder().url("${config.apiBase}$path")
            .header("apikey", config.publishableKey)
        // With a null session only the apikey header goes out.
        session?.let { builder.header("Authorization", "Bearer ${it.accessToken}") }
        // header() replaces any earlier value of the same name, so an extra entry can override
        // apikey or Authorization.
        extra.forEach { (key, value) -> builder.header(key, value) }
        return builder.method(method, body).build()
    }

    /**
     * The blocking OkHttp execute runs on Dispatchers.IO so suspend callers do not block their own
     * thread.
     */
    private suspend fun execute(request: Request): String = withContext(Dispatchers.IO) {
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw SupabaseException(errorMessage(response, text))
            text
        }
    }

    private fun errorMessage(response: Response, text: String): String = try {
        // Tries "message", then "msg", then the status code. For example, {"msg":"bad"} yields
        // "bad", and {} with status 400 yields "Supabase respondió 400".
        JSONObject(text).optString("message").ifBlank { JSONObject(text).optString("msg") }
            .ifBlank { "Supabase respondió ${response.code}" }
    } catch (e: Exception) {
        // A body that is not a JSON object lands here, so plain text such as "oops" is returned as
        // is, and a blank body falls back to the status code.
        text.ifBlank { "Supabase respondió ${response.code}" }
    }

    fun singleObject(response: String): JSONObject {
        val trimmed = response.trim()
        // "[{...}]" yields its first element, and "[]" throws SupabaseException. Any other text
        // goes to JSONObject, which throws JSONException if it is not an object.
        return if (trimmed.startsWith("[")) JSONArray(trimmed).optJSONObject(0)
            ?: throw SupabaseException("Supabase no devolvió el registro esperado.")
        else JSONObject(trimmed)
    }
}
