package uz.islom.zikr.ahli.fragment

import com.google.gson.annotations.Expose

/**
 * Request body of a nonce for deleting the question with this id.
 */
class DeleteNonceQuery {

    @Expose
    var method: String? = null

    @Expose
    var id: Long = 0
}
