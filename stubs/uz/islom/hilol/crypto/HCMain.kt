// Stand-in for the request-signing library uz.islom.hilol.crypto, which no registry here serves:
// uid() is an id for this device that stays the same while the app runs, sign(text) the hex
// SHA-256 digest of the text, which the stubs/ server checks against the Client-Token header.
package uz.islom.hilol.crypto

import java.security.MessageDigest
import java.util.UUID

object HCMain {
    private val deviceId = UUID.randomUUID().toString()

    fun uid(): String = deviceId

    fun sign(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
