/*
 * Renders the screen from AppViewModel's state on a full-size themed Surface. When home is on the
 * profile tab and the own profile is loaded, it shows the profile item in a lazy list plus an edit
 * dialog whose fields live in local Compose state. In the video viewer it overlays a bookmark
 * button for the current post. The two branches need different destinations, so they never show at
 * once.
 */
package com.solrovo.beta.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// The app's root: the screens this build holds, picked from the view model's state.
@Composable
fun SolroVoApp(viewModel: AppViewModel) {
    // Each new StateFlow value recomposes this function with the latest state.
    val state by viewModel.state.collectAsState()
    // The Surface gives the screens the theme's background and its light text colour.
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) { Box(Modifier.fillMaxSize()) {
        // Copied to a local so that the null check below smart-casts it for EditProfileItem.
        val profile = state.ownProfile
        if (state.destination == Destination.HOME && state.tab == HomeTab.PROFILE && profile != null) {
            // These are remembered inside the branch, so leaving the profile tab drops them: the
            // dialog closes and the fields start empty again.
            val displayNameState = remember { mutableStateOf("") }
            val bioState = remember { mutableStateOf("") }
            val showEditDialogState = remember { mutableStateOf(false) }
            val showSavedPostsState = remember { mutableStateOf(false) }
            LazyColumn(Modifier.fillMaxSize()) {
                item {
                    EditProfileItem(
                        profile = profile,
                        profileStats = state.ownProfileStats,
                        displayNameState = displayNameState,
                        bioState = bioState,
                        showEditDialogState = showEditDialogState,
                        working = state.working,
                        savedPosts = state.savedPosts,
                        ownPosts = state.ownPosts,
                        viewModel = viewModel,
                        showSavedPostsState = showSavedPostsState,
                    )
                }
            }
            if (showEditDialogState.value) {
                // Guardar starts saveProfile and closes at once without waiting for the result;
                // working only disables the button while a job is running.
                AlertDialog(
                    onDismissRequest = { showEditDialogState.value = false },
                    title = { Text("Editar perfil") },
                    text = {
                        Column {
                            OutlinedTextField(displayNameState.value, { displayNameState.value = it }, label = { Text("Nombre") })
                            OutlinedTextField(bioState.value, { bioState.value = it }, label = { Text("Descripción") })
                        }
                    },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                viewModel.saveProfile(displayNameState.value, bioState.value)
                                showEditDialogState.value = false
                            },
                            enabled = !state.working,
                        ) { Text("Guardar") }
                    },
                    dismissButton = { TextButton(onClick = { showEditDialogState.value = false }) { Text("Cancelar") } },
                )
            }
        }
        // getOrNull turns an index past the list end, such as 0 on an empty list, into null, which
        // hides the button instead of throwing.
        val post = state.videoPosts.getOrNull(state.videoIndex)
        if (state.destination == Destination.VIDEO_VIEWER && post != null) {
            IconButton(onClick = { viewModel.togglePostSave(post) }, modifier = Modifier.align(Alignment.CenterEnd)) {
                // SavedBookmarkIcon(post) returns a composable lambda, and the trailing () draws
                // it.
                SavedBookmarkIcon(post)()
            }
        }
    } }
}
