package com.alsafen.parental.ui

internal class EndMinuteInput(private val day: DayScheduleEdit, private val scheduleDays: androidx.compose.runtime.MutableState<List<DayScheduleEdit>>, private val idx: Int) : (String) -> Unit {
    override fun invoke(v: String) {
            // Non-numeric input falls back to the day's current end minute
            val endM = v.toIntOrNull()?.coerceIn(0, 59) ?: day.endM
            // Out-of-range numbers are clamped, so "75" stores 59; an idx outside the list leaves
            // every entry unchanged.
            scheduleDays.value = scheduleDays.value.mapIndexed { i, edit -> if (i == idx) edit.copy(endM = endM) else edit }
        }
}
