package com.solrovo.beta.data.model

/**
 * Tokens as Supabase Auth returns them; email may be absent.
 */
data class AuthSession(
    val accessToken: String,
    val refreshToken: String,
    val userId: String,
    val email: String?,
)
