/*
 * Enumerates the two image kinds, each paired with a fixed bucket name.
 */
package com.solrovo.beta.data.repository

enum class ImageKind(val bucket: String) { AVATAR("avatars"), BANNER("banners") }
