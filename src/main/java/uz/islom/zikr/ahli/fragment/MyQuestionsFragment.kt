/*
 * Shows the signed-in user's own questions in a paged, pull-to-refresh list, and lets the user
 * delete any of them. onCreateView sets up the XRecyclerView and calls refresh(), so onRefresh
 * runs and fetches the first page through getQuestionsAndAnswers. Each successful page is appended
 * to questionList, which is also the adapter's mValues, and page is advanced. A delete runs in two
 * requests: the trash icon calls getNonce, and only the nonce it returns lets deleteUserQuestion
 * run. Every request body is Gson JSON passed through ApiService.getSignedString, and the two
 * parts of its result become the call's two arguments.
 */
package uz.islom.zikr.ahli.fragment

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatDialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.jcodecraeer.xrecyclerview.ProgressStyle
import com.jcodecraeer.xrecyclerview.XRecyclerView
import com.robertlevonyan.views.customfloatingactionbutton.FloatingActionButton

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import uz.islom.zikr.ahli.R
import uz.islom.zikr.ahli.activity.MainActivity
import uz.islom.zikr.ahli.activity.QuestionDetailActivity
import uz.islom.zikr.ahli.activity.QuestionDetailFragment
import uz.islom.zikr.ahli.app.ZikrAhliApp
import uz.islom.zikr.ahli.backend.ApiService
import uz.islom.zikr.ahli.callback.CallbackWithRetry
import uz.islom.zikr.ahli.callback.CompleteCallBack
import uz.islom.zikr.ahli.constant.C
import uz.islom.zikr.ahli.model.IsAuthenticate
import uz.islom.zikr.ahli.model.Nonce
import uz.islom.zikr.ahli.model.Question
import uz.islom.zikr.ahli.model.QuestionList
import uz.islom.zikr.ahli.preference.ObscuredSharedPreferences
import uz.islom.zikr.ahli.util.Utils

/**
 * Dialog-capable fragment; its list state (questionList, page and the adapter) lives only as long
 * as this instance.
 */
class MyQuestionsFragment : AppCompatDialogFragment() {
    private var rootView: View? = null

    var recyclerViewAdapter: RecyclerViewAdapter? = null
    var recyclerView: XRecyclerView? = null

    /**
     * Backing list that both adapter constructions receive, so clearing mValues on refresh empties
     * this list too, and pages appended here show through the adapter.
     */
    val questionList = ArrayList<Question>()

    /**
     * Index of the next page to request: reset to 0 by a refresh and raised by one after each page
     * that loads successfully.
     */
    var page = 0L
    /**
     * When true, tapping a row replaces the child detail container in place; otherwise the detail
     * activity is started.
     */
    var mTwoPane = false

    /**
     * Reports true only when there is an active network and it says it is connected; onFailure
     * uses it to choose between a Snackbar and an immediate retry.
     */
    private fun isConnectedToInternet(): Boolean {
        val connectivityManager =
            ZikrAhliApp.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        return activeNetwork != null && activeNetwork.isConnected
    }

    /**
     * Sends the signed delete request for one question, using the nonce from getNonce and the
     * token stored under C.PATTA in the obscured preferences; question must not be null because
     * its id is read with !!.
     */
    private fun deleteUserQuestion(question: Question?, nonce: String) {
        val deleteQuery = DeleteQuery()
        val applicationContext = ZikrAhliApp.context
        val sharedPreferences = ZikrAhliApp.context.getSharedPreferences(C.MY_PREFS_FILE_NAME, Context.MODE_PRIVATE)
        val preferences = ObscuredSharedPreferences(applicationContext, sharedPreferences)
        deleteQuery.id = question!!.id
        deleteQuery.nonce = nonce
        deleteQuery.patta = preferences.getString(C.PATTA, "")
        val json = Gson().toJson(deleteQuery)
        val signedString = ApiService.getSignedString(json)
        ApiService.provideApiService().deleteUserQuestion(signedString[0], signedString[1])
            .enqueue(object : Callback<IsAuthenticate?> {
                override fun onResponse(call: Call<IsAuthenticate?>, response: Response<IsAuthenticate?>) {
                    // A non-null error body means a non-success HTTP reply, which gets the generic
                    // no-connection toast; an error status shows the server's message, and only
                    // other replies remove the row.
                    if (response.errorBody() != null) {
                        Toast.makeText(ZikrAhliApp.context, R.string.no_connection, Toast.LENGTH_SHORT)
                            .show()
                    } else if (C.ERROR.equals(response.body()!!.status!!, ignoreCase = true)) {
                        Toast.makeText(
                            ZikrAhliApp.context,
                            response.body()!!.error,
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        // remove() matches by Question equality, and because mValues is
                        // questionList, the deleted item also leaves the backing list that later
                        // pages are appended to.
                        this@MyQuestionsFragment.recyclerViewAdapter!!.mValues.remove(question)
                        this@MyQuestionsFragment.recyclerViewAdapter!!.notifyDataSetChanged()
                    }
                }

                // A transport failure shows the throwable's message and leaves the list unchanged.
                override fun onFailure(call: Call<IsAuthenticate?>, t: Throwable) {
                    Toast.makeText(ZikrAhliApp.context, t.message, Toast.LENGTH_SHORT).show()
                }
            })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.question_list, container, false)
        // The ask-question button in the shared list layout is hidden here, because this screen
        // only lists and deletes.
        val fab = rootView!!.findViewById<FloatingActionButton>(uz.islom.savollar.R.id.btn_ask_question)
        fab.visibility = View.GONE
        initXRecyclerView()
        return rootView
    }

    /**
     * Configures the list's pull-to-refresh and load-more behaviour, then starts the first load.
     */
    private fun initXRecyclerView() {
        val layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView = rootView!!.findViewById(uz.islom.savollar.R.id.recyclerView)
        recyclerView!!.layoutManager = layoutManager
        recyclerView!!.setRefreshProgressStyle(ProgressStyle.BallSpinFadeLoader)
        recyclerView!!.setLoadingMoreProgressStyle(7)
        recyclerView!!.setArrowImageView(R.drawable.iconfont_downgrey)
        recyclerView!!.defaultFootView.setLoadingHint(getString(R.string.refreshing))
        recyclerView!!.defaultFootView.setNoMoreHint(getString(R.string.refresh_done))
        recyclerView!!.setLimitNumberToCallLoadMore(2)
        recyclerView!!.setLoadingListener(object : XRecyclerView.LoadingListener {
            // On the first refresh the adapter is still null, so it is created over the empty
            // questionList. A later refresh clears the no-more flag and the list and resets page
            // to 0, so loading starts again from the first page.
            override fun onRefresh() {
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
        // refresh() fires onRefresh, so the first page is requested while the view is still being
        // created.
        recyclerView!!.refresh()
    }

    /**
     * Requests the page held in page, with q_only set to false, and merges the result into the
     * list.
     */
    private fun getQuestionsAndAnswers() {
        val sharedPreferences = context!!.getSharedPreferences(C.MY_PREFS_FILE_NAME, Context.MODE_PRIVATE)
        val preferences = ObscuredSharedPreferences(
            context!!, sharedPreferences
        )
        val query = Query()
        query.start = 0
        query.page = page
        query.patta = preferences.getString(C.PATTA, "")
        query.q_only = false
        val userQuest = Gson().toJson(query)
        val signedString = ApiService.getSignedString(userQuest)
        ApiService.provideApiService().getUserQuestionsAnswers(signedString[0], signedString[1])
            .enqueue(object : CallbackWithRetry<QuestionList?>() {
                override fun onResponse(call: Call<QuestionList?>, response: Response<QuestionList?>) {
                    // On an error reply, both the refresh and the load-more spinners are stopped,
                    // because this method cannot tell which one made the request.
                    if (response.errorBody() != null) {
                        Toast.makeText(
                            ZikrAhliApp.context,
                            R.string.no_connection,
                            Toast.LENGTH_SHORT
                        ).show()
                        recyclerView!!.refreshComplete()
                        recyclerView!!.loadMoreComplete()
                    } else {
                        // An error status shows its message and comes without questions; the
                        // refresh or load-more it answered ends there.
                        if (C.ERROR.equals(response.body()!!.status!!, ignoreCase = true)) {
                            Toast.makeText(
                                ZikrAhliApp.context,
                                response.body()!!.error,
                                Toast.LENGTH_SHORT
                            ).show()
                            recyclerView!!.refreshComplete()
                            recyclerView!!.loadMoreComplete()
                            return
                        }
                        // Example: page 0 returns 20 questions, so loadMoreComplete runs, page
                        // becomes 1 and the list holds 20; if the next load-more returns 7,
                        // setNoMore(true) stops further loads, page becomes 2 and the list holds
                        // 27.
                        val questions = response.body()!!.questions!!
                        // A page shorter than 20 items means there is nothing more to load
                        if (questions.size < 20) {
                            recyclerView!!.setNoMore(true)
                        } else {
                            recyclerView!!.loadMoreComplete()
                        }
                        // Only a reply to page 0 ends the pull-to-refresh indicator; later pages
                        // end the load-more footer above instead.
                        if (page == 0L && recyclerViewAdapter != null) {
                            recyclerView!!.refreshComplete()
                        }
                        page += 1
                        questionList.addAll(questions)
                        // Fallback that attaches an adapter if a response arrives before one
                        // exists; it wraps the same questionList.
                        if (recyclerViewAdapter == null) {
                            recyclerViewAdapter = RecyclerViewAdapter(questionList)
                            recyclerView!!.adapter = recyclerViewAdapter
                        }
                        recyclerViewAdapter!!.notifyDataSetChanged()
                    }
                }

                // When offline, an indefinite Snackbar waits for the user to tap retry; when a
                // network is present, the call is retried at once through CallbackWithRetry.retry.
                override fun onFailure(call: Call<QuestionList?>, t: Throwable) {
                    if (!isConnectedToInternet()) {
                        Snackbar.make(recyclerView!!, R.string.no_connection, Snackbar.LENGTH_INDEFINITE)
                            .setAction("ТАКРОРЛАНГ", object : View.OnClickListener {
                                override fun onClick(v: View) {
                                    retry(call)
                                }
                            })
                            .show()
                    } else {
                        retry(call)
                    }
                }
            })
    }

    /**
     * Asks the server for a one-time nonce bound to the method name typeNonce and the item id.
     * completeCallBack receives the nonce string only on success, so on any error or failure the
     * follow-up action never runs.
     */
    private fun getNonce(typeNonce: String, id: Long, completeCallBack: CompleteCallBack) {
        val deleteQuery = DeleteNonceQuery()
        deleteQuery.method = typeNonce
        deleteQuery.id = id
        val json = Gson().toJson(deleteQuery)
        val signedString = ApiService.getSignedString(json)
        ApiService.provideApiService().getNonce(signedString[0], signedString[1]).enqueue(object : Callback<Nonce?> {
            override fun onResponse(call: Call<Nonce?>, response: Response<Nonce?>) {
                if (response.errorBody() != null) {
                    Toast.makeText(ZikrAhliApp.context, R.string.no_connection, Toast.LENGTH_SHORT)
                        .show()
                } else if (C.ERROR.equals(response.body()!!.status!!, ignoreCase = true)) {
                    Toast.makeText(
                        ZikrAhliApp.context,
                        response.body()!!.error,
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    completeCallBack.onComplete(response.body()!!.nonce!!)
                }
            }

            override fun onFailure(call: Call<Nonce?>, t: Throwable) {
                Toast.makeText(ZikrAhliApp.context, R.string.no_connection, Toast.LENGTH_SHORT)
                    .show()
            }
        })
    }

    /**
     * Inner class, so it can reach the fragment's getNonce, deleteUserQuestion, mTwoPane,
     * childFragmentManager and activity; mValues is the list passed in, not a copy.
     */
    inner class RecyclerViewAdapter(val mValues: MutableList<Question>) :
        RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.question_list_content, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return mValues.size
        }

        /**
         * Binds one row; category, date and author must be non-null because each is read with !!.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.mItem = mValues[position]
            holder.tvTitle.text = mValues[position].title
            holder.tvCategory.text = mValues[position].category!!.name
            holder.tvDate.text = Utils.formatDate(mValues[position].date!!)
            holder.tvAuthor.text = mValues[position].author!!.name
            holder.tvViewCount.text = Utils.formatNumber(mValues[position].views)
            // The trash icon deletes the question with a "delq" nonce issued for its id.
            holder.ivTrash.visibility = View.VISIBLE
            holder.ivTrash.setOnClickListener {
                // mItem is read when the click happens, so a recycled holder deletes the question
                // it currently shows.
                val question = holder.mItem!!
                getNonce(C.NONCE_DELETE_QUESTION, question.id, object : CompleteCallBack {
                    override fun onComplete(response: Any?) {
                        // The nonce comes back as Any? and is cast to String before the delete
                        // request is built.
                        deleteUserQuestion(question, response as String)
                    }
                })
            }
            holder.mView.setOnClickListener { view ->
                if (mTwoPane) {
                    // The detail fragment is placed with the child fragment manager, so it lives
                    // inside this fragment's container.
                    val fragment = QuestionDetailFragment(holder.mItem!!)
                    childFragmentManager.beginTransaction().replace(R.id.question_detail_container, fragment).commit()
                } else {
                    val context = view.context
                    val intent = Intent(context, QuestionDetailActivity::class.java)
                    // The question is passed as a Serializable extra under ARG_ITEM. The
                    // result comes back to the activity under DETAIL_REQUEST_CODE, not to this
                    // fragment.
                    intent.putExtra(QuestionDetailFragment.ARG_ITEM, holder.mItem)
                    activity!!.startActivityForResult(intent, MainActivity.DETAIL_REQUEST_CODE)
                }
            }
        }

        /**
         * Caches the row's views once at creation; mItem is refreshed on every bind and is what
         * the click handlers use.
         */
        inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
            val tvCategory: TextView = mView.findViewById(R.id.tv_category)
            val tvDate: TextView = mView.findViewById(R.id.tv_question_date)
            val tvAuthor: TextView = mView.findViewById(R.id.tv_question_author)
            val tvTitle: TextView = mView.findViewById(R.id.tv_title)
            val tvViewCount: TextView = mView.findViewById(R.id.tv_view_count)
            val ivTrash: ImageView = mView.findViewById(R.id.iv_trash)
            var mItem: Question? = null

            /**
             * Appends the bound category text to the default description, which makes a holder
             * easy to identify in logs.
             */
            override fun toString(): String {
                return super.toString() + " '" + tvCategory.text + "'"
            }
        }
    }
}
