/*
 * Shows four profile counters in one padded row, each a bold number over a muted label.
 */
package com.solrovo.beta.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.solrovo.beta.data.model.ProfileStats

// Followers, following, likes and posts, side by side.
@Composable
internal fun ProfileStatsStrip(stats: ProfileStats) {
    // SpaceBetween puts the first and last columns at the 18dp padding edges and spreads the gaps
    // between the others evenly.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // The list order is the on-screen order, left to right.
        listOf(
            "Seguidores" to stats.followers,
            "Siguiendo" to stats.following,
            "Me gusta" to stats.likes,
            "Posts" to stats.posts,
        ).forEach { (label, count) ->
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Counts are printed raw, so 1200 shows as 1200, with no grouping or abbreviation.
                Text(count.toString(), fontWeight = FontWeight.Bold)
                Text(label, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}
