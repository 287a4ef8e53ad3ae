/*
 * Declares the Retrofit endpoints as POST requests relative to the base URL that ApiService
 * configures. Every method has the same shape: a Client-Token header, one form field named req,
 * and a Call typed to the model Gson decodes the reply into. Nothing is sent until the caller
 * executes or enqueues the returned Call. Each Call can be run only once.
 */
package uz.islom.zikr.ahli.backend

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST

import uz.islom.zikr.ahli.model.Authenticate
import uz.islom.zikr.ahli.model.CategoryList
import uz.islom.zikr.ahli.model.IsAuthenticate
import uz.islom.zikr.ahli.model.Nonce
import uz.islom.zikr.ahli.model.QuestionItem
import uz.islom.zikr.ahli.model.QuestionList
import uz.islom.zikr.ahli.model.QuestionResponse
import uz.islom.zikr.ahli.model.RegisterResponse
import uz.islom.zikr.ahli.model.ResetPasswordResponse

interface API {

    /**
     * FormUrlEncoded is what allows the Field parameter; without it Retrofit throws
     * IllegalArgumentException when the method is first used.
     */
    @FormUrlEncoded
    @POST("get_nonce")
    fun getNonce(@Header("Client-Token") uid: String,
                 @Field("req") req: String): Call<Nonce>

    @FormUrlEncoded
    @POST("authenticate")
    fun authenticate(@Header("Client-Token") uid: String,
                     @Field("req") req: String): Call<Authenticate>

    /**
     * The loggedin reply is decoded into IsAuthenticate, the same model that delq returns below.
     */
    @FormUrlEncoded
    @POST("loggedin")
    fun isAuthenticate(@Header("Client-Token") uid: String,
                       @Field("req") req: String): Call<IsAuthenticate>

    @FormUrlEncoded
    @POST("repass")
    fun restorePassword(@Header("Client-Token") uid: String,
                        @Field("req") req: String): Call<ResetPasswordResponse>

    @FormUrlEncoded
    @POST("register")
    fun register(@Header("Client-Token") uid: String,
                 @Field("req") req: String): Call<RegisterResponse>

    @FormUrlEncoded
    @POST("ask")
    fun ask(@Header("Client-Token") uid: String,
            @Field("req") req: String): Call<QuestionResponse>

    /**
     * getuqas and getqas share the QuestionList model, so one parser serves both the user's own
     * list and the general list.
     */
    @FormUrlEncoded
    @POST("getuqas")
    fun getUserQuestionsAnswers(@Header("Client-Token") uid: String,
                                @Field("req") req: String): Call<QuestionList>

    @FormUrlEncoded
    @POST("getqas")
    fun getQuestionsAnswers(@Header("Client-Token") uid: String,
                            @Field("req") req: String): Call<QuestionList>

    /**
     * Unlike getqas, geturl yields a single QuestionItem, not a list.
     */
    @FormUrlEncoded
    @POST("geturl")
    fun getQuestionsAnswer(@Header("Client-Token") uid: String,
                           @Field("req") req: String): Call<QuestionItem>

    @FormUrlEncoded
    @POST("cats")
    fun getCategories(@Header("Client-Token") uid: String,
                      @Field("req") req: String): Call<CategoryList>

    /**
     * Deletion reuses IsAuthenticate as its reply model.
     */
    @FormUrlEncoded
    @POST("delq")
    fun deleteUserQuestion(@Header("Client-Token") uid: String,
                           @Field("req") req: String): Call<IsAuthenticate>
}
