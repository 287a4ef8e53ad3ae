/*
 * Shows one question with its answer, either handed in as an object or fetched from a portal link.
 * The question comes from a constructor or, after the system rebuilds the fragment, from the
 * detail screen's intent in onCreate. onCreateView inflates rootView and calls init to fill it,
 * or, with no question yet, passes the link to openLink. openLink sends a signed request whose
 * callback stores the question and calls init again. Links clicked inside the text also go through
 * openLink. init and showProgress read rootView, so they need onCreateView to have run first.
 */
package uz.islom.zikr.ahli.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.util.Linkify
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatDialogFragment

import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

import me.saket.bettermovementmethod.BetterLinkMovementMethod

import retrofit2.Call
import retrofit2.Response

import uz.islom.zikr.ahli.R
import uz.islom.zikr.ahli.app.ZikrAhliApp
import uz.islom.zikr.ahli.backend.ApiService
import uz.islom.zikr.ahli.callback.CallbackWithRetry
import uz.islom.zikr.ahli.constant.C
import uz.islom.zikr.ahli.model.Question
import uz.islom.zikr.ahli.model.QuestionItem
import uz.islom.zikr.ahli.preference.ObscuredSharedPreferences
import uz.islom.zikr.ahli.util.Utils

/**
 * A fragment representing a single Question detail screen.
 */
class QuestionDetailFragment : AppCompatDialogFragment {

    /**
     * The question this fragment is presenting.
     */
    var mItem: Question? = null
    /**
     * Inflated in onCreateView and read by init, showProgress and the request callbacks.
     */
    private var rootView: View? = null
    /**
     * Set only when this screen's question is opened from a portal link; shareURL prefers it over
     * a link built from mItem.
     */
    private var shareUrl: String? = null
    /**
     * The link this screen was opened with; it is read only while mItem is null.
     */
    private var dataString: String? = null
    private var isSelfQuestion: Boolean = false

    /**
     * Used when the system rebuilds the fragment; onCreate then takes the question or the link
     * from the detail screen's intent.
     */
    constructor()

    /**
     * Opens the screen from a link; onCreateView then fetches the question before anything is
     * shown.
     */
    constructor(dataString: String?) {
        this.dataString = dataString
    }

    /**
     * Opens the screen for a known question, so no request is made on creation.
     */
    constructor(question: Question) {
        this.mItem = question
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A retained instance survives configuration changes, so mItem and shareUrl fetched
        // earlier are kept.
        setRetainInstance(true)
        // Rebuilt by the system after its process died, the fragment has lost what its
        // constructor was given; the detail screen's intent still holds the question or the link.
        if (mItem == null && dataString == null) {
            // The nullable cast yields null when the intent carries no question extra.
            mItem = activity!!.intent.getSerializableExtra(ARG_ITEM) as Question?
            dataString = activity!!.intent.dataString
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.question_detail, container, false)
        setHasOptionsMenu(true)

        init(rootView)

        // With no question, a link must have been given, or the !! throws.
        if (mItem == null) {
            Log.i("MyApp", "Deep link clicked " + dataString!!)
            openLink(dataString!!, rootView)
        }

        return rootView
    }

    /**
     * Does nothing until mItem is set, so it is safe to call before the deep-link answer arrives;
     * afterwards it is called again from the response callback.
     */
    fun init(rootView: View?) {
        if (mItem != null) {
            val context = ZikrAhliApp.context
            val sharedPref = ZikrAhliApp.context.getSharedPreferences(
                    C.MY_PREFS_FILE_NAME, Context.MODE_PRIVATE)
            val preferences = ObscuredSharedPreferences(context, sharedPref)

            // Matches the author against the user id kept in the obscured preferences, where -1 is
            // the default when none is stored; a match rebuilds the options menu.
            if (mItem!!.author!!.id == preferences.getLong(C.USER_ID, -1L)) {
                isSelfQuestion = true
                activity!!.invalidateOptionsMenu()
            }

            rootView!!.findViewById<TextView>(R.id.tv_title).text = mItem!!.title

            val tvQuestion = rootView.findViewById<TextView>(R.id.tv_question)
            tvQuestion.text = mItem!!.content
            // Routes clicks on web links to openLink, whose return value tells the library whether
            // the click was consumed; returning false leaves non-portal links to default handling.
            BetterLinkMovementMethod.linkify(Linkify.WEB_URLS, tvQuestion).setOnLinkClickListener { textView, url ->
                openLink(url, rootView)
            }

            rootView.findViewById<TextView>(R.id.tv_question_author).text = mItem!!.author!!.name
            rootView.findViewById<TextView>(R.id.tv_question_date).text = Utils.formatDate(mItem!!.date!!)
            rootView.findViewById<TextView>(R.id.tv_category).text = mItem!!.category!!.name

            // Without an answer, the answer block and view count are hidden rather than left
            // empty.
            if (mItem!!.answer != null) {
                rootView.findViewById<TextView>(R.id.tv_answer_author).text = mItem!!.answer!!.author!!.name
                rootView.findViewById<TextView>(R.id.tv_view_count).text = Utils.formatNumber(mItem!!.views)

                val tvAnswer = rootView.findViewById<TextView>(R.id.tv_answer)
                tvAnswer.text = mItem!!.answer!!.content
                BetterLinkMovementMethod.linkify(Linkify.WEB_URLS, tvAnswer).setOnLinkClickListener { textView, url ->
                    openLink(url, rootView = rootView)
                }
            } else {
                rootView.findViewById<LinearLayout>(R.id.ll_answer).visibility = View.GONE
                rootView.findViewById<TextView>(R.id.tv_view_count).visibility = View.GONE
            }
        }
    }

    /**
     * Returns whether the link was handled. Without the portal host it returns false. A link
     * ending right after the host and slash, which splits into a scheme part and an empty string,
     * goes to the main screen. A longer path such as q/12 is fetched. A host with no slash after
     * it also goes to the main screen.
     */
    private fun openLink(url: String, rootView: View?): Boolean {
        val query = QuestionQuery()

        if (!url.contains("qa-portal.example")) {
            return false
        } else if (url.contains("qa-portal.example/")) {
            if (url.split("qa-portal.example/".toRegex()).toTypedArray()[1] == "") return startMainActivity()

            // The first load opens this screen's own question; a link clicked inside a shown
            // question opens another screen and leaves this one's question as it is.
            val isFirstLoad = mItem == null
            if (isFirstLoad) shareUrl = url
            // Only the text between the first and any second occurrence of the host and slash is
            // sent. In the q/12 case, query.url becomes "q/12".
            query.url = url.split("qa-portal.example/".toRegex()).toTypedArray()
                    .dropLastWhile { it.isEmpty() }.toTypedArray()[1]

            // showing refresh animation before making http call
            showProgress(true)

            // The JSON query becomes two signed strings, passed in order as the request's two
            // arguments.
            val signedString = ApiService.getSignedString(Gson().toJson(query))

            // enqueue http call
            ApiService.provideApiService().getQuestionsAnswer(signedString[0], signedString[1]).enqueue(object : CallbackWithRetry<QuestionItem>() {
                override fun onResponse(call: Call<QuestionItem>, response: Response<QuestionItem>) {
                    // A screen left before the answer came has nothing to show it on.
                    if (!isAdded) return
                    showProgress(false)

                    // Retrofit fills errorBody only for unsuccessful HTTP statuses, which are
                    // shown as a connection problem.
                    if (response.errorBody() != null) {
                        Toast.makeText(activity, R.string.no_connection, Toast.LENGTH_SHORT).show()
                    } else {
                        // An error status is toasted, and comes without a question.
                        if (C.ERROR.equals(response.body()!!.status!!, ignoreCase = true)) {
                            Toast.makeText(activity, response.body()!!.error, Toast.LENGTH_SHORT).show()
                            return
                        }

                        // First load (deep link) fills this screen; a link clicked inside an
                        // already shown question opens a new detail screen instead. A view rebuilt
                        // while the first load was under way sent it again, and is filled alike.
                        if (isFirstLoad) {
                            mItem = response.body()!!.question!!
                            init(rootView)
                        } else {
                            val linked = response.body()!!.question!!
                            val detailIntent = Intent(context, QuestionDetailActivity::class.java)

                            // The fetched question travels under ARG_ITEM, the same key onCreate
                            // reads when its own question is missing.
                            detailIntent.putExtra(ARG_ITEM, linked)
                            // Started from the host activity with MainActivity's request code, so
                            // the result returns to that activity.
                            activity!!.startActivityForResult(detailIntent, MainActivity.DETAIL_REQUEST_CODE)
                        }
                    }
                }

                // The snackbar stays until the user picks its retry action, which shows the
                // spinner again and repeats the same call.
                override fun onFailure(call: Call<QuestionItem>, t: Throwable) {
                    if (!isAdded) return
                    showProgress(false)

                    val snackbar = Snackbar.make(rootView!!, R.string.no_connection, Snackbar.LENGTH_INDEFINITE)
                            .setAction("ТАКРОРЛАНГ", object : View.OnClickListener {
                                override fun onClick(view: View?) {
                                    showProgress(true)
                                    retry(call)
                                }
                            })
                    snackbar.show()
                }
            })
            // The fetch has started, so the click counts as handled even before any answer
            // arrives.
            return true
        } else {
            return startMainActivity()
        }
    }

    /**
     * true hides the content and shows the spinner; false does the reverse. Visibility is set at
     * once and again when each fade ends, with the platform's short animation time as duration.
     */
    fun showProgress(show: Boolean) {
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)

        rootView!!.findViewById<LinearLayout>(R.id.scroll_view)!!.visibility = if (show) View.GONE else View.VISIBLE
        rootView!!.findViewById<LinearLayout>(R.id.scroll_view)!!.animate().setDuration(shortAnimTime.toLong()).alpha(if (show) 0f else 1f).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                rootView!!.findViewById<LinearLayout>(R.id.scroll_view)!!.visibility = if (show) View.GONE else View.VISIBLE
            }
        })

        rootView!!.findViewById<ProgressBar>(R.id.progress)!!.visibility = if (show) View.VISIBLE else View.GONE
        rootView!!.findViewById<ProgressBar>(R.id.progress)!!.animate().setDuration(shortAnimTime.toLong()).alpha(
                (if (show) 1 else 0).toFloat()).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                rootView!!.findViewById<ProgressBar>(R.id.progress)!!.visibility = if (show) View.VISIBLE else View.GONE
            }
        })
    }

    /**
     * Finishes the host activity so that back does not return to this link's screen; it returns
     * true so link handling treats the click as consumed.
     */
    private fun startMainActivity(): Boolean {
        startActivity(Intent(context, MainActivity::class.java))
        activity!!.finish()
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.detail_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // Only the share item is acted on here; every item still goes to the superclass, whose
        // result is returned.
        if (id == R.id.action_share)
            shareURL()

        return super.onOptionsItemSelected(item)
    }

    /**
     * Prefers the link the screen was opened with. Otherwise it shares the title and a short link
     * built from the question id. With neither available, nothing happens.
     */
    private fun shareURL() {
        if (shareUrl != null) {
            val share = Intent(Intent.ACTION_SEND)
            share.type = "text/plain"
            share.putExtra(Intent.EXTRA_TEXT, shareUrl)

            startActivity(Intent.createChooser(share, "Дўстларингизга улашинг!"))
        } else if (mItem != null) {
            val share = Intent(Intent.ACTION_SEND)
            share.type = "text/plain"
            share.putExtra(Intent.EXTRA_TEXT, mItem!!.title + "\nhttp://qa-portal.example/s/" + mItem!!.id)

            startActivity(Intent.createChooser(share, "Дўстларингизга улашинг!"))
        }
    }

    companion object {

        /**
         * Key under which a question is passed to the detail screen.
         */
        const val ARG_ITEM = "question"
    }
}
