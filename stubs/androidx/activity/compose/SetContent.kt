// Stand-in for androidx.activity.compose.setContent (not served here): Compose for Desktop hosts
// the activity's composition, with LocalContext set to the activity. Started for use
// (-Dparental.window=true) it shows in a phone-sized window; otherwise the content is kept on the
// activity for a Compose test host.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.platform.LocalContext
import java.awt.Dimension
import javax.swing.SwingUtilities
import javax.swing.WindowConstants

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val activity = this
    this.content = { CompositionLocalProvider(LocalContext provides activity, content = content) }
    if (System.getProperty("parental.window") != "true") return
    SwingUtilities.invokeLater {
        ComposeWindow().apply {
            title = activity.title?.toString().orEmpty()
            defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
            size = Dimension(420, 860)
            setContent { activity.content?.invoke() }
            isVisible = true
        }
    }
}
