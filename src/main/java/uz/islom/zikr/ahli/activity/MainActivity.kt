/*
 * Shows the main screen. A drawer lists categories read from the local database, and a paged,
 * pull-to-refresh list shows questions fetched from the server, filtered by the chosen category
 * and the submitted search text. Category taps and the search callbacks only change catId,
 * searchString or isSearching and then call recyclerView.refresh(). The refresh empties the shared
 * list, resets page to 0 and calls getQuestionsAndAnswers. The nullable isLogin is set by
 * isAuthenticate, onResume, onActivityResult and logout, and each change is followed by
 * invalidateOptionsMenu so that onCreateOptionsMenu inflates the matching menu.
 */
package uz.islom.zikr.ahli.activity

import android.app.AlertDialog
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuItemCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.jcodecraeer.xrecyclerview.ProgressStyle
import com.jcodecraeer.xrecyclerview.XRecyclerView

import kotlinx.android.synthetic.main.activity_main.*

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import uz.islom.zikr.ahli.R
import uz.islom.zikr.ahli.backend.ApiService
import uz.islom.zikr.ahli.callback.CallbackWithRetry
import uz.islom.zikr.ahli.constant.C
import uz.islom.zikr.ahli.db.DBAdapter
import uz.islom.zikr.ahli.model.Category
import uz.islom.zikr.ahli.model.CategoryList
import uz.islom.zikr.ahli.model.IsAuthenticate
import uz.islom.zikr.ahli.model.Query
import uz.islom.zikr.ahli.model.Question
import uz.islom.zikr.ahli.model.QuestionList
import uz.islom.zikr.ahli.preference.ObscuredSharedPreferences
import uz.islom.zikr.ahli.util.Utils

class MainActivity : AppCompatActivity(), View.OnClickListener, C {

    /**
     * Wraps the private preferences file; the stored C.PATTA value decides whether the user counts
     * as logged in, and an empty string counts the same as a missing one.
     */
    private lateinit var prefs: ObscuredSharedPreferences
    /**
     * True only when the layout has question_detail_container; then a tapped question opens in
     * that container instead of in a new activity.
     */
    private var mTwoPane: Boolean = false

    private var searchItem: MenuItem? = null
    /**
     * Read by onRefresh: while false, a refresh also clears searchString, so a refresh with no
     * active search drops the old query.
     */
    private var isSearching = false
    private var searchString: String = ""
    private var catId: Long = 0
    /**
     * Zero-based page sent with the next request; reset to 0 on refresh and raised by one after
     * each successful page.
     */
    private var page: Long = 0
    /**
     * Three states: null before the server answers, false when no token is stored or the server
     * rejects it, true when it accepts; onCreateOptionsMenu picks one of three menus from these.
     */
    private var isLogin: Boolean? = null

    /**
     * The adapter keeps this same list object as mValues, so clearing mValues on refresh also
     * empties this list, and addAll here shows up in the adapter.
     */
    private val questionList = ArrayList<Question>()
    private var recyclerViewAdapter: RecyclerViewAdapter? = null
    private var drawer: DrawerLayout? = null
    private var menuListView: ListView? = null

    /**
     * True only when an active network exists and reports itself connected; activeNetworkInfo is
     * null when there is no network, which gives false.
     */
    private val isConnectedToInternet: Boolean
        get() {
            val cm = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            val activeNetwork = cm.activeNetworkInfo
            return activeNetwork != null && activeNetwork.isConnected
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        prefs = ObscuredSharedPreferences(this,
            this.getSharedPreferences(C.MY_PREFS_FILE_NAME, Context.MODE_PRIVATE))

        val toolbar = findViewById<Toolbar>(uz.islom.savollar.R.id.toolbar)
        setSupportActionBar(toolbar)

        drawer = findViewById(R.id.drawer_layout)
        val toggle = ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer!!.addDrawerListener(toggle)
        toggle.syncState()

        // Also starts the first load: initXRecyclerView ends with refresh(), which creates the
        // adapter and requests page 0.
        initXRecyclerView()

        // Relies on onCreateOptionsMenu having already set searchItem; the !! throws if the field
        // is still null.
        editText.setOnClickListener {
            MenuItemCompat.expandActionView(searchItem!!)
        }

        if (findViewById<View>(R.id.question_detail_container) != null) {
            // If this view is present, then the
            // activity should be in two-pane mode.
            mTwoPane = true
        }

        menuListView = findViewById(R.id.lv_category)
        // Runs the server check asynchronously; until it answers, isLogin stays null and the
        // neutral main_menu is shown.
        isAuthenticate()
        // Fills the drawer from the local database; a tap there reloads the list for that
        // category.
        initCategories()
    }

    private fun initXRecyclerView() {
        // The button starts hidden and appears only after the first upward scroll.
        btn_ask_question.visibility = View.GONE
        btn_ask_question.setOnClickListener(this)
        btn_ask_question.setFabText(Html.fromHtml(getString(R.string.ask_question)).toString())
        btn_ask_question.setFabTextColor(Color.WHITE)
        btn_ask_question.setFabTextAllCaps(true)

        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView!!.layoutManager = layoutManager

        // Positive dy means the list scrolls toward later items, which hides the button; negative
        // dy shows it again. The visibility checks keep the animation from restarting on every
        // scroll event in the same direction.
        recyclerView!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                //when scrolling down
                if (dy > 0 && btn_ask_question.visibility == View.VISIBLE) {
                    slideDown(btn_ask_question)
                    btn_ask_question.visibility = View.GONE
                } else if (dy < 0 && btn_ask_question.visibility != View.VISIBLE) {
                    slideUp(btn_ask_question)
                    btn_ask_question.visibility = View.VISIBLE
                }
            }
        })


        recyclerView!!.setRefreshProgressStyle(ProgressStyle.BallSpinFadeLoader)
        recyclerView!!.setLoadingMoreProgressStyle(7)
        recyclerView!!.setArrowImageView(R.drawable.iconfont_downgrey)

        recyclerView!!.defaultFootView.setLoadingHint(getString(R.string.refreshing))
        recyclerView!!.defaultFootView.setNoMoreHint(getString(R.string.refresh_done))

        recyclerView!!.setLimitNumberToCallLoadMore(2)


        // Refresh and load-more both go through getQuestionsAndAnswers; the two differ only in
        // that onRefresh first resets page and the list.
        recyclerView!!.setLoadingListener(object : XRecyclerView.LoadingListener {
            override fun onRefresh() {

                // On the very first refresh there is no adapter yet, so one is created around
                // questionList before the request; getQuestionsAndAnswers later relies on the
                // adapter being non-null to end the refresh spinner for page 0.
                if (recyclerViewAdapter != null) {

                    recyclerView!!.setNoMore(false)

                    // Clears the shared questionList as well, so the fresh page is not appended
                    // after the old results.
                    recyclerViewAdapter!!.mValues.clear()
                    recyclerViewAdapter!!.notifyDataSetChanged()

                    page = 0

                    if (!isSearching) {
                        searchString = ""
                    }
                } else {
                    recyclerViewAdapter = RecyclerViewAdapter(questionList)
                    recyclerView!!.adapter = recyclerViewAdapter
                }

                getQuestionsAndAnswers()
            }

            override fun onLoadMore() {
                // load more data here
                getQuestionsAndAnswers()
            }
        })

        // Triggers onRefresh, which sends the first request for category catId (0 at start) with
        // an empty search.
        recyclerView!!.refresh()
    }

    /**
     * Moves the view from one view-height below its place back to its place over 200 ms; fillAfter
     * keeps it at the end position after the animation ends.
     */
    fun slideUp(view: View) {
        val animate = TranslateAnimation(
            0f,                 // fromXDelta
            0f,                 // toXDelta
            view.height.toFloat(),  // fromYDelta
            0f)                 // toYDelta
        animate.duration = 200
        animate.fillAfter = true
        view.startAnimation(animate)
    }

    // slide the view from its current position to below itself
    fun slideDown(view: View) {
        // For a view 56 px high, the end offset is 56 + 150 = 206 px below its place, reached in
        // 150 ms; the extra 150 px keeps the view moving past its own height.
        val animate = TranslateAnimation(
            0f,                 // fromXDelta
            0f,                 // toXDelta
            0f,                 // fromYDelta
            view.height + 150.toFloat()) // toYDelta
        animate.duration = 150
        animate.fillAfter = true
        view.startAnimation(animate)
    }

    private fun initCategories() {
        // Categories come from the local database, not the server; the array adapter shows each
        // Category through its toString in row_left_menu's textView.
        val categories: List<Category> = DBAdapter().getCategories()
        menuListView!!.adapter = ArrayAdapter<Category>(this, R.layout.row_left_menu, R.id.textView, categories.toTypedArray())
        menuListView!!.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(adapterView: AdapterView<*>, view: View, i: Int, l: Long) {
                // Only catId changes here; refresh() then clears the list, resets page to 0 and
                // loads page 0 of the new category, keeping any active search text.
                catId = (adapterView.getItemAtPosition(i) as Category).id
                recyclerView!!.refresh()

                if (drawer != null) {
                    drawer!!.closeDrawers()
                }
            }

        }
    }

    /**
     * Without a stored token it sets isLogin to false at once and makes no request; otherwise it
     * asks the server whether the token is still valid.
     */
    private fun isAuthenticate() {

        // The logout handler writes "" rather than removing the key, so both "" and null mean
        // logged out here.
        if (TextUtils.isEmpty(prefs.getString(C.PATTA, null))) {
            isLogin = false
            invalidateOptionsMenu()
            return
        }

        val jsonObject = JSONObject()
        try {
            jsonObject.put(C.PATTA, prefs.getString(C.PATTA, ""))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val encodedData = jsonObject.toString()

        // The JSON holding the token is passed through ApiService.getSignedString, and its first
        // two elements become the two arguments of the call.
        val signedString = ApiService.getSignedString(encodedData)
        val call = ApiService.provideApiService()
                .isAuthenticate(signedString[0], signedString[1])

        call.enqueue(object : CallbackWithRetry<IsAuthenticate>() {
            override fun onResponse(call: Call<IsAuthenticate>, response: Response<IsAuthenticate>) {

                // An HTTP error body only shows a toast and leaves isLogin as it was; only a body
                // with status C.ERROR or "ok" changes the menu.
                if (response.errorBody() != null) {
                    Toast.makeText(this@MainActivity, R.string.no_connection, Toast.LENGTH_SHORT).show()
                } else {
                    // The status is compared case-insensitively; a status that is neither value
                    // leaves isLogin unchanged.
                    if (C.ERROR.equals(response.body()!!.status!!, ignoreCase = true)) {
                        Toast.makeText(this@MainActivity, response.body()!!.error, Toast.LENGTH_SHORT).show()
                        isLogin = false
                        invalidateOptionsMenu()
                    } else if ("ok".equals(response.body()!!.status!!, ignoreCase = true)) {
                        isLogin = true
                        invalidateOptionsMenu()
                    }
                }
            }

            // The Snackbar stays until dismissed; its action hands the failed call to retry from
            // CallbackWithRetry.
            override fun onFailure(call: Call<IsAuthenticate>, t: Throwable) {
                Snackbar.make(recyclerView!!, R.string.no_connection, Snackbar.LENGTH_INDEFINITE)
                        .setAction("ТАКРОРЛАНГ", object : View.OnClickListener {
                            override fun onClick(view: View) {
                                retry(call)
                            }
                        }).show()
            }
        })
    }

    /**
     * Called again after every invalidateOptionsMenu, so each login change re-inflates the menu
     * and re-binds the search view and its listeners below.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (false == isLogin) {
            menuInflater.inflate(R.menu.main_menu_logged_out, menu)
        } else if (true == isLogin) {
            menuInflater.inflate(R.menu.main_menu_logged_in, menu)
        } else
            menuInflater.inflate(R.menu.main_menu, menu)

        // Every one of the three menus is expected to hold action_search, since searchItem and its
        // action view are used with !! below.
        searchItem = menu.findItem(R.id.action_search)
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchView = MenuItemCompat.getActionView(searchItem!!) as SearchView
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView.queryHint = getString(R.string.search)

        val searchSrcText = searchView.findViewById<EditText>(R.id.search_src_text)
        searchSrcText.setTextColor(Color.WHITE)
        searchSrcText.setBackgroundResource(R.drawable.edittext_bottom_line)

        // Matches the text size of the toolbar's editText to the search field's text size, given
        // in pixels.
        val tv = findViewById<TextView>(R.id.editText)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, searchSrcText.textSize)

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            // Submitting sets isSearching before refresh, so onRefresh keeps the new query in
            // searchString instead of clearing it.
            override fun onQueryTextSubmit(query: String): Boolean {

                searchView.clearFocus()

                isSearching = true
                searchString = query
                recyclerView!!.refresh()

                val view = currentFocus
                if (view != null) {
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(view.windowToken, 0)
                }

                return true
            }
            override fun onQueryTextChange(s: String): Boolean {
                return false
            }

        })

        searchItem!!.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {

            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                return true
            }

            // Collapsing the search item after a search sets isSearching to false, so the refresh
            // that follows clears searchString and reloads the unfiltered list; with no active
            // query nothing is reloaded.
            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {

                if (!TextUtils.isEmpty(searchString)) {
                    isSearching = false
                    recyclerView!!.refresh()
                }
                return true
            }
        })

        // Closing the search view empties searchString itself and refreshes; returning false lets
        // SearchView carry out its own close handling.
        searchView.setOnCloseListener(object : SearchView.OnCloseListener {
            override fun onClose(): Boolean {

                if (!TextUtils.isEmpty(searchString)) {
                    isSearching = true
                    searchString = ""
                    recyclerView!!.refresh()
                }
                return false
            }
        })
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        when (item.itemId) {
            R.id.action_profile -> {
                startActivity(Intent(this@MainActivity, MyProfileActivity::class.java))
                return true
            }
            R.id.action_ask_question -> {
                val intent = Intent(this@MainActivity, AskQuestionActivity::class.java)
                // Passes isLogin as text, so the extra is "true", "false" or "null".
                intent.putExtra(C.LOGIN, isLogin.toString())
                startActivity(intent)
                return true
            }
            R.id.action_login -> {
                startActivityForResult(Intent(this@MainActivity, LoginActivity::class.java), C.REQUEST_CODE_LOGIN)
                return true
            }
            R.id.action_register -> {
                startActivityForResult(Intent(this@MainActivity, RegisterActivity::class.java), C.REQUEST_CODE_REGISTER)
                return true
            }
            R.id.action_about -> {
                startActivity(Intent(this@MainActivity, AboutActivity::class.java))
                return true
            }
            // Logout happens only after the positive button: the menu switches to the logged-out
            // set and the token, login and user name are overwritten with empty strings.
            R.id.action_logout -> {
                AlertDialog.Builder(this)
                        .setMessage("Тизимдан чиқмоқчимисиз?")
                        .setPositiveButton("Ҳа") { di, i ->
                            isLogin = false
                            invalidateOptionsMenu()

                            val editor = prefs.edit()
                            editor.putString(C.PATTA, "")
                            editor.putString(C.LOGIN, "")
                            editor.putString(C.USER_NAME, "")
                            editor.apply()

                            Toast.makeText(this@MainActivity, "Тизимдан чиқилди", Toast.LENGTH_SHORT).show()
                        }
                        .setNegativeButton("Йўқ") { di, i -> }
                        .show()

                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Runs for the login, register and detail screens alike without checking requestCode; a stored
     * token after any of them switches the menu to logged-in, and an empty one leaves isLogin
     * unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (!TextUtils.isEmpty(prefs.getString(C.PATTA, null))) {
            isLogin = true
            invalidateOptionsMenu()
        }
    }

    /**
     * Fetches the category list from the server, signing "{}" as the payload. On success it
     * replaces the drawer's adapter and click listener.
     */
    private fun getCategoryList() {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("method", "")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val signedString = ApiService.getSignedString("{}")
        val call = ApiService.provideApiService()
                .getCategories(signedString[0], signedString[1])

        call.enqueue(object : Callback<CategoryList> {

            override fun onResponse(call: Call<CategoryList>, response: Response<CategoryList>) {

                if (response.errorBody() != null) {
                    Toast.makeText(this@MainActivity, R.string.no_connection, Toast.LENGTH_SHORT).show()
                    return
                }

                if (C.ERROR.equals(response.body()!!.status!!, ignoreCase = true)) {
                    Toast.makeText(this@MainActivity, response.body()!!.error, Toast.LENGTH_SHORT).show()
                }
                val adapter = ArrayAdapter<Category>(this@MainActivity,
                        R.layout.row_left_menu, R.id.textView, response.body()!!.categories!!.toTypedArray())
                menuListView!!.adapter = adapter

                // This listener clears the list and calls getQuestionsAndAnswers directly instead
                // of refresh(), so page keeps its current value.
                menuListView!!.onItemClickListener = object : AdapterView.OnItemClickListener {
                    override fun onItemClick(adapterView: AdapterView<*>, view: View, i: Int, l: Long) {
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter!!.mValues.clear()
                            recyclerViewAdapter!!.notifyDataSetChanged()
                        }
                        catId = (adapterView.getItemAtPosition(i) as Category).id
                        getQuestionsAndAnswers()

                        if (drawer != null) {
                            drawer!!.closeDrawers()
                        }
                    }
                }

            }

            override fun onFailure(call: Call<CategoryList>, t: Throwable) {
                Toast.makeText(this@MainActivity, R.string.no_connection, Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Builds one request from the shared state: catId, searchString and page go into a Query,
     * start is always 0, and the Query is sent as Gson JSON signed with
     * ApiService.getSignedString. Whether it serves a refresh or a load-more follows only from
     * page being 0 or not.
     */
    private fun getQuestionsAndAnswers() {
        val query = Query()
        query.catid = catId
        query.search = searchString
        query.start = 0
        query.page = page

        val encodedData = Gson().toJson(query)

        val signedString = ApiService.getSignedString(encodedData)
        val call = ApiService.provideApiService()
                .getQuestionsAnswers(signedString[0], signedString[1])

        call.enqueue(object : CallbackWithRetry<QuestionList>() {

            override fun onResponse(call: Call<QuestionList>, response: Response<QuestionList>) {

                // An error ends the refresh or load-more it answered; an error status comes without
                // questions.
                if (response.errorBody() != null) {
                    Toast.makeText(this@MainActivity, R.string.no_connection, Toast.LENGTH_SHORT).show()
                    recyclerView!!.refreshComplete()
                    recyclerView!!.loadMoreComplete()
                    return
                }

                if (C.ERROR.equals(response.body()!!.status!!, ignoreCase = true)) {
                    Toast.makeText(this@MainActivity, response.body()!!.error, Toast.LENGTH_SHORT).show()
                    recyclerView!!.refreshComplete()
                    recyclerView!!.loadMoreComplete()
                    return
                }

                // Pages hold 20 questions. With 45 results: page 0 returns 20, so load-more stays
                // on and the refresh spinner stops; page 1 returns 20; page 2 returns 5, so
                // setNoMore(true) and no further load-more is requested.
                val array = response.body()!!.questions

                // a short page means there is nothing more to load
                if (array!!.size < 20) {
                    recyclerView!!.setNoMore(true)
                } else {
                    recyclerView!!.loadMoreComplete()
                }

                // Only the first page answers a pull-to-refresh, so the refresh spinner is stopped
                // just then; later pages only end load-more above.
                if (page == 0L && recyclerViewAdapter != null)
                    recyclerView!!.refreshComplete()

                // Raised before the items are added, so the next load-more asks for the following
                // page; error responses leave page unchanged, so a repeat asks for the same page.
                page++

                questionList.addAll(array)
                // This creates the adapter only for a response that arrives while no adapter
                // exists, as on the getCategoryList path; on the refresh path onRefresh has
                // already created it.
                if (recyclerViewAdapter == null) {
                    recyclerViewAdapter = RecyclerViewAdapter(questionList)
                    recyclerView!!.adapter = recyclerViewAdapter
                }

                recyclerViewAdapter!!.notifyDataSetChanged()
            }

            // Network failures leave page and the list as they were and offer a retry of the same
            // call through the Snackbar action.
            override fun onFailure(call: Call<QuestionList>, t: Throwable) {
                Snackbar.make(recyclerView!!, R.string.no_connection, Snackbar.LENGTH_INDEFINITE)
                        .setAction("ТАКРОРЛАНГ", object : View.OnClickListener {
                            override fun onClick(view: View) {
                                retry(call)
                            }
                        }).show()
            }
        })
    }

    /**
     * Handles the floating ask-question button, passing isLogin as text the same way as the menu
     * action.
     */
    override fun onClick(v: View) {
        when (v.id) {
            uz.islom.savollar.R.id.btn_ask_question -> {
                val intent = Intent(this@MainActivity, AskQuestionActivity::class.java)
                intent.putExtra(C.LOGIN, isLogin.toString())
                startActivity(intent)
            }
        }
    }

    /**
     * Picks up a token saved while another screen was in front. This can only switch the menu to
     * logged-in, never back to logged-out.
     */
    override fun onResume() {
        super.onResume()

        if (!TextUtils.isEmpty(prefs.getString(C.PATTA, null))) {
            isLogin = true
            invalidateOptionsMenu()
        }
    }

    /**
     * Shows the questions held in mValues, which in this activity is the shared questionList. A
     * tapped row opens its question either in the side container or in a new activity, depending
     * on mTwoPane.
     */
    inner class RecyclerViewAdapter(val mValues: MutableList<Question>) : RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.question_list_content, parent, false)
            return ViewHolder(view)
        }

        /**
         * Stores the bound Question in the holder so the click listener reads the item now shown,
         * even after the holder is reused for another position. The !! on category, date and
         * author throws on a question missing any of them.
         */
        override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
            viewHolder.mItem = mValues[position]
            viewHolder.tvTitle.text = mValues[position].title
            viewHolder.tvCategory.text = mValues[position].category!!.name

            viewHolder.tvDate.text = Utils.formatDate(mValues[position].date!!)
            viewHolder.tvAuthor.text = mValues[position].author!!.name
            viewHolder.tvViewCount.text = Utils.formatNumber(mValues[position].views)

            viewHolder.mView.setOnClickListener {
                if (mTwoPane) {

                    // In two-pane mode each tap replaces whatever detail fragment the container
                    // holds.
                    val fragment = QuestionDetailFragment(viewHolder.mItem!!)
                    supportFragmentManager.beginTransaction()
                            .replace(R.id.question_detail_container, fragment)
                            .commit()
                } else {
                    // Casts the row's context to MainActivity so the result comes back to
                    // onActivityResult here, which then re-checks the login state.
                    val context = it.context
                    val intent = Intent(context, QuestionDetailActivity::class.java)
                    intent.putExtra(QuestionDetailFragment.ARG_ITEM, viewHolder.mItem)

                    (context as MainActivity).startActivityForResult(intent, DETAIL_REQUEST_CODE)
                }
            }
        }

        override fun getItemCount(): Int {
            return mValues.size
        }

        /**
         * Looks up the five row views once, when the holder is created, so binding only sets their
         * text.
         */
        inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
            val tvCategory: TextView = mView.findViewById(R.id.tv_category)
            val tvTitle: TextView = mView.findViewById(R.id.tv_title)
            val tvDate: TextView = mView.findViewById(R.id.tv_question_date)
            val tvAuthor: TextView = mView.findViewById(R.id.tv_question_author)
            val tvViewCount: TextView = mView.findViewById(R.id.tv_view_count)
            /**
             * Set on each bind and read by the row's click listener.
             */
            var mItem: Question? = null

            /**
             * Adds the category text to the default description.
             */
            override fun toString(): String {
                return super.toString() + " '" + tvCategory.text + "'"
            }
        }
    }

    companion object {

        /**
         * Request code used when opening QuestionDetailActivity; onActivityResult handles it the
         * same way as the login and register codes.
         */
        const val DETAIL_REQUEST_CODE = 1001
    }
}
