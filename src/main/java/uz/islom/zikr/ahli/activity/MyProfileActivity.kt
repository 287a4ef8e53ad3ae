/*
 * Builds a two-tab pager whose titles come from string resources and whose pages are fresh
 * fragments, then links the tab strip to it.
 */
package uz.islom.zikr.ahli.activity

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter

import kotlinx.android.synthetic.main.activity_my_profile.*

import uz.islom.zikr.ahli.R
import uz.islom.zikr.ahli.fragment.MyQuestionsFragment
import uz.islom.zikr.ahli.fragment.MyQuestionsWithoutAnswersFragment

/**
 * The user's own questions in two tabs: all of them, and those still without an answer.
 */
class MyProfileActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_profile)
        setSupportActionBar(findViewById<Toolbar>(uz.islom.savollar.R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Title order must match getItem: index 0 is all questions, index 1 the unanswered ones.
        val titles = arrayOf(getString(R.string.my_questions), getString(R.string.my_questions_without_answers))
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the shown tab is resumed; the other is
        // held at STARTED.
        view_pager.adapter = object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount() = titles.size

            override fun getItem(position: Int): Fragment =
                if (position == 0) MyQuestionsFragment() else MyQuestionsWithoutAnswersFragment()

            override fun getPageTitle(position: Int) = titles[position]
        }
        // setupWithViewPager makes one tab per page, labelled by getPageTitle.
        tabs.setupWithViewPager(view_pager)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
