package uz.islom.zikr.ahli

import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.jcodecraeer.xrecyclerview.XRecyclerView

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

import uz.islom.zikr.ahli.activity.MainActivity

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() = TestServer.start()

    @Test
    fun startsWithToolbarCategoriesAndList() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        assertEquals("Савол-Жавоб", toolbar.title)
        val categories = activity.findViewById<ListView>(R.id.lv_category)
        assertEquals(18, categories.adapter.count)
        assertEquals("Бош саҳифа", categories.adapter.getItem(0).toString())
        val list = activity.findViewById<XRecyclerView>(R.id.recyclerView)
        waitFor { list.adapter?.itemCount == 20 }
        waitFor { list.childCount > 0 }
        println((list.getChildAt(0).findViewById<TextView>(R.id.tv_title)).text)
    }
}
