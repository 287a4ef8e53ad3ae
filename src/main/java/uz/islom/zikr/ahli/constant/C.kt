/*
 * Holds app-wide constants in a companion object: the server address with a system-property
 * override, preference and Firebase keys, activity request codes, nonce strings and database
 * locations. The database path values are computed from the application context when the companion
 * is first loaded.
 */
package uz.islom.zikr.ahli.constant

import uz.islom.zikr.ahli.app.ZikrAhliApp

interface C {

    companion object {
        // The system property "api.url" points the app at another server, such as the stubs/ one.
        val API_URL: String = System.getProperty("api.url") ?: "https://questions.example/api/savollar/"
        val CLIENT_TOKEN = "Client-Token"
        val PUB_KEY = "YOUR_PUB_KEY"

        val DB_NAME = "zas"
        val DB_NAME_OLD = "zas"

        /**
         * Both paths come from DB_NAME_OLD through ZikrAhliApp.context, so that context is read
         * when the companion object is first initialized.
         */
        val DB_NAME_PATH: String = ZikrAhliApp.context.getDatabasePath(DB_NAME_OLD).absolutePath
        /**
         * Nullable because the database file's parent directory may be null.
         */
        val DB_PATH: String? = ZikrAhliApp.context.getDatabasePath(DB_NAME_OLD).parent

        val PATTA = "patta"
        val MY_PREFS_FILE_NAME = "logindata"
        val USER_ID = "userId"
        val LOGIN = "login"
        val PASSWORD = "password"
        const val USER_NAME = "user_name"
        val ERROR = "error"

        // firebase
        val FIREBASE_TOKEN = "FIREBASE_TOKEN"
        val FIREBASE_TOKEN_SENT = "FIREBASE_TOKEN_SENT"

        // activity requests
        val REQUEST_CODE_LOGIN = 1001
        val REQUEST_CODE_REGISTER = 1002
        val REQUEST_CODE_SETTINGS = 1003
        val REQUEST_CODE_ABOUT = 1004

        // nonce
        val NONCE_REGISTER = "register"
        val NONCE_ASK = "ask"
        val NONCE_DELETE_QUESTION = "delq"
    }

}
