// Stand-in for androidx.activity (Google's AndroidX artifacts are not served here): the activity
// base class that MainActivity extends, and the edge-to-edge call it makes.
package androidx.activity

import android.app.Activity
import androidx.compose.runtime.Composable

open class ComponentActivity : Activity() {
    /** The content that setContent was given, kept so that a Compose host can show it. */
    var content: (@Composable () -> Unit)? = null
}

// Nothing to do: there are no system bars on this host.
fun ComponentActivity.enableEdgeToEdge() {}
