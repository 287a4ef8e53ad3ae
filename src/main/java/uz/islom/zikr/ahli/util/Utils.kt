/*
 * Turns timestamps and counts into short display text. Both formatDate overloads pin their
 * calendars to a fixed GMT+5 offset and use isSameDay to compare the target with today and
 * yesterday. They return a relative label with hour and minute, a day-and-month form in the
 * current year, or a form with the year for other years. The Long overload gets the month name
 * through a Russian locale on newer SDKs, while the String overload looks it up in the months
 * resource table. formatNumber shortens large counts to one decimal place with a suffix.
 */
package uz.islom.zikr.ahli.util

import android.os.Build
import android.text.format.DateFormat

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

import uz.islom.zikr.ahli.R
import uz.islom.zikr.ahli.app.ZikrAhliApp

object Utils {

    /**
     * Twelve string resource ids in calendar order, indexed by Calendar.MONTH, which runs from 0
     * for January to 11.
     */
    private val months = intArrayOf(R.string.january, R.string.february, R.string.march, R.string.april, R.string.may, R.string.june,
            R.string.july, R.string.august, R.string.september, R.string.october, R.string.november, R.string.december)

    /**
     * Formats a timestamp relative to the current day.
     *
     * @param timeInMillis the time in milliseconds
     * @return the formatted date
     */
    fun formatDate(timeInMillis: Long): String {
        val time = Calendar.getInstance()
        // With the zone set, the year, day-of-year and hour fields read from this calendar follow
        // GMT+5 whatever the device zone is.
        time.timeZone = TimeZone.getTimeZone("GMT+5")

        time.timeInMillis = timeInMillis
        val now = Calendar.getInstance()
        now.timeZone = TimeZone.getTimeZone("GMT+5")
        // The clone leaves now untouched. On the first day of a year, stepping back one day rolls
        // the year back too, and isSameDay compares both fields.
        val yesterday = now.clone() as Calendar
        yesterday.add(Calendar.DATE, -1)

        // Today and yesterday are whole calendar days, so the 1st follows the last day of the
        // previous month, and the same day of another month is neither.
        return if (isSameDay(yesterday, time)) {
            "Кеча | " + DateFormat.format("kk:mm", time)
        } else if (isSameDay(now, time)) {
            "Бугун | " + DateFormat.format("kk:mm", time)
        } else if (now.get(Calendar.YEAR) == time.get(Calendar.YEAR)) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
                // The %tB conversion with the Russian locale gives the full month name, which is
                // placed after the two-digit day. The kk pattern prints hours from 1 to 24.
                DateFormat.format(String.format("dd - %s | kk:mm", String.format(Locale("ru"), "%tB", time)), time).toString()
            else
                DateFormat.format("yyyy.MM.dd | kk:mm", time).toString()
        } else {
            DateFormat.format("yyyy.MM.dd | kk:mm", time).toString()
        }
    }

    fun formatDate(dateString: String): String {
        val time = Calendar.getInstance()
        time.timeZone = TimeZone.getTimeZone("GMT+5")

        // No zone is set on the parser, so the text is read in the device's default zone and then
        // shown through the GMT+5 calendar.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

        try {
            val newDate = format.parse(dateString)
            println(newDate)
            // If parsing fails, the calendar keeps the current time, so the text reads as today.
            time.setTime(newDate)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        val now = Calendar.getInstance()
        now.timeZone = TimeZone.getTimeZone("GMT+5")
        val yesterday = now.clone() as Calendar
        yesterday.add(Calendar.DATE, -1)

        if (isSameDay(now, time)) {
            return "Бугун, " + DateFormat.format("kk:mm", time)
        } else if (isSameDay(yesterday, time)) {
            return "Кеча, " + DateFormat.format("kk:mm", time)
        } else if (now.get(Calendar.YEAR) == time.get(Calendar.YEAR)) {
            // The month name comes from the months table, indexed by the parsed calendar's month.
            return DateFormat.format(String.format("dd %s, kk:mm", ZikrAhliApp.context.getString(months[time.get(Calendar.MONTH)])), time).toString()
        } else {
            return DateFormat.format(String.format("yyyy й dd %s, kk:mm", ZikrAhliApp.context.getString(months[time.get(Calendar.MONTH)])), time).toString()
        }
    }

    /**
     * Compares year and day-of-year, each read in the calendar's own zone.
     */
    private fun isSameDay(day: Calendar, time: Calendar) =
        day.get(Calendar.YEAR) == time.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == time.get(Calendar.DAY_OF_YEAR)

    fun formatNumber(count: Long): String {
        val formatCount = DecimalFormat("#.#")
        formatCount.roundingMode = RoundingMode.HALF_UP
        // With HALF_UP and one optional decimal: 1,250,000 gives 1.25, shown as 1.3 with the
        // million suffix. 1,000 gives 1, because the pattern drops a zero decimal. 999 is printed
        // as it is. The decimal separator follows the default locale.
        return if (count > 999999) {
            formatCount.format(count / 1000000.0) + " млн."
        } else if (count > 999) {
            formatCount.format(count / 1000.0) + " минг"
        } else {
            count.toString()
        }
    }

}
