// The start: Robolectric stands in for the Android host. Through the tests' AppHarness it launches
// MainActivity against the Supabase stand-in on the address the build's setting names, lets the main looper
// run until the first load is done, and writes the screen to target/solrovo-start.png. Run it with the
// README's start command.
import com.solrovo.beta.AppHarness
import java.io.File
import org.junit.Test

class AppStart : AppHarness() {
    @Test
    fun start() {
        val png = activity.renderToPng(File("target/solrovo-start.png"), advanceMillis = 500)
        println("SolroVo started (${state.destination}); screen written to ${png.absolutePath}")
    }
}
