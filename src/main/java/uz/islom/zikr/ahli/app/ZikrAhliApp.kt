/*
 * Keeps the Application in a static context on creation and starts Crashlytics through Fabric.
 */
package uz.islom.zikr.ahli.app

import android.app.Application
import android.content.Context

import com.crashlytics.android.Crashlytics

import io.fabric.sdk.android.Fabric

class ZikrAhliApp : Application() {

    companion object {
        /**
         * Reading this before onCreate runs throws UninitializedPropertyAccessException.
         */
        lateinit var context: Context
    }

    override fun onCreate() {
        super.onCreate()
        context = this

        Fabric.with(context, Crashlytics())
    }

}
