package uz.islom.zikr.ahli.preference

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

import java.security.MessageDigest

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Wraps SharedPreferences and keeps every value obscured: a value is stored AES-encrypted as
 * Base64 text, with a key made from the package name, so the file does not show it in plain text.
 */
class ObscuredSharedPreferences(context: Context, private val delegate: SharedPreferences) {

    /**
     * The key is the first 16 bytes of the package name's SHA-256 digest, so AES-128. The same
     * package always derives the same key, so values written earlier can still be read.
     */
    private val secret = SecretKeySpec(
        MessageDigest.getInstance("SHA-256").digest(context.packageName.toByteArray()), 0, 16, "AES")

    fun getString(key: String, defValue: String?): String? {
        // A missing key returns defValue without decrypting; stored text that is not this class's
        // ciphertext makes decode or doFinal throw.
        val value = delegate.getString(key, null) ?: return defValue
        return String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(value, Base64.NO_WRAP)))
    }

    /**
     * Stored text that is not a number also falls back to defValue.
     */
    fun getLong(key: String, defValue: Long): Long = getString(key, null)?.toLongOrNull() ?: defValue

    fun edit() = Editor()

    inner class Editor {
        private val editor = delegate.edit()

        fun putString(key: String, value: String?): Editor {
            // A null value is passed through as null, which SharedPreferences treats as removing
            // the key.
            editor.putString(key, value?.let {
                Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(it.toByteArray()), Base64.NO_WRAP)
            })
            return this
        }

        fun putLong(key: String, value: Long) = putString(key, value.toString())

        fun apply() = editor.apply()
    }

    /**
     * A new Cipher is built on every call, because Cipher instances keep state and are not
     * thread-safe.
     */
    private fun cipher(mode: Int): Cipher = Cipher.getInstance("AES/ECB/PKCS5Padding").apply { init(mode, secret) }
}
