/*
 * Checks the main screen under Robolectric against TestServer: its toolbar and category drawer,
 * the paged question list, category and search filters, and the menu for each login state. launch
 * builds a fresh MainActivity and points activity and list at it, so a test can relaunch after
 * changing stored prefs. Row checks read bound views, so most waits require both the adapter count
 * and on-screen children.
 */
package uz.islom.zikr.ahli

import android.view.View
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.jcodecraeer.xrecyclerview.XRecyclerView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import uz.islom.zikr.ahli.activity.MainActivity
import uz.islom.zikr.ahli.constant.C
import uz.islom.zikr.ahli.util.Utils

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Both are reassigned by launch; read them only after it has run.
     */
    private lateinit var activity: MainActivity
    private lateinit var list: XRecyclerView

    @Before
    fun setUp() = TestServer.start()

    private fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        list = activity.findViewById(R.id.recyclerView)
    }

    private fun rows() = list.adapter!!.itemCount

    /**
     * Null when the row at this position is not bound to a view.
     */
    private fun text(position: Int, id: Int) =
        list.findViewHolderForAdapterPosition(position)?.itemView?.findViewById<TextView>(id)?.text?.toString()

    private fun menuHas(id: Int) = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id) != null

    @Test
    fun startsWithToolbarCategoriesAndList() {
        launch()
        assertEquals("Савол-Жавоб", activity.findViewById<Toolbar>(R.id.toolbar).title)
        val categories = activity.findViewById<ListView>(R.id.lv_category).adapter
        assertEquals(18, categories.count)
        assertEquals("Бош саҳифа", categories.getItem(0).toString())
        assertEquals("Администратор", categories.getItem(17).toString())
        assertTrue(list.isShown)
        assertNotNull(list.adapter)
    }

    @Test
    fun browseBindsPagesLoadsMoreAndRefreshes() {
        launch()
        // The first page holds 20 questions.
        waitFor { rows() == 20 && list.childCount > 0 }
        assertEquals("Қуръон ўқиш одоблари", text(0, R.id.tv_title))
        assertEquals("Қуръони Карим", text(0, R.id.tv_category))
        assertEquals(Utils.formatDate("2026-12-01 21:10:00"), text(0, R.id.tv_question_date))
        assertEquals("Али Валиев", text(0, R.id.tv_question_author))
        assertEquals("189", text(0, R.id.tv_view_count))

        // 30 questions are published: the second page is short and ends paging.
        list.scrollToPosition(19)
        // Scrolling to the last row loads the next page: 20 plus the remaining 10 gives 30.
        waitFor { rows() == 30 }
        list.scrollToPosition(29)
        // After settling it is still 30, so reaching the end asks for no third page.
        settle()
        assertEquals(30, rows())

        // Refresh drops back to the first page's 20 rows rather than adding to the 30.
        list.refresh()
        waitFor { rows() == 20 }
        settle()
        assertEquals(20, rows())
        list.scrollToPosition(19)
        waitFor { rows() == 30 }
    }

    @Test
    fun categoryListsOnlyItsQuestions() {
        launch()
        waitFor { rows() == 20 }
        activity.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
        val categories = activity.findViewById<ListView>(R.id.lv_category)
        waitFor { categories.childCount > 6 }
        // Index 6 of the drawer is the category whose questions then fill the list.
        shadowOf(categories).performItemClick(6)
        waitFor { text(0, R.id.tv_title) == "Жаноза намози тартиби?" }
        // Every bound row shows the same category.
        assertEquals(setOf("Ибодатлар"), (0 until list.childCount).map { text(it, R.id.tv_category) }.toSet())
    }

    @Test
    fun searchFiltersAndClosingReturnsTheFullList() {
        launch()
        waitFor { rows() == 20 }
        val searchItem = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search)
        val searchView = searchItem.actionView as SearchView
        searchItem.expandActionView()
        // The upper-case query still finds two questions, as does the lower-case one below.
        searchView.setQuery("ЗАКОТ", true)
        waitFor { rows() == 2 && list.childCount == 2 }
        assertEquals(listOf("Тижоратда закот ҳисоби", "Закот кимга фарз бўлади?"), (0..1).map { text(it, R.id.tv_title) })

        // The close button first clears the text, then closes the search.
        val close = searchView.findViewById<View>(R.id.search_close_btn)
        close.performClick()
        close.performClick()
        waitFor { rows() == 20 }

        searchView.setQuery("закот", true)
        waitFor { rows() == 2 }
        // Collapsing the search view also brings back the full first page.
        searchItem.collapseActionView()
        waitFor { rows() == 20 }
    }

    @Test
    fun loginStateSetsTheMenu() {
        launch()
        waitFor { menuHas(R.id.action_login) && rows() == 20 }
        // Logged out, the list loads with no toast.
        assertNull(ShadowToast.getLatestToast())

        // A stored patta the server rejects toasts the session error and falls back to the login
        // menu.
        prefs().edit().putString(C.PATTA, "expired").apply()
        launch()
        waitFor { ShadowToast.getTextOfLatestToast() == "Сессия муддати тугаган, қайта киринг" }
        waitFor { menuHas(R.id.action_login) }

        storeLogin("ali@example.uz", "salom123")
        launch()
        waitFor { menuHas(R.id.action_logout) && rows() == 20 }
        // The login check does not load the list a second time, which could double its rows.
        settle()
        assertEquals(20, rows())
        // The logged-in menu also holds the profile item.
        assertNotNull(activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_profile))
    }
}
