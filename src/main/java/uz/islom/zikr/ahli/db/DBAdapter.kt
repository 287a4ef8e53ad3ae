package uz.islom.zikr.ahli.db

import java.io.IOException

import uz.islom.zikr.ahli.model.Category
import uz.islom.zikr.ahli.util.FileUtil

class DBAdapter {

    init {
        // The copy runs on every construction, and any failure is only printed, so a DBAdapter
        // still builds without the database in place.
        try {
            FileUtil.copyDatabaseToData()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (t: Throwable) {
            // kotlinc 1.7 with the old class-file reader (pom.xml) takes Throwable's JDK member for
            // one of package kotlin in module java.base and refuses it; the call itself is sound.
            @Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")
            t.printStackTrace()
        }
    }

    /**
     * Each Category pairs a display title with a numeric id; list order is display order and ids
     * are not sequential, so entries cannot be reindexed by position.
     */
    fun getCategories(): ArrayList<Category> {
        val allZikr = ArrayList<Category>()
        allZikr.add(Category("Бош саҳифа", 0))
        allZikr.add(Category("Қуръони Карим", 19))
        allZikr.add(Category("Ҳадислар", 20))
        allZikr.add(Category("Долзарб саволлар", 17))
        allZikr.add(Category("Ақийда", 3))
        allZikr.add(Category("Сийрат ва Тарих", 13))
        allZikr.add(Category("Ибодатлар", 5))
        allZikr.add(Category("Молия ва Тижорат", 9))
        allZikr.add(Category("Оила ва Турмуш", 11))
        allZikr.add(Category("Ҳалол ва Ҳаром", 21))
        allZikr.add(Category("Табобат", 14))
        allZikr.add(Category("Руҳий тарбия", 12))
        allZikr.add(Category("Таълим ва Мутаалим", 16))
        allZikr.add(Category("Медия", 8))
        allZikr.add(Category("Ислам", 6))
        allZikr.add(Category("Турли саволлар", 30))
        allZikr.add(Category("Дуолар", 4))
        allZikr.add(Category("Администратор", 2))
        return allZikr
    }


}
