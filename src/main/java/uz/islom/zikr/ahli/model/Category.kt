package uz.islom.zikr.ahli.model

import java.io.Serializable

/**
 * A question category; toString gives its name, which is what the ArrayAdapters show.
 */
class Category(var name: String? = null, var id: Long = 0) : Serializable {

    /**
     * A null name shows as an empty row, never as "null".
     */
    override fun toString(): String = name ?: ""
}
