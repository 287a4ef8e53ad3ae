/*
 * Fields of a question request; nullable id, publish false by default.
 */
package uz.islom.zikr.ahli.model

class QuestionRequest {
    var id: Long? = null
    var patta: String? = null
    var nonce: String? = null
    var category: Long = 0
    var title: String? = null
    var content: String? = null
    var publish: Boolean = false
}
