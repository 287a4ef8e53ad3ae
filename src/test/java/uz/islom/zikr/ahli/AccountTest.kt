/*
 * Drives the account screens under Robolectric against TestServer, which is started before each
 * test. Each test types into fields and clicks buttons, then waits for the asynchronous reply. It
 * then checks field errors, toasts, whether the screen finished, and what prefs() reads back about
 * the stored user. Login is reached from MainActivity's menu, and its result is fed back by hand
 * so the menu change can be checked.
 */
package uz.islom.zikr.ahli

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View

import androidx.appcompat.widget.Toolbar

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

import uz.islom.zikr.ahli.activity.LoginActivity
import uz.islom.zikr.ahli.activity.MainActivity
import uz.islom.zikr.ahli.activity.RegisterActivity
import uz.islom.zikr.ahli.constant.C

@RunWith(RobolectricTestRunner::class)
class AccountTest {

    @Before
    fun setUp() = TestServer.start()

    /**
     * Tells the logged-out menu from the logged-in one by whether the toolbar holds the given
     * item.
     */
    private fun menuHas(activity: Activity, id: Int) = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id) != null

    /**
     * Every call retypes all four fields, so each attempt overwrites the values left by the last
     * one.
     */
    private fun fillRegistration(activity: Activity, email: String, password: String, confirm: String, name: String) {
        type(activity, R.id.input_email, email)
        type(activity, R.id.input_password, password)
        type(activity, R.id.check_password, confirm)
        type(activity, R.id.reg_name, name)
        click(activity, R.id.btn_signup)
    }

    @Test
    fun registerStoresTheUserAndOpensMain() {
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        // nanoTime makes the address new on every run, so the server cannot already know it.
        val email = "user${System.nanoTime()}@example.uz"
        fillRegistration(activity, email, "parol123", "parol123", "Анвар")
        waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(prefs().getString(C.PATTA, "")!!.isNotEmpty())
        assertEquals(email, prefs().getString(C.LOGIN, null))
        assertEquals("parol123", prefs().getString(C.PASSWORD, null))
    }

    @Test
    fun registerChecksEachFieldAndReportsATakenLogin() {
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        // Each attempt breaks exactly one rule, and the error appears on that field's layout.
        fillRegistration(activity, "not-an-email", "parol123", "parol123", "Анвар")
        assertEquals("Тўғри электрон почта манзилини киритинг", fieldError(activity, R.id.input_layout_email))
        fillRegistration(activity, "anvar@example.uz", "12345", "12345", "Анвар")
        assertEquals("Парол камида 6 белгидан иборат бўлиши керак", fieldError(activity, R.id.input_layout_password))
        fillRegistration(activity, "anvar@example.uz", "parol123", "parol124", "Анвар")
        assertEquals("Пароллар мос келмади", fieldError(activity, R.id.input_layout_password_confirm))
        // The name has four characters with its spaces but two without, so failing here shows the
        // check trims first.
        fillRegistration(activity, "anvar@example.uz", "parol123", "parol123", " Ан ")
        assertEquals("Исм камида 3 белгидан иборат бўлиши керак", fieldError(activity, R.id.input_layout_name))
        // Progress never showed and no toast came, so none of the invalid forms reached the
        // server.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.login_progress).visibility)
        assertNull(ShadowToast.getLatestToast())

        // This address is already registered on the server, which answers with an error status.
        fillRegistration(activity, "ali@example.uz", "parol123", "parol123", "Али")
        waitFor { ShadowToast.getTextOfLatestToast() == "Бу логин билан аввал рўйхатдан ўтилган" }
        assertFalse(activity.isFinishing)
        assertNull(prefs().getString(C.PATTA, null))
    }

    @Test
    fun loginFromTheMenuStoresTheUserAndShowsTheLoggedInMenu() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { menuHas(main, R.id.action_login) }
        shadowOf(main).clickMenuItem(R.id.action_login)
        // MainActivity starts the login screen for a result; its intent builds the login activity.
        val intent = shadowOf(main).nextStartedActivityForResult.intent
        val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()

        // With both fields empty, only the e-mail error shows, because the e-mail is validated
        // first.
        click(login, R.id.btn_login)
        assertEquals("Тўғри электрон почта манзилини киритинг", fieldError(login, R.id.input_layout_email))
        type(login, R.id.input_email, "ali@example.uz")
        click(login, R.id.btn_login)
        assertEquals("Паролни киритинг", fieldError(login, R.id.input_layout_password))

        // A wrong password is refused by the server: a toast appears and nothing is stored.
        type(login, R.id.input_password, "notmine1")
        click(login, R.id.btn_login)
        waitFor { ShadowToast.getTextOfLatestToast() == "Логин ёки парол нотўғри" }
        assertNull(prefs().getString(C.PATTA, null))

        type(login, R.id.input_password, "salom123")
        click(login, R.id.btn_login)
        waitFor { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertTrue(prefs().getString(C.PATTA, "")!!.isNotEmpty())
        assertEquals("ali@example.uz", prefs().getString(C.LOGIN, null))
        assertEquals("salom123", prefs().getString(C.PASSWORD, null))
        // The id the server gives this user is 1; the default -1 would mean nothing was stored.
        assertEquals(1L, prefs().getLong(C.USER_ID, -1))
        assertEquals("Али Валиев", prefs().getString(C.USER_NAME, null))

        // Robolectric does not pass the result back by itself, so it is delivered here to let the
        // menu switch to logout.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null)
        waitFor { menuHas(main, R.id.action_logout) }
    }

    @Test
    fun passwordRecoveryAnswersForKnownAndUnknownLogins() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        type(login, R.id.input_email, "zuhra@example.uz")
        // Recovery checks only the e-mail; a known address gets the success text, an unknown one
        // the server's error.
        click(login, R.id.btn_restore)
        waitFor { ShadowToast.getTextOfLatestToast() == "Янги парол электрон почтангизга юборилди" }
        type(login, R.id.input_email, "nobody@example.uz")
        click(login, R.id.btn_restore)
        waitFor { ShadowToast.getTextOfLatestToast() == "Бундай фойдаланувчи топилмади" }
    }

    @Test
    fun logoutBlanksTheStoredUser() {
        storeLogin("ali@example.uz", "salom123")
        // LOGIN is written directly so that blanking it on logout can be checked.
        prefs().edit().putString(C.LOGIN, "ali@example.uz").apply()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { menuHas(main, R.id.action_logout) }
        shadowOf(main).clickMenuItem(R.id.action_logout)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { menuHas(main, R.id.action_login) }
        // Logout leaves empty strings, not missing keys, so the null default is not returned.
        assertEquals("", prefs().getString(C.PATTA, null))
        assertEquals("", prefs().getString(C.LOGIN, null))
        assertEquals("Тизимдан чиқилди", ShadowToast.getTextOfLatestToast())
    }
}
