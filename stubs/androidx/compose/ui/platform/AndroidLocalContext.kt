// Stand-in for Compose for Android's LocalContext (Compose for Desktop has none): the Context of
// the activity that hosts the composition, provided by the setContent stand-in.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
