package com.bravotix.benben.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 时间均为毫秒时间戳(字符串或Long)
 */
object DateUtils {
    private val WEEKS = arrayOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")

    private fun cal(time: Long): Calendar = Calendar.getInstance().apply { timeInMillis = time }

    private fun millis(time: String?): Long = time?.trim()?.toLongOrNull() ?: 0L

    private fun format(pattern: String, time: Long) = SimpleDateFormat(pattern, Locale.CHINA).format(time)

    @JvmStatic
    fun isToday(time: String?): Boolean {
        val c = cal(millis(time))
        val now = Calendar.getInstance()
        return c.get(Calendar.YEAR) == now.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
    }

    @JvmStatic
    fun IsYesterday(time: Long): Boolean {
        val c = cal(time)
        val y = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
        return c.get(Calendar.YEAR) == y.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == y.get(Calendar.DAY_OF_YEAR)
    }

    /**
     * 与今天是否在同一周(周一为一周的第一天)
     */
    @JvmStatic
    fun isSameWeek(time: String?): Boolean {
        fun weekStart(c: Calendar): Long {
            c.firstDayOfWeek = Calendar.MONDAY
            c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
            c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
            return c.timeInMillis
        }
        return weekStart(cal(millis(time))) == weekStart(Calendar.getInstance())
    }

    @JvmStatic
    fun getWeek(time: Long?): String = WEEKS[cal(time ?: 0L).get(Calendar.DAY_OF_WEEK) - 1]

    @JvmStatic
    fun timeMinute(time: String?): String = format("HH:mm", millis(time))

    @JvmStatic
    fun timet(time: String?): String = format("yyyy-MM-dd HH:mm", millis(time))

    @JvmStatic
    fun getMonth(time: String?): String = format("MM月dd日", millis(time))

    /**
     * 视频时长(毫秒) -> mm:ss
     */
    @JvmStatic
    fun videoTime(duration: Int): String {
        val s = duration / 1000
        return String.format(Locale.CHINA, "%02d:%02d", s / 60, s % 60)
    }

    @JvmStatic
    fun getCurrentMonthLastDay(): Int = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH)

    /**
     * 生日 "1995-6-1" -> 周岁
     */
    @JvmStatic
    fun dataToAge(birth: String?): String {
        val parts = birth?.split("-")?.mapNotNull { it.trim().toIntOrNull() } ?: return ""
        if (parts.size < 3) return ""
        val now = Calendar.getInstance()
        var age = now.get(Calendar.YEAR) - parts[0]
        val month = now.get(Calendar.MONTH) + 1
        if (month < parts[1] || (month == parts[1] && now.get(Calendar.DAY_OF_MONTH) < parts[2])) age--
        return if (age < 0) "0" else age.toString()
    }
}
