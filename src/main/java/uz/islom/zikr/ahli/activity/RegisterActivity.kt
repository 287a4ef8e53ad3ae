/*
 * Runs a sign-up screen in three stages. A button click runs the validators in this order: email,
 * password, confirmation, name. The first one that fails stops the submit. When all pass, getNonce
 * signs a query, shows the progress view and requests a nonce. Through CompleteCallBack it hands
 * the nonce to register, which signs the form as JSON and sends it. A non-empty returned patta is
 * stored with the login and password, and MainActivity is opened. The progress view is shown in
 * getNonce. It stays up through the nonce's success path and is hidden by each error path and by
 * register's response.
 */
package uz.islom.zikr.ahli.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.jcodecraeer.xrecyclerview.XRecyclerView

import retrofit2.Call
import retrofit2.Response

import uz.islom.zikr.ahli.R
import uz.islom.zikr.ahli.backend.ApiService
import uz.islom.zikr.ahli.callback.CallbackWithRetry
import uz.islom.zikr.ahli.callback.CompleteCallBack
import uz.islom.zikr.ahli.constant.C
import uz.islom.zikr.ahli.model.Nonce
import uz.islom.zikr.ahli.model.Query
import uz.islom.zikr.ahli.model.Register
import uz.islom.zikr.ahli.model.RegisterResponse
import uz.islom.zikr.ahli.preference.ObscuredSharedPreferences

/**
 * A registration screen: validates the form, fetches a nonce and registers the user.
 */
class RegisterActivity : AppCompatActivity(), C {
    /**
     * Form and progress views are looked up in onCreate and dereferenced with !! everywhere else,
     * so every method using them must run after onCreate.
     */
    private var mProgressView: View? = null
    private var mLoginFormView: View? = null
    private var input_layout_email: TextInputLayout? = null
    private var input_layout_password: TextInputLayout? = null
    private var input_layout_name: TextInputLayout? = null
    private var input_layout_password_confirm: TextInputLayout? = null
    private var input_password: TextInputEditText? = null
    private var check_password: TextInputEditText? = null
    private var input_email: TextInputEditText? = null
    private var reg_name: TextInputEditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)
        // The toolbar, form and progress ids come from the uz.islom.savollar R class, while the
        // other ids come from this package's R.
        setSupportActionBar(findViewById<Toolbar>(uz.islom.savollar.R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // Set up the login form.
        mLoginFormView = findViewById(uz.islom.savollar.R.id.login_form)
        mProgressView = findViewById(uz.islom.savollar.R.id.login_progress)
        reg_name = findViewById(R.id.reg_name)
        input_layout_name = findViewById(R.id.input_layout_name)
        input_email = findViewById(R.id.input_email)
        input_layout_email = findViewById(R.id.input_layout_email)
        input_password = findViewById(R.id.input_password)
        input_layout_password = findViewById(R.id.input_layout_password)
        check_password = findViewById(R.id.check_password)
        input_layout_password_confirm = findViewById(R.id.input_layout_password_confirm)
        val btn = findViewById<View>(R.id.btn_signup)
        btn.setOnClickListener {
            submitForm()
        }

    }

    /**
     * The validators short-circuit in order, so only the first failing field gets an error message
     * and focus. For example, a bad email leaves the password fields unchecked.
     */
    private fun submitForm() {
        if (!validateEmail()) {
            return
        }
        if (!validatePassword()) {
            return
        }
        if (!validateConfirmPassword()) {
            return
        }

        if (!validateName()) {
            return
        }

        // The callback casts the response to String, so it relies on getNonce passing the nonce
        // itself as its argument.
        getNonce(C.NONCE_REGISTER, object : CompleteCallBack {
            override fun onComplete(response: Any?) {
                val nonce = response as String
                register(nonce)
            }
        })

    }

    private fun register(nonce: String) {
        val register = Register()
        register.email = input_email!!.text.toString()
        // Login and email both take the same raw email text, which is not the trimmed string
        // checked in validateEmail.
        register.login = input_email!!.text.toString()
        register.name = reg_name!!.text.toString()
        register.passw = input_password!!.text.toString()
        register.nonce = nonce
        register.isSendCredentialsViaEmail = true
        val json = Gson().toJson(register)
        // The signed request is the first two elements of the returned array, passed in that order
        // as the two arguments of the register call.
        val data: Array<String> = ApiService.getSignedString(json)
        val call = ApiService.provideApiService().register(
            data[0], data[1])
        call.enqueue(object : CallbackWithRetry<RegisterResponse?>() {
            override fun onResponse(call: Call<RegisterResponse?>, response: Response<RegisterResponse?>) {
                // The progress view is hidden first, so every outcome below returns the user to
                // the form.
                showProgress(false)
                // In Retrofit a non-null error body means a non-successful HTTP status, which is
                // reported with the generic no-connection message.
                if (response.errorBody() != null) {
                    Toast.makeText(this@RegisterActivity, R.string.no_connection,
                        Toast.LENGTH_SHORT).show()
                    return
                }
                // The status is compared with C.ERROR ignoring case, and a match shows the
                // server's error text. The !! calls assume a successful response always carries a
                // body with a status.
                if (C.ERROR.equals(response.body()!!.status!!, ignoreCase = true)) {
                    Toast.makeText(this@RegisterActivity, response.body()!!.error,
                        Toast.LENGTH_LONG).show()
                    return
                }
                val registerResponse = response.body()
                val prefs = ObscuredSharedPreferences(
                    applicationContext, getSharedPreferences(
                        C.MY_PREFS_FILE_NAME,
                        MODE_PRIVATE
                    )
                )
                val patta = registerResponse!!.patta
                // If patta is null or empty, nothing is saved and there is no navigation, so the
                // user simply stays on the visible form.
                if (!TextUtils.isEmpty(patta)) {
                    val editor = prefs.edit()
                    editor.putString(C.PATTA, patta)
                    editor.putString(C.LOGIN, register.login)
                    // The password saved here is the untrimmed text sent to the server.
                    editor.putString(C.PASSWORD, register.passw)
                    editor.apply()

                    Toast.makeText(this@RegisterActivity, "Тизимга муваффақиятли кирилди!!!",
                        Toast.LENGTH_SHORT).show()
                    // RESULT_OK is set before finish so that a caller that started this screen for
                    // a result sees success, even though MainActivity is also launched.
                    setResult(Activity.RESULT_OK)
                    startActivity(Intent(this@RegisterActivity, MainActivity::class.java))
                    finish()
                }
            }

            override fun onFailure(call: Call<RegisterResponse?>, t: Throwable) {
                showProgress(false)
                Toast.makeText(this@RegisterActivity, t.message, Toast.LENGTH_SHORT).show()
                // The indefinite Snackbar is anchored to the recyclerView view found with !!. Its
                // action passes the same call to retry, which is inherited from CallbackWithRetry.
                Snackbar.make(findViewById<XRecyclerView>(R.id.recyclerView)!!, R.string.no_connection,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction("ТАКРОРЛАНГ") { retry(call) }.show()
            }
        })
    }

    private fun getNonce(typeNonce: String, completeCallBack: CompleteCallBack) {
        val query = Query()
        query.method = typeNonce
        val req = Gson().toJson(query)
        val data: Array<String> = ApiService.getSignedString(req)
        // The progress view is shown before the request and is not hidden on success. It stays
        // visible until register's callback hides it.
        showProgress(true)
        val call = ApiService.provideApiService().getNonce(
            data[0], data[1])
        call.enqueue(object : CallbackWithRetry<Nonce?>() {
            override fun onResponse(call: Call<Nonce?>, response: Response<Nonce?>) {
                // Both failure branches hide the progress view themselves because the success path
                // leaves it showing.
                if (response.errorBody() != null) {
                    showProgress(false)
                    Toast.makeText(this@RegisterActivity, R.string.no_connection,
                        Toast.LENGTH_SHORT).show()
                    return
                }
                if (C.ERROR.equals(response.body()!!.status!!, ignoreCase = true)) {
                    showProgress(false)
                    Toast.makeText(this@RegisterActivity, response.body()!!.error,
                        Toast.LENGTH_SHORT).show()
                    return
                }
                // The nonce is forwarded with !!, so a successful body without a nonce throws
                // instead of calling back.
                completeCallBack.onComplete(response.body()!!.nonce!!)
            }

            override fun onFailure(call: Call<Nonce?>, t: Throwable) {
                showProgress(false)
                Toast.makeText(this@RegisterActivity, t.message, Toast.LENGTH_SHORT).show()
                Snackbar.make(findViewById<XRecyclerView>(R.id.recyclerView)!!, R.string.no_connection,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction("ТАКРОРЛАНГ") { retry(call) }.show()
            }
        })
    }

    private fun isValidEmail(email: String): Boolean {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    private fun validateName(): Boolean {
        // Trimming with it <= ' ' strips spaces and control characters at both ends. The name must
        // then have at least three characters. For example, "  ab " trims to "ab", which has
        // length 2 and fails.
        if (reg_name!!.text.toString().trim { it <= ' ' }.isEmpty()) {
            // Any previous message is cleared before the new one is set.
            input_layout_name!!.error = null
            input_layout_name!!.error = getString(R.string.err_msg_name)
            requestFocus(reg_name!!)
            return false
        }
        if (reg_name!!.text.toString().trim { it <= ' ' }.length < 3) {
            input_layout_name!!.error = null
            input_layout_name!!.error = getString(R.string.err_msg_name_length)
            requestFocus(reg_name!!)
            return false
        }
        // Disabling the error removes a message left over from an earlier failed attempt.
        input_layout_name!!.isErrorEnabled = false
        return true
    }

    private fun validateEmail(): Boolean {
        // An empty string also fails isValidEmail, so the isEmpty check only short-circuits the
        // pattern match.
        val email = input_email!!.text.toString().trim { it <= ' ' }
        if (email.isEmpty() || !isValidEmail(email)) {
            input_layout_email!!.error = null
            input_layout_email!!.error = getString(R.string.err_msg_email)
            requestFocus(input_email!!)
            return false
        } else {
            input_layout_email!!.isErrorEnabled = false
        }
        return true
    }

    private fun validatePassword(): Boolean {
        if (input_password!!.text.toString().trim { it <= ' ' }.isEmpty()) {
            input_layout_password!!.error = null
            input_layout_password!!.error = getString(R.string.err_msg_password)
            requestFocus(input_password!!)
            return false
        }
        // The password needs at least six characters after trimming. For example, " 12345 " trims
        // to "12345", which has length 5 and fails.
        if (input_password!!.text.toString().trim { it <= ' ' }.length < 6) {
            input_layout_password!!.error = null
            input_layout_password!!.error = getString(R.string.err_msg_password_length)
            requestFocus(input_password!!)
            return false
        } else {
            input_layout_password!!.isErrorEnabled = false
        }
        return true
    }

    private fun validateConfirmPassword(): Boolean {
        // Both fields are trimmed before comparing, so "abc123 " and "abc123" count as matching.
        val password = input_password!!.text.toString().trim { it <= ' ' }
        val confirmPassword = check_password!!.text.toString().trim { it <= ' ' }
        if (password != confirmPassword) {
            input_layout_password_confirm!!.error = null
            input_layout_password_confirm!!.error = getString(R.string.err_msg_password_no_confirmed)
            requestFocus(check_password!!)
            return false
        } else {
            input_layout_password_confirm!!.isErrorEnabled = false
        }
        return true
    }

    private fun requestFocus(view: View) {
        // The soft keyboard is forced visible only when the field actually took focus.
        if (view.requestFocus()) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Back is handled first and finish is then called explicitly; returning true
                // consumes the home item.
                onBackPressed()
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    fun showProgress(show: Boolean) {
        // The view's visibility is switched at once and again when its fade ends. The form fades
        // to alpha 0 while the progress view fades to 1, or the reverse, both over the platform's
        // short animation time.
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)
        mLoginFormView!!.visibility = if (show) View.GONE else View.VISIBLE
        mLoginFormView!!.animate().setDuration(shortAnimTime.toLong()).alpha(
            (if (show) 0 else 1).toFloat()).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                mLoginFormView!!.visibility = if (show) View.GONE else View.VISIBLE
            }
        })
        mProgressView!!.visibility = if (show) View.VISIBLE else View.GONE
        mProgressView!!.animate().setDuration(shortAnimTime.toLong()).alpha(
            (if (show) 1 else 0).toFloat()).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                mProgressView!!.visibility = if (show) View.VISIBLE else View.GONE
            }
        })
    }
}
