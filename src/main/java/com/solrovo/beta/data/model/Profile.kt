/*
 * Holds profile fields and computes an initial and a premium flag on each read.
 */
package com.solrovo.beta.data.model

import java.time.Instant

data class Profile(
    val id: String,
    val username: String,
    val displayName: String,
    val bio: String = "",
    val avatarUrl: String? = null,
    val bannerUrl: String? = null,
    val usernameChangedAt: String? = null,
    val premiumUntil: String? = null,
    val ugcTermsAcceptedAt: String? = null,
    val ugcTermsVersion: String? = null,
) {
    /**
     * Uses username's first character when displayName is blank; if both are empty the result is
     * empty.
     */
    val initials: String
        get() = displayName.trim().take(1).ifBlank { username.take(1) }.uppercase()

    val isPremium: Boolean get() = premiumUntil?.let {
        // A null or unparseable premiumUntil yields false.
        runCatching { Instant.parse(it).isAfter(Instant.now()) }.getOrDefault(false)
    } ?: false
}
