/*
 * A single-method callback that delivers a completion result of any type, possibly null.
 */
package uz.islom.zikr.ahli.callback

interface CompleteCallBack {
    fun onComplete(response: Any?)
}
