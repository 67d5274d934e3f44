// Stand-in for Compose for Android's LocalView, which Compose for desktop does not have: the host
// provides the Android View that the composition lives in, as Android's ComposeView does.
package androidx.compose.ui.platform

import android.view.View
import androidx.compose.runtime.staticCompositionLocalOf

val LocalView = staticCompositionLocalOf<View> { error("CompositionLocal LocalView not present") }
