/*
 * Holds the Supabase project URL and publishable key and derives the REST base URL and the
 * realtime websocket address from them.
 */
package com.solrovo.beta.data.supabase

import com.solrovo.beta.BuildConfig

data class SupabaseConfig(val url: String, val publishableKey: String) {
    /**
     * True only for an https URL together with a non-blank key.
     */
    val configured = url.startsWith("https://") && publishableKey.isNotBlank()
    val apiBase = url.trimEnd('/')
    val realtimeUrl = "${apiBase.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://")}/realtime/v1/websocket"

    companion object {
        fun fromBuildConfig() = SupabaseConfig(
            url = BuildConfig.SUPABASE_URL,
            publishableKey = BuildConfig.SUPABASE_PUBLISHABLE_KEY
        )
    }
}
