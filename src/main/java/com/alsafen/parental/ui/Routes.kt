package com.alsafen.parental.ui

/** Routes that take arguments; they match the patterns declared in ParentalAppNav. */
object Routes {
    fun childBlocking(childId: String) = "parent/child/$childId/blocking"
}
