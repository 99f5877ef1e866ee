// Stand-in for androidx.activity.compose.setContent (its AAR isn't served here): composes into the
// activity's headless ImageComposeScene, 1080 x 2340 px at 420 dpi, as a phone.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    scene?.close()
    // The size is fixed here, whereas androidx sizes the content to the window.
    scene = ImageComposeScene(width = 1080, height = 2340, density = Density(2.625f), content = content)
}
