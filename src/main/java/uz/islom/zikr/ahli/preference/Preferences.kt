/*
 * Stores and reads typed values in the app's default SharedPreferences, one key per value. Each
 * save opens an editor, puts one value and writes it. Each load reads with a fixed fallback when
 * the key is absent: null for strings, -1 for longs and ints, false for booleans and 0.0f for
 * floats. The nullable numeric saves store null as that same fallback, so a later load can't tell
 * a saved null from a key that was never set. saveTime and isOld work together on one key that
 * holds a wall-clock timestamp in milliseconds.
 */
package uz.islom.zikr.ahli.preference

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.text.TextUtils

import com.google.gson.Gson

import java.io.Serializable

/**
 * Wrapper around the default shared preferences.
 * */
class Preferences {

    companion object {
        private val preference: Preferences? = null
    }

    /**
     * Fetched once in the constructor; every method reads and writes through this one instance.
     */
    val preferences: SharedPreferences
    private val context: Context

    constructor(context: Context) {

        this.context = context
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context)
    }

    fun saveMap(key: String, value: String) {
        val editor = this.preferences.edit()
        editor.putString(key, value)
        editor.commit()
        editor.apply()
    }


    fun saveString(key: String, value: String) {
        val editor = this.preferences.edit()
        editor.putString(key, value)
        editor.commit()
        editor.apply()
    }

    fun loadString(key: String): String? {
        return this.preferences.getString(key, null)
    }

    fun saveLong(key: String, value: Long?) {
        val editor = this.preferences.edit()
        editor.putLong(key, value ?: -1L)
        editor.commit()
        editor.apply()
    }

    fun loadLong(key: String): Long? {
        return this.preferences.getLong(key, -1)
    }

    fun saveBoolean(key: String, value: Boolean) {
        val editor = this.preferences.edit()
        editor.putBoolean(key, value)
        editor.commit()
        editor.apply()
    }

    fun loadBoolean(key: String): Boolean {
        return this.preferences.getBoolean(key, false)
    }

    fun saveSerializable(key: String, serializable: Serializable) {
        // The object is stored as a JSON string, so it is read back with loadString and then
        // parsed by Gson into the concrete type.
        val serializedValue = Gson().toJson(serializable)

        val editor = this.preferences.edit()
        editor.putString(key, serializedValue)
        editor.apply()
    }

    /** Integer preferences  */
    fun saveInt(key: String, value: Int?) {
        val editor = this.preferences.edit()
        editor.putInt(key, value ?: -1)
        editor.apply()
    }

    fun loadInt(key: String): Int {
        return this.preferences.getInt(key, -1)
    }

    fun saveTime(key: String) {
        val editor = this.preferences.edit()
        editor.putLong(key, System.currentTimeMillis())
        editor.apply()
    }

    /**
     * Returns true when no timestamp was saved, since the fallback is negative. It also returns
     * true when more than time milliseconds have passed: saved at 1,000,000 and now 1,600,000 with
     * time 500,000 gives 600,000 > 500,000, so the value is old.
     */
    fun isOld(key: String, time: Long): Boolean {
        val lastMenuUpdate = this.preferences.getLong(key, -1L)
        return lastMenuUpdate < 0 || System.currentTimeMillis() - lastMenuUpdate > time
    }

    fun saveFloat(key: String, value: Float?) {
        val editor = this.preferences.edit()
        // Null is stored as 0.0f, the same value loadFloat returns for a missing key.
        editor.putFloat(key, value ?: 0.0f)
        editor.commit()
        editor.apply()
    }

    fun loadFloat(key: String): Float? {
        return this.preferences.getFloat(key, 0.0f)
    }

    fun isEqualValues(key1: String, key2: String): Boolean {
        // An empty or missing first value counts as equal to anything, including a missing second
        // value; a set first value differs from a missing second one.
        if (TextUtils.isEmpty(loadString(key1)))
            return true
        else
            return loadString(key1)!!.equals(loadString(key2), ignoreCase = true)
    }

}
