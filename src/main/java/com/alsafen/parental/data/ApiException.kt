/*
 * Exception carrying a numeric code together with its message text.
 */
package com.alsafen.parental.data

class ApiException(val code: Int, message: String) : Exception(message)
