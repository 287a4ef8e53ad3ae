/*
 * Covers asking a question, the about screen and the no-connection path under Robolectric, with
 * TestServer started before each test. The ask test walks the form's checks one field at a time
 * and sends a valid question. It then reads the user's questions straight from the API with the
 * stored patta to confirm what the server saved. The last test runs both the ask and register
 * submits inside TestServer.down and waits for the no-connection Snackbar on each.
 */
package uz.islom.zikr.ahli

import android.app.Activity
import android.view.View
import android.widget.Spinner
import android.widget.TextView

import com.google.gson.Gson
import com.jcodecraeer.xrecyclerview.XRecyclerView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import uz.islom.zikr.ahli.activity.AboutActivity
import uz.islom.zikr.ahli.activity.AskQuestionActivity
import uz.islom.zikr.ahli.activity.LoginActivity
import uz.islom.zikr.ahli.activity.MainActivity
import uz.islom.zikr.ahli.activity.RegisterActivity
import uz.islom.zikr.ahli.backend.ApiService
import uz.islom.zikr.ahli.constant.C
import uz.islom.zikr.ahli.fragment.Query

@RunWith(RobolectricTestRunner::class)
class AskTest {

    @Before
    fun setUp() = TestServer.start()

    /**
     * Class name of the next activity the screen started; fails if it started none.
     */
    private fun startedClass(activity: Activity) = shadowOf(activity).nextStartedActivity.component!!.className

    /**
     * Null while no Snackbar is on screen, thanks to the safe calls.
     */
    private fun snackbarText(activity: Activity) = activity.findViewById<TextView>(R.id.snackbar_text)?.text?.toString()

    @Test
    fun loggedOutAskFromTheFabGoesToLogin() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<XRecyclerView>(R.id.recyclerView)
        waitFor { list.childCount > 0 }
        val fab = main.findViewById<View>(R.id.btn_ask_question)
        // The last scroll is upward, the move after which the ask button must be visible.
        list.scrollBy(0, 300)
        list.scrollBy(0, -100)
        assertEquals(View.VISIBLE, fab.visibility)
        fab.performClick()
        val intent = shadowOf(main).nextStartedActivity
        // A logged-out main screen passes the text "false" under C.LOGIN.
        assertEquals("false", intent.getStringExtra(C.LOGIN))

        val ask = Robolectric.buildActivity(AskQuestionActivity::class.java, intent).setup().get()
        // The ask screen sends a logged-out user to login and finishes itself.
        assertEquals(LoginActivity::class.java.name, startedClass(ask))
        assertTrue(ask.isFinishing)
    }

    @Test
    fun askChecksTheFormThenSendsTheQuestion() {
        val patta = storeLogin("ali@example.uz", "salom123")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).clickMenuItem(R.id.action_ask_question)
        val ask = Robolectric.buildActivity(AskQuestionActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()

        // Sends are tried with one more field filled each time; the category is checked before the
        // title, the title before the content.
        click(ask, R.id.btn_send)
        assertEquals("Савол мавзусини танланг", fieldError(ask, R.id.til_mavzu))
        // Position 7 is the category the server later reports for the sent question.
        ask.findViewById<Spinner>(R.id.spinner).setSelection(7)
        click(ask, R.id.btn_send)
        assertEquals("Савол сарлавҳасини киритинг", fieldError(ask, R.id.til_title))
        type(ask, R.id.et_title, "Намозда қироат")
        type(ask, R.id.et_content, "Қисқа матн")
        click(ask, R.id.btn_send)
        // The ten-character content is refused and the screen stays open.
        assertEquals("Савол матни камида 70 белгидан иборат бўлиши керак", fieldError(ask, R.id.til_content))
        assertFalse(ask.isFinishing)

        val content = "Намозда қироатни овоз чиқариб ўқиш керакми ёки ичида ўқиса ҳам бўладими, батафсил тушунтиринг."
        type(ask, R.id.et_content, content)
        click(ask, R.id.btn_send)
        waitFor { ask.isFinishing }
        assertEquals("Савол юборилди", ShadowToast.getTextOfLatestToast())

        // This Query is the fragment package's class, signed like the app's requests.
        val query = Query()
        query.patta = patta
        val signed = ApiService.getSignedString(Gson().toJson(query))
        val mine = ApiService.provideApiService().getUserQuestionsAnswers(signed[0], signed[1]).execute().body()!!.questions!!
        // first throws if no question has this content, which fails the test.
        val asked = mine.first { it.content == content }
        assertEquals("Намозда қироат", asked.title)
        assertEquals("Ибодатлар", asked.category!!.name)
        assertEquals("Али Валиев", asked.author!!.name)
    }

    @Test
    fun aboutOpensFromTheMenuAndTheAskScreen() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).clickMenuItem(R.id.action_about)
        val about = Robolectric.buildActivity(AboutActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals(about.getString(R.string.about_text), about.findViewById<TextView>(R.id.tv_about).text.toString())

        // Built with no intent; its rules button opens the about screen.
        val ask = Robolectric.buildActivity(AskQuestionActivity::class.java).setup().get()
        click(ask, R.id.btn_qoidalar)
        assertEquals(AboutActivity::class.java.name, startedClass(ask))
    }

    @Test
    fun askAndRegisterShowNoConnectionWhenTheServerIsDown() = TestServer.down {
        val askScreen = Robolectric.buildActivity(AskQuestionActivity::class.java).setup()
        val ask = askScreen.get()
        ask.findViewById<Spinner>(R.id.spinner).setSelection(7)
        type(ask, R.id.et_title, "Сарлавҳа")
        // Five characters repeated 20 times give 100, long enough where the ten-character content
        // above was not.
        type(ask, R.id.et_content, "Матн ".repeat(20))
        click(ask, R.id.btn_send)
        waitFor { snackbarText(ask) == "Интернет билан алоқа йўқ" }
        // Leaving the screen lets its Snackbar go, so the next one can show.
        askScreen.pause().stop().destroy()

        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        type(register, R.id.input_email, "down@example.uz")
        type(register, R.id.input_password, "parol123")
        type(register, R.id.check_password, "parol123")
        type(register, R.id.reg_name, "Анвар")
        click(register, R.id.btn_signup)
        waitFor { snackbarText(register) == "Интернет билан алоқа йўқ" }
    }
}
