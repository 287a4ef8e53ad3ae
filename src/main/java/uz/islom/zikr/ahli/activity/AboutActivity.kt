/*
 * Shows the about layout under a toolbar whose up arrow finishes the activity, so navigation
 * returns to whichever screen started it.
 */
package uz.islom.zikr.ahli.activity

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import uz.islom.zikr.ahli.R

/**
 * About the app and its rules for questions.
 */
class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        setSupportActionBar(findViewById<Toolbar>(uz.islom.savollar.R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Returning true tells the framework the up press was handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
