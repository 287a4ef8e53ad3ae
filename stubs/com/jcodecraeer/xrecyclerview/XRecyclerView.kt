// Stand-in for the XRecyclerView library (com.jcodecraeer:xrecyclerview), which no registry here
// serves: a RecyclerView with pull-to-refresh and load-more callbacks. It draws no header, footer,
// progress or arrow of its own, so the styles, arrow and footer texts it is given are taken and
// not kept.
package com.jcodecraeer.xrecyclerview

import android.content.Context
import android.util.AttributeSet

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class XRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs) {

    interface LoadingListener {
        fun onRefresh()
        fun onLoadMore()
    }

    val defaultFootView = LoadingMoreFooter()

    private var loadingListener: LoadingListener? = null
    private var limitNumberToCallLoadMore = 1
    private var isRefreshing = false
    private var isLoadingData = false
    private var isNoMore = false

    fun setLoadingListener(listener: LoadingListener) {
        loadingListener = listener
    }

    fun setLimitNumberToCallLoadMore(limit: Int) {
        limitNumberToCallLoadMore = limit
    }

    fun setRefreshProgressStyle(style: Int) {}

    fun setLoadingMoreProgressStyle(style: Int) {}

    fun setArrowImageView(resId: Int) {}

    /** Starts a refresh as a pull would. */
    fun refresh() {
        isRefreshing = true
        loadingListener?.onRefresh()
    }

    fun refreshComplete() {
        isRefreshing = false
    }

    fun loadMoreComplete() {
        isLoadingData = false
    }

    fun setNoMore(noMore: Boolean) {
        isLoadingData = false
        isNoMore = noMore
    }

    /**
     * Load more is asked for on every scroll here, where the library asks only once the scroll has
     * gone idle.
     */
    override fun onScrolled(dx: Int, dy: Int) {
        super.onScrolled(dx, dy)
        val manager = layoutManager as? LinearLayoutManager ?: return
        val listener = loadingListener ?: return
        if (isLoadingData || isNoMore || isRefreshing || manager.itemCount == 0) return
        if (manager.findLastVisibleItemPosition() >= manager.itemCount - 1 - limitNumberToCallLoadMore) {
            isLoadingData = true
            listener.onLoadMore()
        }
    }

    /** The footer's two texts: while more is loading, and when there is no more. */
    class LoadingMoreFooter {
        fun setLoadingHint(hint: String) {}

        fun setNoMoreHint(hint: String) {}
    }
}
