/*
 * Renders the signed-in user's profile as one lazy-list item, using four MutableState holders
 * owned by the caller: the display-name and bio drafts, the edit-dialog flag and the posts/saved
 * toggle. Clicking edit copies the current profile values into the drafts and then raises the
 * dialog flag. The toggle flag decides which post list feeds the grid and which of the two tab
 * buttons is drawn filled. Post taps and menu taps go to AppViewModel, and `working` disables the
 * edit button and is passed on to the grid.
 */
package com.solrovo.beta.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.solrovo.beta.data.model.FeedPost
import com.solrovo.beta.data.model.Profile
import com.solrovo.beta.data.model.ProfileStats

// Header item of the own-profile list: hero, stats, bio, edit button, post/saved toggle and post grid.
@Composable
internal fun LazyItemScope.EditProfileItem(
    profile: Profile,
    profileStats: ProfileStats,
    displayNameState: MutableState<String>,
    bioState: MutableState<String>,
    showEditDialogState: MutableState<Boolean>,
    working: Boolean,
    savedPosts: List<FeedPost>,
    ownPosts: List<FeedPost>,
    viewModel: AppViewModel,
    showSavedPostsState: MutableState<Boolean>,
) {
    // These delegated vars read and write through the caller's states, so an assignment here
    // recomposes this item and anything else that reads the same state, such as the edit dialog.
    var displayName by displayNameState
    var bio by bioState
    var showEditDialog by showEditDialogState
    var showSavedPosts by showSavedPostsState

    ProfileHero(profile)
    ProfileStatsStrip(profileStats)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A bio that is empty or only whitespace shows a fixed placeholder sentence in the outline
        // color instead of a blank line.
        Text(
            text = profile.bio.ifBlank { "Aún no has agregado una descripción." },
            color = if (profile.bio.isBlank()) MaterialTheme.colorScheme.outline else MaterialTheme.colorScheme.onSurface,
        )
        // The drafts are reset from the saved profile before the dialog flag is set, so unsaved
        // edits from an earlier opening do not come back; the button is disabled while `working`
        // is true.
        OutlinedButton(
            onClick = {
                displayName = profile.displayName
                bio = profile.bio
                showEditDialog = true
            },
            enabled = !working,
            modifier = Modifier
                .fillMaxWidth()
                .height(47.dp),
        ) {
            Text(
                text = "Editar perfil",
                color = MaterialTheme.colorScheme.error,
                fontWeight = FontWeight.Bold,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The selected tab is drawn as a filled tonal button and the other as an outlined one;
            // both branches of each pair set the same flag value, so only the look depends on the
            // current selection.
            if (!showSavedPosts) {
                FilledTonalButton(
                    onClick = { showSavedPosts = false },
                    modifier = Modifier.weight(1f),
                ) {
                    Text("Mis posts", fontWeight = FontWeight.Bold)
                }
            } else {
                OutlinedButton(
                    onClick = { showSavedPosts = false },
                    modifier = Modifier.weight(1f),
                ) {
                    Text("Mis posts", fontWeight = FontWeight.Bold)
                }
            }
            if (showSavedPosts) {
                FilledTonalButton(
                    onClick = { showSavedPosts = true },
                    modifier = Modifier.weight(1f),
                ) {
                    Text("Guardados", fontWeight = FontWeight.Bold)
                }
            } else {
                OutlinedButton(
                    onClick = { showSavedPosts = true },
                    modifier = Modifier.weight(1f),
                ) {
                    Text("Guardados", fontWeight = FontWeight.Bold)
                }
            }
        }
        // With showSavedPosts true, the grid shows savedPosts and gets null as currentUserId; with
        // it false, it shows ownPosts and gets the profile id.
        val displayedPosts = if (showSavedPosts) savedPosts else ownPosts
        // onPostClick picks the list again at tap time, so openVideo receives whichever list is
        // showing then; the menu lambda is remembered per viewModel, so the grid gets the same
        // instance across recompositions.
        ProfilePostGrid(
            posts = displayedPosts,
            currentUserId = if (showSavedPosts) null else profile.id,
            working = working,
            onPostClick = { post -> viewModel.openVideo(post, if (showSavedPosts) savedPosts else ownPosts) },
            onMenuClick = remember(viewModel) { { post -> viewModel.publicProfilePostMenu(post) } },
        )
        // Adds 10dp of space at the bottom of the column, below the grid.
        Spacer(Modifier.height(10.dp))
    }
}
