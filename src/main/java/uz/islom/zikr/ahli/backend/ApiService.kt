/*
 * A singleton that builds one Retrofit client and one API proxy, both on first use, and serves the
 * proxy through provideApiService. getSignedString prepares request bodies: it adds the device uid
 * to a JSON string and returns a signature together with the exact text that was signed.
 */
package uz.islom.zikr.ahli.backend

import java.util.concurrent.TimeUnit

import okhttp3.ConnectionPool
import okhttp3.OkHttpClient

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import uz.islom.hilol.crypto.HCMain
import uz.islom.zikr.ahli.constant.C

object ApiService : ApiServiceProvider {

    /**
     * Built without a lock on first access of api. The pool keeps at most one idle connection and
     * closes it after one idle second.
     */
    private val retrofit: Retrofit by lazyNotThreadSafe {
        Retrofit.Builder()
                .baseUrl(C.API_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(
                        OkHttpClient.Builder()
                                .connectTimeout(30, TimeUnit.SECONDS)
                                .readTimeout(30, TimeUnit.SECONDS)
                                .writeTimeout(30, TimeUnit.SECONDS)
                                .connectionPool(ConnectionPool(1, 1, TimeUnit.SECONDS))
                                .build()
                )
                .build()
    }

    private val api: API by lazyNotThreadSafe {
        retrofit.create(API::class.java)
    }

    override fun provideApiService() = api

    // Adds the device uid to the JSON and returns its signature together with the signed JSON
    fun getSignedString(text: String): Array<String> {
        var jsonObject: JSONObject? = null
        try {
            jsonObject = JSONObject(text)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // If parsing failed, the !! below throws inside the try, and the method returns two empty
        // strings.
        assert(jsonObject != null)

        return try {
            // put replaces any uid key already present. For input {"a":1} the method returns the
            // signature of {"a":1,"uid":…} at index 0 and that same text at index 1. The server
            // must receive that exact text for the signature to match.
            jsonObject!!.put("uid", HCMain.uid())
            val signedJson = jsonObject.toString()
            arrayOf(HCMain.sign(signedJson), signedJson)
        } catch (e: Exception) {
            e.printStackTrace()
            arrayOf("", "")
        }
    }
}
