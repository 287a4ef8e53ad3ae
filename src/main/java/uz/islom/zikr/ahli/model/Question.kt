package uz.islom.zikr.ahli.model

import java.io.Serializable

/**
 * A question with its answer, if any; passed between screens as a Serializable extra.
 * date is the server's text "yyyy-MM-dd HH:mm:ss".
 */
class Question : Serializable {
    var id: Long = 0
    var title: String? = null
    var content: String? = null
    var category: Category? = null
    /**
     * The screens show this text only after passing it through Utils.formatDate.
     */
    var date: String? = null
    var author: Author? = null
    var views: Long = 0
    /**
     * A null answer means the question is unanswered; the detail screen then hides the answer
     * block.
     */
    var answer: Answer? = null
}

class Author : Serializable {
    var id: Long = 0
    var name: String? = null
}

class Answer : Serializable {
    var author: Author? = null
    var content: String? = null
}
