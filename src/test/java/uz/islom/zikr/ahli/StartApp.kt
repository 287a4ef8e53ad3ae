/*
 * Runs MainActivity under Robolectric against the local stub server and waits for the question
 * list to fill. It then prints the toolbar title, the drawer categories, five fields of each row
 * and the menu titles, and saves the window as a PNG. The server must start before the activity is
 * built, because its URL reaches the app only through the api.url system property.
 */
package uz.islom.zikr.ahli

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.ListView

import androidx.appcompat.widget.Toolbar

import com.jcodecraeer.xrecyclerview.XRecyclerView

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

import uz.islom.zikr.ahli.activity.MainActivity

/**
 * The start command (README): runs the app against the stubs/ server, prints the first screen and
 * writes it to target/screen.png. Its name keeps it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        TestServer.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<XRecyclerView>(R.id.recyclerView)
        // Idles the main looper in 20 ms steps until the first row is laid out, and fails after
        // ten seconds.
        waitFor { list.childCount > 0 }
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        println("Toolbar: ${toolbar.title}")
        val categories = activity.findViewById<ListView>(R.id.lv_category).adapter
        println("Drawer: " + (0 until categories.count).joinToString(", ") { categories.getItem(it).toString() })
        // boundRows binds a fresh holder for every item, so rows that are off screen are printed
        // too.
        boundRows(list).forEachIndexed { position, row ->
            println(listOf(R.id.tv_title, R.id.tv_category, R.id.tv_question_date, R.id.tv_question_author, R.id.tv_view_count)
                .joinToString(" | ", "${position + 1}. ") { row.text(it) })
        }
        println("Menu: " + (0 until toolbar.menu.size()).joinToString(", ") { toolbar.menu.getItem(it).title })

        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The target folder must already exist under the working directory.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/screen.png")
    }
}
