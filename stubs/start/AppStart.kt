// The start: Robolectric stands in for the Android host. It launches MainActivity against the Supabase
// stand-in on the address the build's setting names, lets the main looper run until the first load is
// done, and writes the screen to target/solrovo-start.png. Run it with the README's start command.
import com.solrovo.beta.BuildConfig
import com.solrovo.beta.MainActivity
import java.io.File
import java.net.URI
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import stubs.supabase.SupabaseStandIn

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        SupabaseStandIn(BuildConfig.SUPABASE_PUBLISHABLE_KEY).use { backend ->
            backend.start(URI(BuildConfig.SUPABASE_URL).port)
            Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
                val activity = controller.get()
                val deadline = System.currentTimeMillis() + 10_000
                while (activity.viewModel.state.value.loading && System.currentTimeMillis() < deadline) {
                    ShadowLooper.idleMainLooper()
                    Thread.sleep(20)
                }
                val png = activity.renderToPng(File("target/solrovo-start.png"), advanceMillis = 500)
                println("SolroVo started (${activity.viewModel.state.value.destination}); screen written to ${png.absolutePath}")
            }
        }
    }
}
