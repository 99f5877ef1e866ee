/*
 * Builds the data layer by hand at startup. One Supabase config feeds the HTTP client, the
 * realtime client and the repository's base URL, and SessionStore supplies the saved session. The
 * repository goes into AppViewModel, whose state drives the Compose tree, and the back key is
 * handed to the same view model.
 */
package com.solrovo.beta

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import com.solrovo.beta.data.SessionStore
import com.solrovo.beta.data.repository.SupabaseSolroVoRepository
import com.solrovo.beta.data.supabase.SupabaseConfig
import com.solrovo.beta.data.supabase.SupabaseHttpClient
import com.solrovo.beta.data.supabase.SupabaseRealtimeClient
import com.solrovo.beta.ui.AppViewModel
import com.solrovo.beta.ui.SolroVoApp
import com.solrovo.beta.ui.theme.SolroVoTheme

class MainActivity : ComponentActivity() {
    lateinit var viewModel: AppViewModel
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val config = SupabaseConfig.fromBuildConfig()
        val repository = SupabaseSolroVoRepository(
            SupabaseHttpClient(config),
            SupabaseRealtimeClient(config),
            SessionStore(this),
            config.apiBase,
        )
        // The factory runs only when this activity's ViewModelStore holds no AppViewModel yet;
        // otherwise the stored instance is returned.
        viewModel = ViewModelProvider.create(this, AppViewModel.factory(repository))[AppViewModel::class]
        setContent { SolroVoTheme { SolroVoApp(viewModel) } }
    }

    @Deprecated("Android's back key")
    override fun onBackPressed() = viewModel.back()
}
