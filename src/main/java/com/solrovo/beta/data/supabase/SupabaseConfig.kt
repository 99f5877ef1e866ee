package com.solrovo.beta.data.supabase

data class SupabaseConfig(val url: String, val publishableKey: String) {
    val configured = url.startsWith("https://") && publishableKey.isNotBlank()
    val apiBase = url.trimEnd('/')
    val realtimeUrl = "${apiBase.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://")}/realtime/v1/websocket"

    companion object {
        fun fromBuildConfig() = SupabaseConfig(
            url = "https://supabase-project.example",
            publishableKey = "YOUR_SUPABASE_PUBLISHABLE_KEY"
        )
    }
}
