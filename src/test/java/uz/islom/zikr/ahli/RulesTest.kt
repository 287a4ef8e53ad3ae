package uz.islom.zikr.ahli

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import java.util.Calendar
import java.util.TimeZone

import org.json.JSONObject

import uz.islom.hilol.crypto.HCMain
import uz.islom.zikr.ahli.backend.ApiService
import uz.islom.zikr.ahli.util.Utils

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    /**
     * Saved once per instance so that the zone set inside a test is undone after it and other
     * tests keep the device zone.
     */
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    @Test
    fun signedStringCarriesTheUidAndItsSignature() {
        // Element 0 is the signature and element 1 the request JSON with "uid" added.
        val signed = ApiService.getSignedString("{\"patta\":\"abc\"}")
        val json = JSONObject(signed[1])
        assertEquals("abc", json.getString("patta"))
        assertEquals(HCMain.uid(), json.getString("uid"))
        // The signature covers the exact text of element 1, so signing that text again must give
        // the same value.
        assertEquals(HCMain.sign(signed[1]), signed[0])
        // Text that is not JSON gives two empty strings rather than throwing.
        assertArrayEquals(arrayOf("", ""), ApiService.getSignedString("not json"))
    }

    @Test
    fun formatNumberShortensThousandsAndMillions() {
        assertEquals("999", Utils.formatNumber(999))
        assertEquals("1 минг", Utils.formatNumber(1000))
        // One decimal: 1250 gives 1.3 and 999_900 gives 999.9 минг rather than moving up to млн.
        assertEquals("1.3 минг", Utils.formatNumber(1250))
        assertEquals("12.5 минг", Utils.formatNumber(12_500))
        assertEquals("999.9 минг", Utils.formatNumber(999_900))
        assertEquals("1 млн.", Utils.formatNumber(1_000_000))
        assertEquals("2.5 млн.", Utils.formatNumber(2_500_000))
    }

    @Test
    fun formatDateNamesTodayOrTheDayAndMonth() {
        // The server's text is read in the device zone and shown in GMT+5.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+5"))
        val now = Calendar.getInstance()
        val today = now.get(Calendar.DATE)
        // A day of this month that is neither today nor yesterday.
        val day = (1..28).first { it != today && it != today - 1 }
        val month = "%d-%02d-%02d".format(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, day)
        val monthNames = listOf("январ", "феврал", "март", "апрел", "май", "июн", "июл", "август", "сентябр",
            "октябр", "ноябр", "декабр")
        val monthName = monthNames[now.get(Calendar.MONTH)]

        assertEquals("Бугун, 09:05", Utils.formatDate("%d-%02d-%02d 09:05:00".format(
            now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, today)))
        assertEquals("%02d %s, 21:30".format(day, monthName), Utils.formatDate("$month 21:30:00"))
        // Yesterday and the same day of an earlier month, also across a month's or a year's start.
        val yesterday = (now.clone() as Calendar).apply { add(Calendar.DATE, -1) }
        assertEquals("Кеча, 21:30", Utils.formatDate("%tF 21:30:00".format(yesterday)))
        // Calendar moves a 31st back to a shorter month's last day, so on a 31st one month back
        // may land on the 30th and be skipped until a month with a 31st is found.
        val earlier = (1..12).map { back -> (now.clone() as Calendar).apply { add(Calendar.MONTH, -back) } }
            .first { it.get(Calendar.DATE) == today }
        // The year is shown only when the earlier date falls in another year.
        val year = if (earlier.get(Calendar.YEAR) == now.get(Calendar.YEAR)) "" else "${earlier.get(Calendar.YEAR)} й "
        assertEquals("$year%02d %s, 10:00".format(today, monthNames[earlier.get(Calendar.MONTH)]),
            Utils.formatDate("%tF 10:00:00".format(earlier)))
        // 2020 is never the current year here, so the text always carries the year.
        assertEquals("2020 й %02d март, 08:00".format(day), Utils.formatDate("2020-03-%02d 08:00:00".format(day)))
        // The timestamp form names yesterday, and a day of an earlier month by its date.
        assertTrue(Utils.formatDate(yesterday.timeInMillis).startsWith("Кеча | "))
        val dayBefore = (earlier.clone() as Calendar).apply { add(Calendar.DATE, -1) }
        for (other in listOf(earlier, dayBefore)) {
            // Starts with a digit, so neither "Кеча" nor "Бугун" is used for these days.
            assertTrue(Utils.formatDate(other.timeInMillis).matches(Regex("\\d.* \\| \\d\\d:\\d\\d")))
        }
        // Text that can't be read counts as now.
        assertTrue(Utils.formatDate("yesterday").startsWith("Бугун, "))
    }
}
