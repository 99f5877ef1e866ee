/*
 * Draws the top of a profile: a 140dp banner with an avatar circle hung half over its lower edge,
 * then the name block below. The avatar's offset moves only where it is drawn, not the space it
 * takes, so the name column pads itself down to clear the overhang.
 */
package com.solrovo.beta.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solrovo.beta.data.model.Profile

// Banner area, avatar circle with the initials, display name and @username.
@Composable
internal fun ProfileHero(profile: Profile) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(140.dp)
                .background(MaterialTheme.colorScheme.surfaceVariant),
        ) {
            // An 84dp circle is pinned to the banner's bottom-left corner and pushed down 42dp, so
            // exactly half of it sits below the banner.
            Box(
                modifier = Modifier
                    .padding(start = 18.dp)
                    .size(84.dp)
                    .align(Alignment.BottomStart)
                    .offset(y = 42.dp)
                    .background(MaterialTheme.colorScheme.primary, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(profile.initials, color = MaterialTheme.colorScheme.onPrimary, fontSize = 32.sp, fontWeight = FontWeight.Bold)
            }
        }
        // The 48dp top padding is the 42dp overhang plus a 6dp gap; if the avatar size or offset
        // changes, this value must follow.
        Column(modifier = Modifier.padding(start = 18.dp, end = 18.dp, top = 48.dp)) {
            Text(profile.displayName, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text("@${profile.username}", color = MaterialTheme.colorScheme.outline)
        }
    }
}
