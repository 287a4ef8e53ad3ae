/*
 * Each response class adds its payload fields to the shared status and error, so callers check
 * status before reading any payload.
 */
package uz.islom.zikr.ahli.model

/**
 * The server's answers: each carries status ("ok" or "error") and, on error, its message.
 */
open class BaseResponse {
    var status: String? = null
    var error: String? = null
}

class IsAuthenticate : BaseResponse()

class ResetPasswordResponse : BaseResponse()

class Nonce : BaseResponse() {
    var nonce: String? = null
}

class RegisterResponse : BaseResponse() {
    var patta: String? = null
}

class Authenticate : BaseResponse() {
    var patta: String? = null
    /**
     * LoginActivity stores patta, id and name from this after a non-error status.
     */
    var id: Long = 0
    var name: String? = null
}

class QuestionResponse : BaseResponse() {
    var savol: Long? = null
}

class CategoryList : BaseResponse() {
    var categories: List<Category>? = null
}

class QuestionList : BaseResponse() {
    var questions: List<Question>? = null
}

class QuestionItem : BaseResponse() {
    var question: Question? = null
}
