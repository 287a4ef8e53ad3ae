package uz.islom.zikr.ahli

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textfield.TextInputLayout

import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.time.Duration

import stubs.server.ApiServer
import uz.islom.zikr.ahli.backend.ApiService
import uz.islom.zikr.ahli.constant.C
import uz.islom.zikr.ahli.preference.ObscuredSharedPreferences

/**
 * The stubs/ server, started once for the whole run: the app's Retrofit client keeps the first
 * API_URL it reads, so the setting is made before anything reads C.
 */
object TestServer {
    private var server: ApiServer? = null

    fun start() {
        // The first call wins: the property is set only after binding, so the URL carries the real
        // port.
        if (server == null) server = ApiServer().also { System.setProperty("api.url", it.url) }
    }

    /** Runs the block while the server keeps its answers back (it answers under its own lock). */
    fun held(block: () -> Unit) = synchronized(server!!) { block() }

    /** Runs the block while the server is down, then starts it again, freshly seeded, on its port. */
    fun down(block: () -> Unit) {
        // Read before stopping, so that the new server takes the same port and the URL the client
        // keeps stays valid.
        val port = server!!.port
        server!!.stop()
        try {
            block()
        } finally {
            // The new server is seeded again, so tokens, nonces, new users and questions made
            // earlier are lost.
            server = ApiServer(port)
        }
    }
}

/** Runs the main looper, moving the clock on, until the condition holds. */
fun waitFor(condition: () -> Boolean) {
    // A ten-second wall-clock limit, so a condition that never holds fails the test.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // The sleep gives the server's threads time to answer, and idleFor moves the looper clock
        // 20 ms so that delayed tasks run.
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
}

/** Runs the main looper for half a second through [waitFor], so that any late answer arrives. */
fun settle() {
    val end = System.currentTimeMillis() + 500
    waitFor { System.currentTimeMillis() >= end }
}

/** Types into a field as a user does, who first taps it (Robolectric's activity keeps its own focus). */
fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).run {
    requestFocus()
    // Without this the activity's own focus stays elsewhere, whatever requestFocus did.
    shadowOf(activity).setCurrentFocus(this)
    setText(text)
}

fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

fun fieldError(activity: Activity, id: Int) = activity.findViewById<TextInputLayout>(id).error?.toString()

/** Every row of the list bound, as scrolling through it would show them. */
fun boundRows(list: RecyclerView): List<View> {
    @Suppress("UNCHECKED_CAST")
    val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    // View type 0 for every row; the rows are made and bound but never attached to the list.
    return (0 until adapter.itemCount).map { adapter.createViewHolder(list, 0).also { row -> adapter.bindViewHolder(row, it) }.itemView }
}

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

fun prefs(): ObscuredSharedPreferences {
    val context = RuntimeEnvironment.getApplication()
    return ObscuredSharedPreferences(context, context.getSharedPreferences(C.MY_PREFS_FILE_NAME, Context.MODE_PRIVATE))
}

/** Logs in through the server, as LoginActivity does, and stores the token; returns it. */
fun storeLogin(login: String, password: String): String {
    val signed = ApiService.getSignedString(JSONObject().put(C.LOGIN, login).put(C.PASSWORD, password).toString())
    // The call is synchronous; !! throws when the server refused the request with no body.
    val answer = ApiService.provideApiService().authenticate(signed[0], signed[1]).execute().body()!!
    prefs().edit().putString(C.PATTA, answer.patta).putLong(C.USER_ID, answer.id).apply()
    // Null when the answer was an error, so a wrong login fails here.
    return answer.patta!!
}
