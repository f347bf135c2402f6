package com.alsafen.parental.ui

/** One day of the pause schedule as the screen edits it: enabled, and its start and end clock times. */
data class DayScheduleEdit(val enabled: Boolean, val startH: Int, val startM: Int, val endH: Int, val endM: Int)
