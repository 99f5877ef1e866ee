/*
 * Draws a white bookmark icon for a feed post, filled when savedByMe is true and outlined
 * otherwise.
 */
package com.solrovo.beta.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.solrovo.beta.data.model.FeedPost

/**
 * Calling the instance as a function composes the icon, and the Spanish text becomes its
 * accessibility description.
 */
class SavedBookmarkIcon(private val post: FeedPost) { @Composable operator fun invoke() { Icon(if (post.savedByMe) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder, "Guardar video", tint = Color.White) } }
