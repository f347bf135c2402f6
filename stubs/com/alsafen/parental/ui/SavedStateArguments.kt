// Stand-in for Android's Bundle.getString on navigation arguments: desktop navigation hands the
// arguments over as a SavedState.
package com.alsafen.parental.ui

import androidx.savedstate.SavedState
import androidx.savedstate.read

fun SavedState.getString(key: String): String? = read { getStringOrNull(key) }
