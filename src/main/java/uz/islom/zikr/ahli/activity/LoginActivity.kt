/*
 * Validates the form fields locally, then sends a signed JSON request through ApiService and acts
 * on the response's status. While a login runs, a progress view replaces the form. On success the
 * login stores the returned patta, the credentials, user id and name through
 * ObscuredSharedPreferences, then finishes with RESULT_OK. A recovery request needs only a valid
 * e-mail and reports every outcome in a toast. Both callbacks extend CallbackWithRetry, whose
 * retry the login Snackbar uses.
 */
package uz.islom.zikr.ahli.activity

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import kotlinx.android.synthetic.main.activity_login.*

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Response

import uz.islom.zikr.ahli.R
import uz.islom.zikr.ahli.backend.ApiService
import uz.islom.zikr.ahli.backend.show
import uz.islom.zikr.ahli.callback.CallbackWithRetry
import uz.islom.zikr.ahli.constant.C
import uz.islom.zikr.ahli.model.Authenticate
import uz.islom.zikr.ahli.model.ResetPasswordResponse
import uz.islom.zikr.ahli.preference.ObscuredSharedPreferences

/**
 * A login screen: logs in with e-mail and password, or has a new password sent to the e-mail.
 */
class LoginActivity : AppCompatActivity(), C {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        setSupportActionBar(findViewById<Toolbar>(uz.islom.savollar.R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        btn_login.setOnClickListener { submitForm() }
        btn_restore.setOnClickListener { restorePassword() }
    }

    private fun submitForm() {
        // The || short-circuits: with a bad e-mail the password is not checked, so only the e-mail
        // field shows an error.
        if (!validateEmail() || !validatePassword()) {
            return
        }
        val login = input_email.text.toString().trim { it <= ' ' }
        // The password is sent as typed, untrimmed, although validatePassword measures its trimmed
        // length.
        val password = input_password.text.toString()
        val data = ApiService.getSignedString(JSONObject().put(C.LOGIN, login).put(C.PASSWORD, password).toString())
        // Every callback path below calls showProgress(false), so the form comes back whatever the
        // outcome.
        showProgress(true)
        ApiService.provideApiService().authenticate(data[0], data[1]).enqueue(object : CallbackWithRetry<Authenticate>() {
            override fun onResponse(call: Call<Authenticate>, response: Response<Authenticate>) {
                showProgress(false)
                // An HTTP error body is reported as no connection, not as a server message.
                if (response.errorBody() != null) {
                    Toast.makeText(this@LoginActivity, R.string.no_connection, Toast.LENGTH_SHORT).show()
                    return
                }
                // On success the body and its status are required; !! throws if either is missing,
                // and the status is then compared with C.ERROR ignoring case.
                val authenticate = response.body()!!
                if (C.ERROR.equals(authenticate.status!!, ignoreCase = true)) {
                    Toast.makeText(this@LoginActivity, authenticate.error, Toast.LENGTH_LONG).show()
                    return
                }
                // apply writes in the background; each value is encrypted under its key, and
                // USER_ID is stored as the text of the number.
                ObscuredSharedPreferences(applicationContext, getSharedPreferences(C.MY_PREFS_FILE_NAME, MODE_PRIVATE))
                    .edit()
                    .putString(C.PATTA, authenticate.patta)
                    .putString(C.LOGIN, login)
                    .putString(C.PASSWORD, password)
                    .putLong(C.USER_ID, authenticate.id)
                    .putString(C.USER_NAME, authenticate.name)
                    .apply()

                Toast.makeText(this@LoginActivity, "Тизимга муваффақиятли кирилди!!!", Toast.LENGTH_SHORT).show()
                // A caller that started this screen for a result learns that the login succeeded.
                setResult(Activity.RESULT_OK)
                finish()
            }

            override fun onFailure(call: Call<Authenticate>, t: Throwable) {
                showProgress(false)
                // The Snackbar stays until its action is tapped, which hands the failed call to
                // retry.
                Snackbar.make(login_form, R.string.no_connection, Snackbar.LENGTH_INDEFINITE)
                    .setAction("ТАКРОРЛАНГ") { retry(call) }.show()
            }
        })
    }

    /**
     * Only the e-mail is validated and no progress is shown; the toast arrives when the request
     * ends.
     */
    private fun restorePassword() {
        if (!validateEmail()) {
            return
        }
        val data = ApiService.getSignedString(
            JSONObject().put(C.LOGIN, input_email.text.toString().trim { it <= ' ' }).toString())
        ApiService.provideApiService().restorePassword(data[0], data[1]).enqueue(object : CallbackWithRetry<ResetPasswordResponse>() {
            override fun onResponse(call: Call<ResetPasswordResponse>, response: Response<ResetPasswordResponse>) {
                // Cases are tried in order: a transport error first, then an error status with its
                // server message, else the success text.
                val message = when {
                    response.errorBody() != null -> getString(R.string.no_connection)
                    C.ERROR.equals(response.body()!!.status!!, ignoreCase = true) -> response.body()!!.error
                    else -> "Янги парол электрон почтангизга юборилди"
                }
                Toast.makeText(this@LoginActivity, message, Toast.LENGTH_LONG).show()
            }

            override fun onFailure(call: Call<ResetPasswordResponse>, t: Throwable) {
                Toast.makeText(this@LoginActivity, R.string.no_connection, Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun validateEmail(): Boolean {
        val email = input_email.text.toString().trim { it <= ' ' }
        return validate(input_layout_email, input_email,
            !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches(), R.string.err_msg_email)
    }

    private fun validatePassword(): Boolean {
        val password = input_password.text.toString().trim { it <= ' ' }
        // The two checks share one layout and && stops at the first failure, so an empty password
        // gets only the missing-password message and, for example, a five-character one gets only
        // the length message.
        return validate(input_layout_password, input_password, password.isNotEmpty(), R.string.err_msg_password) &&
            validate(input_layout_password, input_password, password.length >= 6, R.string.err_msg_password_length)
    }

    /**
     * Shows the message on the field's layout and focuses the field when the value is not valid.
     */
    private fun validate(layout: TextInputLayout, field: TextInputEditText, valid: Boolean, message: Int): Boolean {
        if (valid) {
            layout.isErrorEnabled = false
            return true
        }
        layout.error = null
        layout.error = getString(message)
        // requestFocus is true only when focus moved to the field; only then is the keyboard
        // forced open.
        if (field.requestFocus()) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
        return false
    }

    private fun showProgress(show: Boolean) {
        login_form.show(!show)
        login_progress.show(show)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
