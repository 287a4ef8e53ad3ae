/*
 * Exercises the question detail screen, links inside question text, and the profile's question
 * tabs under Robolectric against TestServer. A detail screen is reached from a main list row,
 * opened for a result, or from a deep-link VIEW intent, whose question the screen fetches itself.
 * tapLink turns a character offset into view coordinates and sends a down and an up there.
 * TestServer.held and TestServer.down wrap steps whose replies must arrive late or fail, so
 * leaving, rotation and retries can be checked. ask and myTitles call the API directly, to set up
 * and confirm server state without the UI.
 */
package uz.islom.zikr.ahli

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.google.gson.Gson
import com.jcodecraeer.xrecyclerview.XRecyclerView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

import uz.islom.zikr.ahli.activity.MainActivity
import uz.islom.zikr.ahli.activity.MyProfileActivity
import uz.islom.zikr.ahli.activity.QuestionDetailActivity
import uz.islom.zikr.ahli.backend.ApiService
import uz.islom.zikr.ahli.constant.C
import uz.islom.zikr.ahli.fragment.Query
import uz.islom.zikr.ahli.model.Question
import uz.islom.zikr.ahli.model.QuestionRequest

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)  // real text layout, so a tap finds the link under it
class QuestionTest {

    @Before
    fun setUp() = TestServer.start()

    /**
     * Serializes with Gson and signs the JSON, giving the two parts each API call takes.
     */
    private fun signed(request: Any) = ApiService.getSignedString(Gson().toJson(request))

    /**
     * A VIEW intent for the portal's question link with this id.
     */
    private fun deepLink(id: Int) = Intent(Intent.ACTION_VIEW, Uri.parse("http://qa-portal.example/s/$id"))

    /** Opens the detail screen from the main list's row at this position. */
    private fun openFromMain(position: Int): Activity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<XRecyclerView>(R.id.recyclerView)
        // Waits until the row is bound before tapping its view.
        waitFor { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // Rows open the detail screen for a result; its intent builds the detail activity.
        val intent = shadowOf(main).nextStartedActivityForResult.intent
        return Robolectric.buildActivity(QuestionDetailActivity::class.java, intent).setup().get()
    }

    private fun visible(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /** Taps the link inside the text view, as a finger would. */
    private fun tapLink(view: TextView, url: String) {
        waitFor { view.layout != null }
        // Two characters past the link's start puts the tap well inside the link's text.
        val offset = view.text.indexOf(url) + 2
        val line = view.layout.getLineForOffset(offset)
        // Layout coordinates are shifted by the view's total padding to become view coordinates; y
        // is the middle of the line.
        val x = view.layout.getPrimaryHorizontal(offset) + view.totalPaddingLeft
        val y = (view.layout.getLineTop(line) + view.layout.getLineBottom(line)) / 2f + view.totalPaddingTop
        val time = SystemClock.uptimeMillis()
        // A down and an up at the same point, 50 ms apart, make a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    @Test
    fun detailShowsAnsweredAndUnansweredQuestionsAndShares() {
        // An answered question shows its answer block, answer author and view count.
        val answered = openFromMain(0)
        assertEquals("Қуръон ўқиш одоблари", answered.window.decorView.text(R.id.tv_title))
        assertTrue(answered.window.decorView.text(R.id.tv_question).startsWith("Қуръонни таҳоратсиз"))
        assertEquals("Али Валиев", answered.window.decorView.text(R.id.tv_question_author))
        assertEquals("Қуръони Карим", answered.window.decorView.text(R.id.tv_category))
        assertEquals("Устоз Абдулла", answered.window.decorView.text(R.id.tv_answer_author))
        assertTrue(answered.window.decorView.text(R.id.tv_answer).startsWith("Телефондан таҳоратсиз"))
        assertEquals("189", answered.window.decorView.text(R.id.tv_view_count))
        assertTrue(visible(answered, R.id.ll_answer))

        shadowOf(answered).clickMenuItem(R.id.action_share)
        val chooser = shadowOf(answered).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text is the title, a newline, and the question's portal link with id 27.
        assertEquals("Қуръон ўқиш одоблари\nhttp://qa-portal.example/s/27", share.getStringExtra(Intent.EXTRA_TEXT))

        // Row 4 holds an unanswered question: the answer block and view count are not visible.
        val unanswered = openFromMain(4)
        assertEquals("Ҳадис тўпламлари ҳақида", unanswered.window.decorView.text(R.id.tv_title))
        assertFalse(visible(unanswered, R.id.ll_answer))
        assertFalse(visible(unanswered, R.id.tv_view_count))
    }

    @Test
    fun portalLinksOpenTheirQuestionOrMainAndOtherLinksAreLeftAlone() {
        // The first open of a portal question, as from a deep link: the VIEW intent finds the screen.
        val resolved = RuntimeEnvironment.getApplication().packageManager.resolveActivity(deepLink(24), 0)!!
        assertEquals(QuestionDetailActivity::class.java.name, resolved.activityInfo.name)
        val detail = Robolectric.buildActivity(QuestionDetailActivity::class.java, deepLink(24)).setup().get()
        waitFor { detail.window.decorView.text(R.id.tv_title) == "Закот кимга фарз бўлади?" }

        // A portal link in the answer fetches that question and opens it on a new screen.
        tapLink(detail.findViewById(R.id.tv_answer), "http://qa-portal.example/s/26")
        // The linked question is fetched first, so the start appears only after the reply.
        waitFor { shadowOf(detail).peekNextStartedActivityForResult() != null }
        val opened = shadowOf(detail).nextStartedActivityForResult.intent
        assertEquals(QuestionDetailActivity::class.java.name, opened.component!!.className)
        // The new screen receives the fetched question as the "question" extra, not as a link.
        val linked = opened.getSerializableExtra("question") as Question
        assertEquals("Оила ва Турмуш", linked.category!!.name)

        // In that question's text, the portal's root link opens the main screen.
        val family = Robolectric.buildActivity(QuestionDetailActivity::class.java, opened).setup().get()
        // The portal's root link finishes this screen and starts MainActivity.
        tapLink(family.findViewById(R.id.tv_question), "http://qa-portal.example/")
        waitFor { family.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(family).nextStartedActivity.component!!.className)

        // A link elsewhere goes to the system.
        val other = openFromMain(0)
        // A link to another site is started as a VIEW intent for that address, and the screen
        // stays.
        tapLink(other.findViewById(R.id.tv_answer), "https://example.org/qoidalar")
        waitFor { shadowOf(other).peekNextStartedActivity() != null }
        assertEquals(Uri.parse("https://example.org/qoidalar"), shadowOf(other).nextStartedActivity.data)
        assertFalse(other.isFinishing)
    }

    @Test
    fun detailKeepsItsQuestionThroughRotationAndProcessDeathAndMayBeLeftEarly() {
        // Turned while the deep link loads: the turned screen shows the question, and no other opens.
        val turned = Robolectric.buildActivity(QuestionDetailActivity::class.java, deepLink(24))
        // Setup and recreate happen inside TestServer.held, so the rotation comes before the
        // deep-link reply.
        TestServer.held { turned.setup().recreate() }
        waitFor { turned.get().window.decorView.text(R.id.tv_title) == "Закот кимга фарз бўлади?" }
        settle()
        assertNull(shadowOf(turned.get()).peekNextStartedActivityForResult())

        // Rebuilt by the system after its process died, the screen shows its question again.
        val shown = openFromMain(0)
        // State saved by one instance is given to a new one; QuestionDetailActivity adds its
        // fragment only when there is no saved state, so the restored fragment must show the
        // question by itself.
        val state = Bundle()
        Robolectric.buildActivity(QuestionDetailActivity::class.java, shown.intent).setup().saveInstanceState(state)
        val restored = Robolectric.buildActivity(QuestionDetailActivity::class.java, shown.intent).setup(state).get()
        assertEquals("Қуръон ўқиш одоблари", restored.window.decorView.text(R.id.tv_title))

        // Left before the deep link's answer comes: the late answer finds no screen and is dropped.
        TestServer.held { Robolectric.buildActivity(QuestionDetailActivity::class.java, deepLink(24)).setup().pause().stop().destroy() }
        // Settling lets the held reply arrive after the destroy; nothing must throw then.
        settle()
    }

    @Test
    fun deepLinkShowsTheServersErrorAndReportsTheLastFailedRetry() {
        // Id 999 is unknown to the server: its error arrives as a toast and the screen stays open.
        val missing = Robolectric.buildActivity(QuestionDetailActivity::class.java, deepLink(999)).setup().get()
        waitFor { ShadowToast.getTextOfLatestToast() == "Савол топилмади" }
        settle()
        assertFalse(missing.isFinishing)

        TestServer.down {
            val detail = Robolectric.buildActivity(QuestionDetailActivity::class.java, deepLink(24)).setup().get()
            val progress = detail.findViewById<View>(R.id.progress)
            // Three retries from the Snackbar; the fourth tap reports the failure again, and the
            // progress stops.
            var tapped: View? = null
            repeat(4) {
                // Each round waits for the progress to stop and for a Snackbar action view other
                // than the one tapped last, so every tap hits a new Snackbar.
                waitFor { progress.visibility == View.GONE && detail.findViewById<View>(R.id.snackbar_action).let { it != null && it !== tapped } }
                tapped = detail.findViewById<View>(R.id.snackbar_action).apply { performClick() }
            }
            waitFor { progress.visibility == View.GONE }
        }
    }

    /**
     * Callers store a login first, since the profile item is in the logged-in menu.
     */
    private fun openProfile(): MyProfileActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).clickMenuItem(R.id.action_profile)
        return Robolectric.buildActivity(MyProfileActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    private fun tabList(profile: MyProfileActivity, tab: Int): XRecyclerView {
        profile.findViewById<ViewPager>(R.id.view_pager).currentItem = tab
        // Both tab fragments exist before either is read; fragments[tab] relies on the manager
        // listing them in tab order.
        waitFor { profile.supportFragmentManager.fragments.size == 2 }
        val list = profile.supportFragmentManager.fragments[tab].requireView().findViewById<XRecyclerView>(R.id.recyclerView)
        // Then waits until that tab's list has items and bound rows.
        waitFor { (list.adapter?.itemCount ?: 0) > 0 && list.childCount > 0 }
        return list
    }

    @Test
    fun myQuestionsListsTheUsersQuestionsInTwoTabs() {
        storeLogin("ali@example.uz", "salom123")
        val profile = openProfile()
        val all = tabList(profile, 0)
        val allTitles = boundRows(all).map { it.text(R.id.tv_title) }
        // Every bound row in the first tab is by the logged-in user.
        assertEquals(setOf("Али Валиев"), boundRows(all).map { it.text(R.id.tv_question_author) }.toSet())
        assertTrue(allTitles.containsAll(listOf("Қуръон ўқиш одоблари", "Ҳалол сертификат")))

        val unanswered = tabList(profile, 1)
        val unansweredTitles = boundRows(unanswered).map { it.text(R.id.tv_title) }
        assertTrue("Ҳалол сертификат" in unansweredTitles)
        assertFalse("Қуръон ўқиш одоблари" in unansweredTitles)
        // The unanswered tab shows 11 fewer titles than the full one.
        assertEquals(allTitles.size - 11, unansweredTitles.size)

        // Tapping a row opens the detail for a result, with that row's question as the extra.
        unanswered.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val question = shadowOf(profile).nextStartedActivityForResult.intent.getSerializableExtra("question") as Question
        assertEquals(unanswered.findViewHolderForAdapterPosition(0)!!.itemView.text(R.id.tv_title), question.title)
    }

    @Test
    fun myQuestionsWithAnExpiredLoginToastItsErrorAlsoWhenLeft() {
        prefs().edit().putString(C.PATTA, "expired").apply()
        Robolectric.buildActivity(MyProfileActivity::class.java).setup()
        // Each tab asks the server, so an expired patta gives two toasts; the later one is the
        // login-first message.
        waitFor { ShadowToast.shownToastCount() == 2 }
        assertEquals("Аввал тизимга киринг", ShadowToast.getTextOfLatestToast())
        settle()

        // Left before the answers come: both tabs still toast the error.
        TestServer.held {
            val left = Robolectric.buildActivity(MyProfileActivity::class.java).setup()
            shadowOf(Looper.getMainLooper()).idle()  // lays out the pager, whose two tabs ask the server
            assertEquals(2, left.get().supportFragmentManager.fragments.size)
            left.pause().stop().destroy()
        }
        // Two more toasts, one per tab, arrive after the screen is gone, for 4 in all.
        waitFor { ShadowToast.shownToastCount() == 4 }
        settle()
    }

    private fun ask(patta: String, title: String) {
        // The nonce request uses the model package's Query, whose method field names the action.
        val nonceQuery = uz.islom.zikr.ahli.model.Query()
        nonceQuery.method = C.NONCE_ASK
        val nonce = signed(nonceQuery).let { ApiService.provideApiService().getNonce(it[0], it[1]).execute().body()!!.nonce }
        val request = QuestionRequest()
        request.patta = patta
        request.nonce = nonce
        request.category = 30
        request.title = title
        request.content = "Бу савол ўчириш учун берилди ва рўйхатдан йўқолиши керак, чунки у фойдаланувчининг ўзиники."
        // The ask reply is not checked here; the caller confirms the question by finding it in the
        // list.
        signed(request).let { ApiService.provideApiService().ask(it[0], it[1]).execute() }
    }

    /**
     * Titles of the user's questions as the server lists them, read without the UI.
     */
    private fun myTitles(patta: String): List<String?> {
        val query = Query()
        query.patta = patta
        return signed(query).let { ApiService.provideApiService().getUserQuestionsAnswers(it[0], it[1]).execute() }
            .body()!!.questions!!.map { it.title }
    }

    @Test
    fun trashDeletesTheUsersOwnQuestion() {
        val patta = storeLogin("ali@example.uz", "salom123")
        ask(patta, "Ўчириладиган савол")
        val profile = openProfile()
        val list = tabList(profile, 0)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        // The question just asked is the first row of the full tab.
        assertEquals("Ўчириладиган савол", row.text(R.id.tv_title))
        val before = list.adapter!!.itemCount
        row.findViewById<View>(R.id.iv_trash).performClick()
        // Trash removes exactly one row from the adapter.
        waitFor { list.adapter!!.itemCount == before - 1 }
        assertFalse("Ўчириладиган савол" in boundRows(list).map { it.text(R.id.tv_title) })
        // The server no longer lists it either.
        assertFalse("Ўчириладиган савол" in myTitles(patta))

        // Tapped, then left at once: the question is still deleted when the answers come.
        ask(patta, "Кетишдан олдин ўчирилган савол")
        val left = Robolectric.buildActivity(MyProfileActivity::class.java).setup()
        val first = tabList(left.get(), 0).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Кетишдан олдин ўчирилган савол", first.text(R.id.tv_title))
        // Both steps run inside TestServer.held, so the delete reply comes back only after the
        // destroy.
        TestServer.held {
            first.findViewById<View>(R.id.iv_trash).performClick()
            left.pause().stop().destroy()
        }
        // The server's list is polled until the title is gone.
        waitFor { "Кетишдан олдин ўчирилган савол" !in myTitles(patta) }
    }
}
