package uz.islom.zikr.ahli.callback

import retrofit2.Call
import retrofit2.Callback

abstract class CallbackWithRetry<T> : Callback<T> {

    companion object {
        private var TOTAL_RETRIES = 3
    }

    private var call: Call<T>? = null
    private var retryCount = 0

    override fun onFailure(call: Call<T>, t: Throwable) {
        this.call = call
    }

    fun retry(call: Call<T>) {
        // Post-increment allows at most 3 retries. The Call is cloned because one Call can be
        // enqueued only once. The first retry past the limit reports the failure to onFailure,
        // and only that one, so that a caller which retries from onFailure stops there.
        if (retryCount++ < TOTAL_RETRIES) {
            val clone = call.clone()
            clone.enqueue(this)
        } else if (retryCount == TOTAL_RETRIES + 1) {
            onFailure(call, Throwable())
        }
    }
}
