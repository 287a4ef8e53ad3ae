/*
 * Carries an id with patta and nonce strings, each marked @Expose.
 */
package uz.islom.zikr.ahli.fragment

import com.google.gson.annotations.Expose

class DeleteQuery {

    @Expose
    var id: Long = 0

    @Expose
    var patta: String? = null

    @Expose
    var nonce: String? = null
}
