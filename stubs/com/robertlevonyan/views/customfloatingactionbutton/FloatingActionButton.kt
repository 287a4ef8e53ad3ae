// Stand-in for the CustomFloatingActionButton library, which no registry here serves: a plain
// button whose label is set through the library's setFabText, setFabTextColor and setFabTextAllCaps.
package com.robertlevonyan.views.customfloatingactionbutton

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatButton

class FloatingActionButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatButton(context, attrs) {

    fun setFabText(fabText: String) {
        text = fabText
    }

    fun setFabTextColor(color: Int) {
        setTextColor(color)
    }

    fun setFabTextAllCaps(allCaps: Boolean) {
        isAllCaps = allCaps
    }
}
