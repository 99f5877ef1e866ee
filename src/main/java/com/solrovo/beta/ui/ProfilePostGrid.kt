/*
 * Lays out a profile's posts as a fixed grid of three-wide rows built with plain Column and Row,
 * so every cell is composed at once, which lets it sit inside another list's item. Each cell shows
 * the post text or, failing that, its media type, and reports taps through the two callbacks; only
 * the viewer's own posts get the menu button.
 */
package com.solrovo.beta.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.solrovo.beta.data.model.FeedPost

// Rows of three cells inside the list item (not a nested lazy grid). A cell opens its post; posts by
// currentUserId get a menu button, disabled while working.
@Composable
internal fun ProfilePostGrid(
    posts: List<FeedPost>,
    currentUserId: String?,
    working: Boolean,
    onPostClick: (FeedPost) -> Unit,
    onMenuClick: (FeedPost) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // chunked(3) splits, for example, seven posts into rows of 3, 3 and 1; an empty list draws
        // nothing.
        posts.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Each cell takes an equal weight and a 0.75 width-to-height ratio, so a
                // 120dp-wide cell is 160dp tall.
                row.forEach { post ->
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(0.75f)
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .clickable { onPostClick(post) },
                    ) {
                        // Blank text falls back to the media type, and a post with neither shows
                        // an empty cell.
                        Text(
                            text = post.content.ifBlank { post.mediaType.orEmpty() },
                            maxLines = 4,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(6.dp),
                        )
                        // Ownership is an id match against currentUserId; while working, the
                        // button stays visible but disabled.
                        if (post.author.id == currentUserId) {
                            IconButton(
                                onClick = { onMenuClick(post) },
                                enabled = !working,
                                modifier = Modifier.align(Alignment.TopEnd),
                            ) {
                                Icon(Icons.Filled.MoreVert, "Opciones de la publicación")
                            }
                        }
                    }
                }
                // Empty cells keep the last row's cells at a third of the width.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
