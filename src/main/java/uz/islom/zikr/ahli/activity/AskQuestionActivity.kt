/*
 * Lets the user write a question and send it to the server. The user picks a topic from a spinner
 * filled from the local database, enters a title and body, and can mark the question as public.
 * Pressing send runs the topic, title and content checks in that order. It then hides the
 * keyboard, shows progress and fetches a nonce. Only a successful nonce reply leads to
 * askQuestion, which signs and posts the question. Server errors restore the form and show a
 * toast, and network failures offer a retry snackbar. If the LOGIN extra is "false", the login
 * screen is started and this activity finishes at once.
 */
package uz.islom.zikr.ahli.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.jcodecraeer.xrecyclerview.XRecyclerView

import kotlinx.android.synthetic.main.activity_ask_question.*

import retrofit2.Call
import retrofit2.Response

import uz.islom.zikr.ahli.R
import uz.islom.zikr.ahli.backend.ApiService
import uz.islom.zikr.ahli.callback.CallbackWithRetry
import uz.islom.zikr.ahli.callback.CompleteCallBack
import uz.islom.zikr.ahli.constant.C
import uz.islom.zikr.ahli.db.DBAdapter
import uz.islom.zikr.ahli.model.Category
import uz.islom.zikr.ahli.model.Nonce
import uz.islom.zikr.ahli.model.Query
import uz.islom.zikr.ahli.model.QuestionRequest
import uz.islom.zikr.ahli.model.QuestionResponse
import uz.islom.zikr.ahli.preference.ObscuredSharedPreferences

class AskQuestionActivity : AppCompatActivity(), View.OnClickListener, C {

    /**
     * Returns true only when an active network exists and reports itself connected. A null active
     * network, such as when no network is up, gives false.
     */
    private fun isConnectedToInternet(): Boolean {
        val connectivityManager = applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ask_question)

        val toolbar = findViewById<Toolbar>(uz.islom.savollar.R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)


        btn_send.setOnClickListener(this)

        et_content.setSingleLine(false)
        et_content.setMinLines(4)

        // A hint entry with id -1 is put at index 0, so the spinner starts on it. validateMavzu
        // treats id -1 as "no topic chosen".
        val categories: MutableList<Category> = DBAdapter().getCategories()
        val category = Category()
        category.name = "Савол мавзусини танланг"
        category.id = -1
        categories.add(0, category)
        val dataAdapter = object : ArrayAdapter<Category>(this, R.layout.spinner_item, categories) {
            // Position 0, the hint, can't be picked. Each call for any other position also hides
            // til_mavzu as a side effect.
            override fun isEnabled(position: Int): Boolean {
                if (position == 0) {
                    // Disable the first item from Spinner. First item will be use for hint
                    return false
                } else {
                    til_mavzu.visibility = View.GONE
                }
                return true
            }

            // Both branches set a colour because a recycled convertView keeps the colour from its
            // last use. Without the black branch, a real entry could show up grey.
            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val mView = super.getDropDownView(position, convertView, parent)
                val mTextView = mView as TextView
                if (position == 0) {
                    // Set the disable item text color
                    mTextView.setTextColor(Color.GRAY)
                } else {
                    mTextView.setTextColor(Color.BLACK)
                }
                return mView
            }
        }
        dataAdapter.setDropDownViewResource(R.layout.spinner_item)
        spinner.adapter = dataAdapter
        // Selection changes need no handling because submitForm and askQuestion read
        // spinner.selectedItem when the form is sent.
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {}

            override fun onNothingSelected(adapterView: AdapterView<*>) {}
        }
        btn_qoidalar.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startActivity(Intent(this@AskQuestionActivity, AboutActivity::class.java))
            }
        })
        // A "false" LOGIN extra opens the login screen for a result and closes this form straight
        // away. A missing extra, or any other value, keeps the form open.
        if ("false".equals(intent.getStringExtra(C.LOGIN), ignoreCase = true)) {
            startActivityForResult(Intent(this, LoginActivity::class.java), C.REQUEST_CODE_LOGIN)
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The toolbar's up arrow acts like back and then finishes the activity. Other items go to
        // the default handling.
        return if (id == android.R.id.home) {
            onBackPressed()
            finish()
            true
        } else super.onOptionsItemSelected(item)
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Only the send button is routed through this listener. The rules button has its own
            // listener.
            uz.islom.savollar.R.id.btn_send -> submitForm()
        }
    }

    /**
     * Shows the progress UI and hides the question form.
     */
    fun showProgress(show: Boolean) {
        // Visibility is set right away and set again in onAnimationEnd, so each view ends up fully
        // shown or gone once its fade, from 0 to 1 alpha or back, finishes.
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)
        ask_form.visibility = if (show) View.GONE else View.VISIBLE
        ask_form.animate()
            .setDuration(shortAnimTime.toLong())
            .alpha((if (show) 0 else 1).toFloat())
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    ask_form.visibility = if (show) View.GONE else View.VISIBLE
                }
            })

        ask_progress.visibility = if (show) View.VISIBLE else View.GONE
        ask_progress.animate()
            .setDuration(shortAnimTime.toLong())
            .alpha((if (show) 1 else 0).toFloat())
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    ask_progress.visibility = if (show) View.VISIBLE else View.GONE
                }
            })
    }

    private fun submitForm() {
        // The || short-circuits, so checks stop at the first failure and only that field shows an
        // error. For example, with no topic chosen, the title and content are not checked.
        if (!validateMavzu() || !validateTitle() || !validateContent()) {
            return
        }

        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        val view = this.currentFocus
        imm.hideSoftInputFromWindow(view!!.windowToken, 0)

        showProgress(true)
        // The callback gets the nonce as Any?, and it is cast to String before the question is
        // sent. If the nonce step fails, askQuestion never runs and getNonce hides the progress
        // itself.
        getNonce(C.NONCE_ASK, object : CompleteCallBack {
            override fun onComplete(response: Any?) {
                askQuestion(response as String)
            }
        })
    }

    /**
     * Passes for any chosen category except the id -1 hint. On failure it shows the topic error
     * label, which the adapter's isEnabled hides again.
     */
    private fun validateMavzu(): Boolean {
        val category: Category = spinner.selectedItem as Category
        if (category.id != -1L) {
            return true
        }
        til_mavzu.error = "Савол мавзусини танланг"
        til_mavzu.visibility = View.VISIBLE
        return false
    }

    private fun askQuestion(nonce: String) {
        val questionRequest = QuestionRequest()
        // The stored patta comes from the obscured preferences file, with an empty string if none
        // is saved.
        questionRequest.patta = ObscuredSharedPreferences(
            applicationContext,
            this.getSharedPreferences(C.MY_PREFS_FILE_NAME, Context.MODE_PRIVATE)
        ).getString(C.PATTA, "")
        questionRequest.nonce = nonce
        val category = spinner.selectedItem as Category
        questionRequest.category = category.id
        questionRequest.title = et_title!!.text.toString()
        questionRequest.content = et_content!!.text.toString()
        questionRequest.publish = cb_public.isChecked
        val gson = Gson()
        // The request is sent as JSON to getSignedString. Elements 0 and 1 of the result are
        // passed, in that order, as the two arguments of ask.
        val signedString = ApiService.getSignedString(gson.toJson(questionRequest))

        val call = ApiService.provideApiService().ask(signedString[0], signedString[1])
        call.enqueue(object : CallbackWithRetry<QuestionResponse>() {
            override fun onResponse(call: Call<QuestionResponse>, response: Response<QuestionResponse>) {
                 showProgress(false)
                // There are three outcomes. An error body gives the no-connection toast. A status
                // equal to C.ERROR, ignoring case, shows the server's error text. Anything else
                // counts as success: the returned savol id is stored, a confirmation appears and
                // the activity closes.
                if (response.errorBody() != null) {
                    Toast.makeText(this@AskQuestionActivity, R.string.no_connection, Toast.LENGTH_SHORT).show()
                } else if (C.ERROR.equals(response.body()!!.status!!, ignoreCase = true)) {
                    Toast.makeText(this@AskQuestionActivity, response.body()!!.error, Toast.LENGTH_LONG).show()
                } else {
                    questionRequest.id = response.body()!!.savol
                    Toast.makeText(this@AskQuestionActivity, "Савол юборилди", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }

            // A transport failure restores the form and shows the throwable's message. It also
            // shows an indefinite snackbar on R.id.recyclerView, whose action calls retry on the
            // same call.
            override fun onFailure(call: Call<QuestionResponse>, t: Throwable) {
                showProgress(false)
                Toast.makeText(this@AskQuestionActivity, t.message, Toast.LENGTH_SHORT).show()
                val mySnackbar = Snackbar.make(findViewById<XRecyclerView>(R.id.recyclerView)!!, R.string.no_connection, Snackbar.LENGTH_INDEFINITE)
                mySnackbar.setAction("ТАКРОРЛАНГ") { retry(call) }
                mySnackbar.show()
            }
        })
    }

    private fun validateTitle(): Boolean {
        // The trim drops every character up to and including space, so a title of only spaces or
        // control characters counts as empty. The error is cleared to null before the new message
        // is set.
        if (TextUtils.isEmpty(et_title.text.toString().trim { it <= ' ' })) {
            til_title.error = null
            til_title.error = "Савол сарлавҳасини киритинг"
            requestFocus(et_title)
            return false
        } else {
            // Turning error display off removes any earlier title error once the title is valid.
            til_title.isErrorEnabled = false
        }
        return true
    }

    private fun validateContent(): Boolean {
        // Only the emptiness check uses trimmed text. The length limits count the raw text,
        // trailing spaces included. For example, 69 characters fails, 70 and 2000 pass, and 2001
        // fails.
        if (TextUtils.isEmpty(et_content.text.toString().trim { it <= ' ' })) {
            til_content.error = null
            til_content.error = "Савол матнини киритинг"
            requestFocus(et_content)
        } else if (et_content.text.toString().length < 70) {
            til_content.error = null
            til_content.error = "Савол матни камида 70 белгидан иборат бўлиши керак"
            requestFocus(et_content)
        } else if (et_content.text.toString().length > 2000) {
            til_content.error = null
            til_content.error = "Савол матни 2000 дан кўп белгидан иборат"
            requestFocus(et_content)
        } else {
            til_content.isErrorEnabled = false
            return true
        }
        return false
    }

    /**
     * The soft keyboard is forced visible only when the view actually took focus.
     */
    private fun requestFocus(view: View) {
        if (view.requestFocus()) {
            window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
    }

    /**
     * Builds a Query whose method is typeNonce, signs its JSON the same way askQuestion does, and
     * requests a nonce. Only a success reply reaches completeCallBack.
     */
    private fun getNonce(typeNonce: String, completeCallBack: CompleteCallBack) {
        val query = Query()
        query.method = typeNonce
        val gson = Gson()
        val signedString = ApiService.getSignedString(gson.toJson(query))

        val call = ApiService.provideApiService().getNonce(signedString[0], signedString[1])
        call.enqueue(object : CallbackWithRetry<Nonce>() {
            override fun onResponse(call: Call<Nonce>, response: Response<Nonce>) {
                // Progress is hidden when no question is sent after the nonce reply; while it is
                // sent, the form stays hidden.
                if (response.errorBody() != null) {
                    showProgress(false)
                    Toast.makeText(this@AskQuestionActivity, R.string.no_connection, Toast.LENGTH_SHORT).show()
                } else if (C.ERROR.equals(response.body()!!.status!!, ignoreCase = true)) {
                    showProgress(false)
                    Toast.makeText(this@AskQuestionActivity, response.body()!!.error, Toast.LENGTH_SHORT).show()
                } else {
                    // On success the nonce is passed on while the progress stays shown, because
                    // askQuestion hides it when the question's own reply arrives.
                    completeCallBack.onComplete(response.body()!!.nonce!!)
                }
            }

            // A failure here ends the send attempt. The form comes back, and the snackbar's retry
            // resends only the nonce request.
            override fun onFailure(call: Call<Nonce>, t: Throwable) {
                showProgress(false)
                Toast.makeText(this@AskQuestionActivity, t.message, Toast.LENGTH_SHORT).show()
                val mySnackbar = Snackbar.make(findViewById<XRecyclerView>(R.id.recyclerView)!!, R.string.no_connection, Snackbar.LENGTH_INDEFINITE)
                mySnackbar.setAction("ТАКРОРЛАНГ") { retry(call) }
                mySnackbar.show()
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // If the login screen returns anything other than RESULT_OK, the activity closes, so the
        // form is never used without a login.
        if (requestCode == C.REQUEST_CODE_LOGIN) {
            if (resultCode != Activity.RESULT_OK) {
                finish()
            }
        }
    }
}
