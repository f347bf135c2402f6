package com.alsafen.parental.data

/**
 * How a child's blocked-services schedule is written: omitted, cleared or set.
 */
enum class ChildBlockedScheduleWriteMode { Omit, Clear, Set }
