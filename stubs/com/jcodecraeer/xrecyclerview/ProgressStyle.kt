// Stand-in for the XRecyclerView library's progress style numbers (see XRecyclerView.kt).
package com.jcodecraeer.xrecyclerview

object ProgressStyle {
    const val BallSpinFadeLoader = 22
}
