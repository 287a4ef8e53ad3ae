// Stand-in for the Fabric SDK, the start of a crash-reporting service: it starts nothing and
// sends nothing.
package io.fabric.sdk.android

import android.content.Context

object Fabric {
    /**
     * Returns nothing, where Fabric's with returns the started Fabric.
     */
    fun with(context: Context, vararg kits: Any) {}
}
