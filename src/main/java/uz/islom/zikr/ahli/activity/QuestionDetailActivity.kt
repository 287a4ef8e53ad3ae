package uz.islom.zikr.ahli.activity

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import uz.islom.zikr.ahli.R
import uz.islom.zikr.ahli.model.Question

/**
 * Shows one question in a QuestionDetailFragment: the one passed as the "question" extra, or,
 * for a portal link (deep link), the one the fragment fetches for the intent's data.
 */
class QuestionDetailActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_question_detail)
        setSupportActionBar(findViewById<Toolbar>(uz.islom.savollar.R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // After recreation the fragment manager restores the fragment on its own; adding it again
        // would stack a second one.
        if (savedInstanceState == null) {
            // A missing extra casts to null, and the intent's data string (the deep link) is used
            // instead.
            val question = intent.getSerializableExtra(QuestionDetailFragment.ARG_ITEM) as Question?
            val fragment = if (question != null) QuestionDetailFragment(question) else QuestionDetailFragment(intent.dataString)
            supportFragmentManager.beginTransaction()
                .add(R.id.question_detail_container, fragment)
                .commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
