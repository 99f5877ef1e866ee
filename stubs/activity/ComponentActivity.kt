// Stand-in for androidx.activity.ComponentActivity, whose AAR isn't served here: an Activity that owns a
// ViewModelStore and hosts its Compose content headlessly in a phone-sized desktop ImageComposeScene,
// which can write the current screen to a PNG.
package androidx.activity

import android.app.Activity
import androidx.compose.ui.ImageComposeScene
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import org.jetbrains.skia.EncodedImageFormat
import java.io.File

open class ComponentActivity : Activity(), ViewModelStoreOwner {
    override val viewModelStore = ViewModelStore()
    var scene: ImageComposeScene? = null
    private var frameTimeNanos = 0L

    /** Renders a frame every 16 ms of virtual time for [advanceMillis], so animations settle, then writes the PNG. */
    fun renderToPng(file: File, advanceMillis: Long = 16): File {
        val scene = checkNotNull(scene) { "No content set" }
        val end = frameTimeNanos + advanceMillis * 1_000_000L
        var image = scene.render(frameTimeNanos)
        while (frameTimeNanos < end) {
            frameTimeNanos += 16_000_000L
            image = scene.render(frameTimeNanos)
        }
        file.parentFile?.mkdirs()
        file.writeBytes(checkNotNull(image.encodeToData(EncodedImageFormat.PNG)).bytes)
        return file
    }

    override fun onDestroy() {
        scene?.close()
        scene = null
        // The store is cleared on every destroy, unlike androidx, which keeps it across
        // configuration changes.
        viewModelStore.clear()
        super.onDestroy()
    }
}
