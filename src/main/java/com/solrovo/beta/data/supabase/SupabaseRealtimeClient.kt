/*
 * Streams chat messages newly inserted into one conversation from Supabase Realtime over an OkHttp
 * WebSocket. observeMessages builds an authenticated socket request and, once the socket opens,
 * sends a Phoenix channel join subscribing to INSERT changes on public.messages for that
 * conversation. Each postgres_changes frame whose record converts is emitted into a callbackFlow,
 * while a sibling coroutine sends heartbeats. A join error or socket failure closes the flow with
 * a SupabaseException, and cancelling collection closes the socket.
 */
package com.solrovo.beta.data.supabase

import com.solrovo.beta.data.model.AuthSession
import com.solrovo.beta.data.model.ChatMessage
import com.solrovo.beta.data.model.toMessage
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

class SupabaseRealtimeClient(
    private val config: SupabaseConfig,
) {
    /**
     * One client is shared by every flow this instance creates.
     */
    private val client = OkHttpClient.Builder().build()

    /**
     * Each collection opens its own socket, and the session's access token goes both in the
     * Authorization header and in the join payload.
     */
    fun observeMessages(session: AuthSession, conversationId: String): Flow<ChatMessage> = callbackFlow {
        // Without configuration the flow fails at once and no socket is opened.
        if (!config.configured) {
            close(SupabaseException("Falta configurar Supabase antes de abrir Realtime."))
            return@callbackFlow
        }

        val url = config.realtimeUrl.replaceFirst("ws", "http").toHttpUrl().newBuilder()
            .addQueryParameter("apikey", config.publishableKey)
            .addQueryParameter("vsn", "2.0.0")
            .build()

        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer ${session.accessToken}")
            .header("apikey", config.publishableKey)
            .build()

        val socket = client.newWebSocket(
            request,
            object : WebSocketListener() {
                // The join is sent only after the handshake succeeds, and the filter restricts
                // inserts to rows whose conversation_id equals the given id.
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    val change = JSONObject()
                        .put("event", "INSERT")
                        .put("schema", "public")
                        .put("table", "messages")
                        .put("filter", "conversation_id=eq.$conversationId")

                    val payload = JSONObject()
                        .put(
                            "config",
                            JSONObject()
                                .put("broadcast", JSONObject().put("self", false).put("ack", false))
                                .put("presence", JSONObject().put("key", "").put("enabled", false))
                                .put("postgres_changes", JSONArray().put(change))
                                .put("private", false),
                        )
                        .put("access_token", session.accessToken)

                    // Protocol 2.0.0 frames are the array [join ref, ref, topic, event, payload], which
                    // is why replies are read at indexes 3 and 4. The join uses ref "1", so heartbeat
                    // refs start at 2.
                    val join = JSONArray()
                        .put("1")
                        .put("1")
                        .put("realtime:public:messages")
                        .put("phx_join")
                        .put(payload)

                    webSocket.send(join.toString())
                }

                // Malformed frames throw inside runCatching and are dropped, as are frames without
                // an object at index 4.
                override fun onMessage(webSocket: WebSocket, text: String) {
                    runCatching {
                        val message = JSONArray(text)
                        val event = message.optString(3)
                        val payload = message.optJSONObject(4) ?: return@runCatching null

                        // An error reply ends the flow with the server's reason; if the response
                        // object exists but lacks a reason, optString yields an empty message.
                        if (event == "phx_reply" && payload.optString("status") == "error") {
                            val response = payload.optJSONObject("response")
                            val reason = response?.optString("reason") ?: "No se pudo suscribir a Realtime."
                            close(SupabaseException(reason))
                            return@runCatching null
                        }

                        if (event != "postgres_changes") {
                            return@runCatching null
                        }

                        // The record object is converted to a ChatMessage; trySend does not block
                        // the socket thread and its result is ignored.
                        payload.optJSONObject("data")
                            ?.optJSONObject("record")
                            ?.toMessage()
                    }.getOrNull()?.let(::trySend)
                }

                // Any transport failure ends the flow, carrying the throwable's message or a
                // fallback.
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    close(SupabaseException("Realtime se desconectó: ${t.message ?: "sin detalle"}"))
                }
            },
        )

        // Phoenix heartbeat every 20 s keeps the channel open; each ping uses the next ref.
        var heartbeatRef = 2
        // Runs in the producer scope, so the first ping goes out 20 s after subscribing, with refs
        // 2, 3, 4 and so on.
        val heartbeat = launch {
            while (isActive) {
                delay(20_000)
                val ping = JSONArray()
                    .put(JSONObject.NULL)
                    .put((heartbeatRef++).toString())
                    .put("phoenix")
                    .put("heartbeat")
                    .put(JSONObject())
                socket.send(ping.toString())
            }
        }

        // Keeps the producer alive until the collector cancels or close is called, then stops
        // heartbeats and closes with normal code 1000.
        awaitClose {
            heartbeat.cancel()
            socket.close(1000, "Pantalla cerrada")
        }
    }
}
