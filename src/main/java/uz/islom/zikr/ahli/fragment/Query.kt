/*
 * Holds the page and filter fields that are serialized to JSON and signed.
 */
package uz.islom.zikr.ahli.fragment

import com.google.gson.annotations.Expose

class Query {
    @Expose
    var patta: String? = null
    @Expose
    var start: Long = 0
    @Expose
    var page: Long = 0
    @Expose
    var q_only: Boolean = false
}
