package com.alsafen.parental.ui

internal class EndHourInput(private val day: DayScheduleEdit, private val scheduleDays: androidx.compose.runtime.MutableState<List<DayScheduleEdit>>, private val idx: Int) : (String) -> Unit {
    override fun invoke(v: String) {
            // Non-numeric input falls back to the day's current end hour
            val endH = v.toIntOrNull()?.coerceIn(0, 23) ?: day.endH
            // Out-of-range numbers are clamped, so "30" stores 23; only the entry at idx is
            // replaced.
            scheduleDays.value = scheduleDays.value.mapIndexed { i, edit -> if (i == idx) edit.copy(endH = endH) else edit }
        }
}
