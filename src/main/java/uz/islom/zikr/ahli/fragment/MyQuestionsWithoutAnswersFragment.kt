/*
 * Loads the questions of the account whose PATTA value is stored in the obscured preferences,
 * pages them into a pull-to-refresh list, and opens a question's details when its row is tapped.
 * initXRecyclerView sets up the list and calls refresh(), which runs onRefresh. onRefresh resets
 * the paging state and calls getQuestionsAndAnswers. That method sends a signed Query for the
 * current page. Its callback appends the returned questions to questionList, which the adapter
 * also shows, and advances page. The only shared state is page and questionList, so every refresh
 * must clear both before the next fetch.
 */
package uz.islom.zikr.ahli.fragment

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.jcodecraeer.xrecyclerview.ProgressStyle
import com.jcodecraeer.xrecyclerview.XRecyclerView
import com.robertlevonyan.views.customfloatingactionbutton.FloatingActionButton
import retrofit2.Call
import retrofit2.Response
import uz.islom.zikr.ahli.R
import uz.islom.zikr.ahli.app.ZikrAhliApp
import uz.islom.zikr.ahli.backend.ApiService
import uz.islom.zikr.ahli.callback.CallbackWithRetry
import uz.islom.zikr.ahli.constant.C
import uz.islom.zikr.ahli.model.Question
import uz.islom.zikr.ahli.model.QuestionList
import uz.islom.zikr.ahli.preference.ObscuredSharedPreferences
import uz.islom.zikr.ahli.util.Utils
import uz.islom.zikr.ahli.activity.MainActivity
import uz.islom.zikr.ahli.activity.QuestionDetailActivity
import uz.islom.zikr.ahli.activity.QuestionDetailFragment

class MyQuestionsWithoutAnswersFragment : AppCompatDialogFragment() {
    /**
     * @return true if we are connected to the internet else false.
     */
    internal val isConnectedToInternet: Boolean
        get() {
            // activeNetworkInfo is null when the device has no active network, so that case
            // returns false before isConnected is read.
            val cm =
                ZikrAhliApp.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = cm.activeNetworkInfo
            return activeNetwork != null && activeNetwork.isConnected
        }

    private lateinit var rootView: View
    private var recyclerView: XRecyclerView? = null
    private var recyclerViewAdapter: RecyclerViewAdapter? = null

    /**
     * Holds the next page to request. It is 0 after a refresh and goes up by one after each
     * successful reply.
     */
    internal var page: Long = 0
    /**
     * This same list instance is handed to the adapter, so clearing the adapter's mValues also
     * empties this list.
     */
    private val questionList = ArrayList<Question>()
    private var mTwoPane: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.question_list, container, false)
        val btnAskQuestion = rootView.findViewById<FloatingActionButton>(uz.islom.savollar.R.id.btn_ask_question)
        btnAskQuestion.visibility = View.GONE
        initXRecyclerView()
        return rootView
    }

    private fun initXRecyclerView() {
        val linearLayoutManager = LinearLayoutManager(activity)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL

        // recyclerView is assigned here, and every later use depends on it with !!, so this method
        // must run before any fetch.
        recyclerView = rootView.findViewById(uz.islom.savollar.R.id.recyclerView)
        recyclerView!!.layoutManager = linearLayoutManager

        recyclerView!!.setRefreshProgressStyle(ProgressStyle.BallSpinFadeLoader)
        recyclerView!!.setLoadingMoreProgressStyle(7)

        recyclerView!!.setArrowImageView(R.drawable.iconfont_downgrey)
        recyclerView!!.defaultFootView.setLoadingHint(getString(R.string.refreshing))
        recyclerView!!.defaultFootView.setNoMoreHint(getString(R.string.refresh_done))
        recyclerView!!.setLimitNumberToCallLoadMore(2)
        recyclerView!!.setLoadingListener(object : XRecyclerView.LoadingListener {

            override fun onRefresh() {
                // With an adapter present, a refresh clears the shared list, lifts the no-more
                // state and rewinds page to 0. On the first refresh there is nothing to clear, so
                // the adapter is only created.
                if (recyclerViewAdapter != null) {
                    recyclerView!!.setNoMore(false)
                    recyclerViewAdapter!!.mValues.clear()
                    recyclerViewAdapter!!.notifyDataSetChanged()
                    page = 0
                } else {
                    recyclerViewAdapter = RecyclerViewAdapter(questionList)
                    recyclerView!!.adapter = recyclerViewAdapter
                }
                getQuestionsAndAnswers()
            }

            override fun onLoadMore() {
                getQuestionsAndAnswers()
            }
        })
        // Shows the refresh header and starts the first load through onRefresh.
        recyclerView!!.refresh()
    }

    private fun getQuestionsAndAnswers() {
        // getContext()!! throws if the fragment is no longer attached when a load is triggered.
        val context = getContext()!!
        val sharedPref = context.getSharedPreferences(C.MY_PREFS_FILE_NAME, Context.MODE_PRIVATE)
        val prefs = ObscuredSharedPreferences(context, sharedPref)
        val query = Query()
        // start is always 0; only page changes between requests.
        query.start = 0
        query.page = page
        // PATTA defaults to an empty string when it has never been stored.
        query.patta = prefs.getString(C.PATTA, "")
        query.q_only = true
        // The JSON of the query is signed, and the first two entries of the result become the two
        // arguments of the request.
        val signedString = ApiService.getSignedString(Gson().toJson(query))
        val call: Call<QuestionList> = ApiService.provideApiService().getUserQuestionsAnswers(signedString[0], signedString[1])

        call.enqueue(object : CallbackWithRetry<QuestionList>() {
            override fun onResponse(call: Call<QuestionList>, response: Response<QuestionList>) {
                // An HTTP error body counts as a connection failure, and the list is left
                // unchanged. Both toasts use the application's context, which a reply that comes
                // after the screen was left still has.
                if (response.errorBody() != null) {
                    Toast.makeText(ZikrAhliApp.context, R.string.no_connection, Toast.LENGTH_SHORT).show()
                    recyclerView!!.refreshComplete()
                    recyclerView!!.loadMoreComplete()
                    return
                }
                // An error status shows a toast and comes without questions; the refresh or
                // load-more it answered ends there.
                if (C.ERROR.equals(response.body()!!.status!!, ignoreCase = true)) {
                    Toast.makeText(ZikrAhliApp.context, response.body()!!.error, Toast.LENGTH_SHORT).show()
                    recyclerView!!.refreshComplete()
                    recyclerView!!.loadMoreComplete()
                    return
                }
                val questions = response.body()!!.questions!!
                // A page with fewer than 20 questions is taken as the last one. For example, 12
                // questions mark the list as having no more, and 20 allow another load-more.
                if (questions.size < 20) recyclerView!!.setNoMore(true)
                else recyclerView!!.loadMoreComplete()
                // A reply to page 0 ends the refresh animation. Because onRefresh creates the
                // adapter before the first fetch, the adapter is already set here on a first load
                // as well.
                if (page == 0L && recyclerViewAdapter != null) recyclerView!!.refreshComplete()
                // page advances before the questions are added. The next load-more then asks for
                // page 1 after page 0, and so on.
                ++page
                questionList.addAll(questions)

                // This creates the adapter if a reply arrives while none exists yet, so that the
                // list is bound to the adapter before it is notified.
                if (recyclerViewAdapter == null) {
                    recyclerViewAdapter = RecyclerViewAdapter(questionList)
                    recyclerView!!.adapter = recyclerViewAdapter
                }
                recyclerViewAdapter!!.notifyDataSetChanged()
            }

            override fun onFailure(call: Call<QuestionList>, t: Throwable) {
                // With no network, the retry waits for the user to press the indefinite snackbar's
                // action. With a network, it runs at once through the retry of CallbackWithRetry.
                if (!isConnectedToInternet) {
                    val snackbar = Snackbar
                        .make(recyclerView!!, R.string.no_connection, Snackbar.LENGTH_INDEFINITE)
                        .setAction("ТАКРОРЛАНГ", object: View.OnClickListener {
                            override fun onClick(view: View) {
                                retry(call)
                            }
                        })
                    snackbar.show()
                } else {
                    retry(call)
                }
            }
        })
    }

    inner class RecyclerViewAdapter(val mValues: MutableList<Question>) : RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.question_list_content, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return mValues.size
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
            // The bound question is kept on the holder, so that the click listener below opens the
            // item the row shows now and not one captured when the listener was first set.
            viewHolder.mItem = mValues[position]
            viewHolder.tvTitle.text = mValues[position].title
            // category, date and author must all be non-null for a question, or binding throws.
            viewHolder.tvCategory.text = mValues[position].category!!.name
            viewHolder.tvDate.text = Utils.formatDate(mValues[position].date!!)
            viewHolder.tvAuthor.text = mValues[position].author!!.name
            viewHolder.tvViewCount.text = Utils.formatNumber(mValues[position].views)

            viewHolder.mView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (mTwoPane) {
                        // In two-pane mode the detail fragment replaces the contents of
                        // question_detail_container inside this fragment's child fragment manager.
                        // Otherwise the question is passed as an extra to a separate detail
                        // activity.
                        val fragment: Fragment = QuestionDetailFragment(viewHolder.mItem!!)
                        childFragmentManager.beginTransaction()
                            .replace(R.id.question_detail_container, fragment)
                            .commit()
                    } else {
                        val intent = Intent(
                            view.context, QuestionDetailActivity::class.java
                        )
                        intent.putExtra(QuestionDetailFragment.ARG_ITEM, viewHolder.mItem)
                        // DETAIL_REQUEST_CODE lets the host activity recognise the result from
                        // the detail screen.
                        activity!!.startActivityForResult(intent, MainActivity.DETAIL_REQUEST_CODE)
                    }
                }
            })
        }

        inner class ViewHolder(val mView: View) :
            RecyclerView.ViewHolder(mView) {
            var mItem: Question? = null

            val tvCategory: TextView = mView.findViewById(R.id.tv_category)
            val tvTitle: TextView = mView.findViewById(R.id.tv_title)
            val tvDate: TextView = mView.findViewById(R.id.tv_question_date)
            val tvAuthor: TextView = mView.findViewById(R.id.tv_question_author)
            val tvViewCount: TextView = mView.findViewById(R.id.tv_view_count)

            override fun toString(): String {
                return super.toString() + " '" + tvCategory.text + "'"
            }
        }
    }
}
