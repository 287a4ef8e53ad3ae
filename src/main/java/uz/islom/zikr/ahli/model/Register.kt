/*
 * Registration fields; the credentials-by-email flag defaults to false.
 */
package uz.islom.zikr.ahli.model

class Register {
    var email: String? = null
    var login: String? = null
    var name: String? = null
    var passw: String? = null
    var nonce: String? = null
    var isSendCredentialsViaEmail: Boolean = false
}
