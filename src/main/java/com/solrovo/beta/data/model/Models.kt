/*
 * Extension functions that turn org.json objects into Profile and ChatMessage values. Optional
 * fields go through stringOrNull, so JSON null, missing keys and blank strings all become Kotlin
 * null.
 */
package com.solrovo.beta.data.model

import java.time.Instant
import org.json.JSONObject

/**
 * isNull is true for both a missing key and JSON null. A present but blank or whitespace-only
 * value also maps to null, and a non-string value comes back as its text.
 */
fun JSONObject.stringOrNull(name: String): String? =
    if (isNull(name)) null else optString(name).ifBlank { null }

/**
 * getString throws JSONException when id or username is missing. display_name falls back to
 * username, so {"username":"u1","display_name":" "} gives displayName "u1"; a missing bio becomes
 * an empty string.
 */
fun JSONObject.toProfile() = Profile(
    id = getString("id"),
    username = getString("username"),
    displayName = stringOrNull("display_name") ?: getString("username"),
    bio = stringOrNull("bio").orEmpty(),
    avatarUrl = stringOrNull("avatar_url"),
    bannerUrl = stringOrNull("banner_url"),
    usernameChangedAt = stringOrNull("username_changed_at"),
    premiumUntil = stringOrNull("premium_until"),
    ugcTermsAcceptedAt = stringOrNull("ugc_terms_accepted_at"),
    ugcTermsVersion = stringOrNull("ugc_terms_version"),
)

/**
 * A missing created_at becomes the Unix epoch as ISO-8601 text, and a missing message_type
 * defaults to "text". A missing body becomes an empty string.
 */
fun JSONObject.toMessage() = ChatMessage(
    id = getString("id"),
    conversationId = getString("conversation_id"),
    senderId = getString("sender_id"),
    body = stringOrNull("body").orEmpty(),
    createdAt = stringOrNull("created_at") ?: Instant.EPOCH.toString(),
    type = stringOrNull("message_type") ?: "text",
    mediaPath = stringOrNull("media_path"),
    sharedPostId = stringOrNull("shared_post_id"),
)
