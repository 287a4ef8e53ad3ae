package uz.islom.zikr.ahli.model

/**
 * Request body of the question list (catid, search, start, page) and of a nonce (method).
 */
class Query {
    /**
     * Fields a request does not set stay null or 0.
     */
    var method: String? = null
    var catid: Long = 0
    var search: String? = null
    var start: Long = 0
    var page: Long = 0
}
