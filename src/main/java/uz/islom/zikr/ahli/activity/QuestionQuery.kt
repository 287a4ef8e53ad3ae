/*
 * Request body holding a question's path, serialized to JSON and signed.
 */
package uz.islom.zikr.ahli.activity

import com.google.gson.annotations.Expose

class QuestionQuery {

    @Expose
    var url: String = ""

}
