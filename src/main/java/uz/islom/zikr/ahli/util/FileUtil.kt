package uz.islom.zikr.ahli.util

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import uz.islom.zikr.ahli.app.ZikrAhliApp
import uz.islom.zikr.ahli.constant.C

object FileUtil {

    @Throws(IOException::class)
    fun copyStream(inputStream: InputStream, out: OutputStream) {
        // Reads at most 1024 bytes per pass and writes only the count actually read, so a short
        // final read is not padded.
        val buffer = ByteArray(1024)
        var count: Int
        while (true) {
            count = inputStream.read(buffer)
            if (count == -1) {
                break
            }
            out.write(buffer, 0, count)
        }
    }

    /**
     * This method copies application database from assets folder to phone internal memory
     * It copies data using streaming.
     */
    fun copyDatabaseToData() {

        var inputStream: InputStream? = null
        var fOut: OutputStream? = null
        // A database file that doesn't exist yet counts as length -1, so the asset is always
        // copied to it.
        val newFile = File(C.DB_NAME_PATH)
        val length = if (checkDatabase()) newFile.length() else -1L
        val fOld = ZikrAhliApp.context.assets.openFd(C.DB_NAME_OLD)
        val oldLength = fOld.length
        fOld.close()

        // The asset is copied only when the file sizes differ, so a file of the same size is
        // kept even if its contents differ.
        if (length != oldLength) {

            try {
                // Only the last directory level is created, so the parent of the database
                // directory must already exist.
                val directory = File(C.DB_PATH)
                if (!directory.exists()) {
                    directory.mkdir()
                }
                inputStream = ZikrAhliApp.context.assets.open(C.DB_NAME_OLD)

                fOut = FileOutputStream(File(C.DB_NAME_PATH))
                try {
                    copyStream(inputStream!!, fOut)
                    fOut.flush()
                    fOut.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    try {
                        // The stream was already closed in the try block; a failing close here
                        // returns before the input stream is closed.
                        fOut.close()
                    } catch (e: Exception) {
                        return
                    }
                    inputStream?.close()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                fOut?.close()
                inputStream?.close()
            }

        }
    }

    /**
     * This methods checks whether the application database has been
     * created or not
     */
    private fun checkDatabase(): Boolean {
        return try {
            File(C.DB_NAME_PATH).exists()
        } catch (e: Exception) {
            println("Database doesn't exist")
            false
        }

    }
}
