/*
 * Copies the bundled database into app storage whenever an adapter is constructed, and supplies a
 * fixed list of categories. Each category pairs a Cyrillic title with a numeric id.
 */
package uz.islom.zikr.ahli.db

import java.io.IOException

import uz.islom.zikr.ahli.model.Category
import uz.islom.zikr.ahli.util.FileUtil

class DBAdapter {

    /**
     * Copy failures are only printed, so construction still completes and the caller gets an
     * adapter even when the database was not copied.
     */
    init {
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
     * Builds a new list on each call without reading the database. Order is insertion order, not
     * id order: 0, then 19, 20, 17 and so on.
     */
    fun getCategories(): ArrayList<Category> {
        val categories = ArrayList<Category>()
        categories.add(Category("Бош саҳифа", 0))
        categories.add(Category("Қуръони Карим", 19))
        categories.add(Category("Ҳадислар", 20))
        categories.add(Category("Долзарб саволлар", 17))
        categories.add(Category("Ақийда", 3))
        categories.add(Category("Сийрат ва Тарих", 13))
        categories.add(Category("Ибодатлар", 5))
        categories.add(Category("Молия ва Тижорат", 9))
        categories.add(Category("Оила ва Турмуш", 11))
        categories.add(Category("Ҳалол ва Ҳаром", 21))
        categories.add(Category("Табобат", 14))
        categories.add(Category("Руҳий тарбия", 12))
        categories.add(Category("Таълим ва Мутаалим", 16))
        categories.add(Category("Медия", 8))
        categories.add(Category("Ислам", 6))
        categories.add(Category("Турли саволлар", 30))
        categories.add(Category("Дуолар", 4))
        categories.add(Category("Администратор", 2))
        return categories
    }


}
