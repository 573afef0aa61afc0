/*
 * Pairs a day label with a whole number of minutes.
 */
package pl.weltetec.companion.data

data class DayMinutes(val day: String, val minutes: Int)
