/*
 * Chinese lunar dates through the platform's ChineseCalendar: the label under a calendar day and
 * the next solar date of a solar or lunar anniversary.
 */
package com.syvira.tdl.data

import android.icu.util.ChineseCalendar
import android.icu.util.GregorianCalendar
import java.time.LocalDate
import java.time.temporal.ChronoUnit

object LunarCalendar {
    /** ChineseCalendar's extended year less this offset is the solar year in which that lunar year starts. */
    private const val YEAR_OFFSET = 2637
    private val MONTHS = listOf("正月", "二月", "三月", "四月", "五月", "六月", "七月", "八月", "九月", "十月", "冬月", "腊月")
    private val TENS = listOf("初", "十", "廿", "三")
    private val DIGITS = listOf("十", "一", "二", "三", "四", "五", "六", "七", "八", "九")

    data class Occurrence(val date: LocalDate, val daysLeft: Int, val elapsedYears: Int?)

    private fun lunarOf(date: LocalDate) = ChineseCalendar().apply {
        timeInMillis = GregorianCalendar(date.year, date.monthValue - 1, date.dayOfMonth).timeInMillis
    }

    /** The lunar day, such as 初五 or 廿三; on a lunar month's first day, the month's name. */
    fun dayLabel(date: LocalDate): String {
        val lunar = lunarOf(date)
        val day = lunar.get(ChineseCalendar.DAY_OF_MONTH)
        if (day == 1) {
            val leap = if (lunar.get(ChineseCalendar.IS_LEAP_MONTH) == 1) "闰" else ""
            return leap + MONTHS[lunar.get(ChineseCalendar.MONTH)]
        }
        return when (day) {
            10 -> "初十"
            20 -> "二十"
            30 -> "三十"
            else -> TENS[day / 10] + DIGITS[day % 10]
        }
    }

    /**
     * The first date on or after today, and not before startDate, that falls on the given solar or
     * lunar month and day; elapsedYears counts from year when one is given.
     */
    fun nextOccurrence(year: Int?, month: Int, day: Int, isLunar: Boolean, startDate: LocalDate?, today: LocalDate): Occurrence? {
        val from = if (startDate != null && startDate.isAfter(today)) startDate else today
        for (candidateYear in from.year - 1..from.year + 8) {
            val date = (if (isLunar) solarOfLunar(candidateYear, month, day) else solarOf(candidateYear, month, day)) ?: continue
            if (date.isBefore(from)) continue
            return Occurrence(date, ChronoUnit.DAYS.between(today, date).toInt(), year?.let { candidateYear - it })
        }
        return null
    }

    private fun solarOf(year: Int, month: Int, day: Int): LocalDate? = runCatching { LocalDate.of(year, month, day) }.getOrNull()

    /** The solar date of a lunar month and day in the lunar year that starts in the given year; null when that month is shorter. */
    private fun solarOfLunar(year: Int, month: Int, day: Int): LocalDate? {
        val lunar = ChineseCalendar().apply {
            clear()
            set(ChineseCalendar.EXTENDED_YEAR, year + YEAR_OFFSET)
            set(ChineseCalendar.MONTH, month - 1)
            set(ChineseCalendar.IS_LEAP_MONTH, 0)
            set(ChineseCalendar.DAY_OF_MONTH, day)
        }
        val solar = GregorianCalendar().apply { timeInMillis = lunar.timeInMillis }
        if (lunar.get(ChineseCalendar.DAY_OF_MONTH) != day) return null
        return LocalDate.of(solar.get(GregorianCalendar.YEAR), solar.get(GregorianCalendar.MONTH) + 1, solar.get(GregorianCalendar.DAY_OF_MONTH))
    }
}
