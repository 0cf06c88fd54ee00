/*
 * Stores and reads the launcher's game lists in three tables: list headers in category_title, the
 * games of a list page in category_item, and played games in draw_play. Every insert runs an
 * INSERT OR REPLACE adapter inside one write transaction. The one-shot reads bind their arguments
 * to a pooled query and map each cursor row to a bean. The played list is instead a flow that
 * re-runs its query whenever draw_play changes.
 */
package dao

import android.database.Cursor
import androidx.room.CoroutinesRoom
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.sqlite.db.SupportSQLiteStatement
import com.ralnoro.iwawadraw.data.AppBean
import com.ralnoro.iwawadraw.data.AppListBean
import com.ralnoro.iwawadraw.data.PlayBean
import kotlinx.coroutines.flow.Flow
import s8.GameDao

/** GameDao over DrawDb, in the form Room generates for it. */
class GameDaoImpl(private val db: RoomDatabase) : GameDao {
    /**
     * A row that clashes with a stored key replaces it instead of failing, so saving a fetched
     * list again refreshes it. The bound values must follow the column order of the query.
     */
    private val appListAdapter = object : EntityInsertionAdapter<AppListBean>(db) {
        override fun createQuery() = "INSERT OR REPLACE INTO `category_title` " +
            "(`id`,`channelId`,`applistId`,`title`,`description`,`thumbnail`,`lang`) VALUES (?,?,?,?,?,?,?)"

        override fun bind(statement: SupportSQLiteStatement, entity: AppListBean) {
            bindAll(statement, entity.id, entity.channelId, entity.applistId, entity.title,
                entity.description, entity.thumbnail, entity.lang)
        }
    }

    private val appAdapter = object : EntityInsertionAdapter<AppBean>(db) {
        override fun createQuery() = "INSERT OR REPLACE INTO `category_item` (`id`,`applistId`,`appId`," +
            "`packageName`,`title`,`icon`,`screenOrientation`,`accountAuth`,`lang`,`page`) VALUES (?,?,?,?,?,?,?,?,?,?)"

        override fun bind(statement: SupportSQLiteStatement, entity: AppBean) {
            // page goes in as a Long because bindAll accepts only Long, String or null. An Int
            // would fail its String cast, so page 3 is bound as 3L at placeholder 10.
            bindAll(statement, entity.id, entity.applistId, entity.appId, entity.packageName, entity.title,
                entity.icon, entity.screenOrientation, entity.accountAuth, entity.lang, entity.page.toLong())
        }
    }

    private val playAdapter = object : EntityInsertionAdapter<PlayBean>(db) {
        override fun createQuery() = "INSERT OR REPLACE INTO `draw_play` (`id`,`applistId`,`appId`," +
            "`packageName`,`title`,`icon`,`screenOrientation`,`accountAuth`,`time`,`lang`) VALUES (?,?,?,?,?,?,?,?,?,?)"

        override fun bind(statement: SupportSQLiteStatement, entity: PlayBean) {
            bindAll(statement, entity.id, entity.applistId, entity.appId, entity.packageName, entity.title,
                entity.icon, entity.screenOrientation, entity.accountAuth, entity.time, entity.lang)
        }
    }

    override suspend fun insertAppLists(appLists: List<AppListBean>) = write { appListAdapter.insert(appLists) }

    override suspend fun getAppLists(channelId: String, lang: String): List<AppListBean> =
        read("SELECT * FROM category_title WHERE channelId = ? AND lang = ?", channelId, lang) {
            // lang is read with textOrNull, so a NULL there becomes null in the bean. The other
            // columns go through text.
            AppListBean(it.text("id"), it.text("channelId"), it.text("applistId"), it.text("title"),
                it.text("description"), it.text("thumbnail"), it.textOrNull("lang"))
        }

    override suspend fun insertApps(apps: List<AppBean>) = write { appAdapter.insert(apps) }

    /**
     * For getApps("list1", "en", 2), placeholders 1 to 3 receive "list1", "en" and 2 as a long.
     */
    override suspend fun getApps(applistId: String, lang: String, page: Int): List<AppBean> =
        read("SELECT * FROM category_item WHERE applistId = ? AND lang = ? AND page = ?", applistId, lang, page) {
            AppBean(it.text("id"), it.text("applistId"), it.text("appId"), it.text("packageName"),
                it.text("title"), it.text("icon"), it.text("screenOrientation"), it.text("accountAuth"),
                it.textOrNull("lang"), it.getInt(it.getColumnIndexOrThrow("page")))
        }

    override suspend fun insertPlay(play: PlayBean) = write { playAdapter.insert(play) }

    override fun observePlays(): Flow<List<PlayBean>> {
        // The flow re-runs this one query after each change to draw_play while it is collected.
        // Each time it emits a fresh list with the newest time first.
        val query = RoomSQLiteQuery.acquire("SELECT * FROM draw_play ORDER BY time DESC", 0)
        return CoroutinesRoom.createFlow(db, false, arrayOf("draw_play")) {
            rows(query) {
                PlayBean(it.text("id"), it.text("applistId"), it.text("appId"), it.text("packageName"),
                    it.text("title"), it.text("icon"), it.text("screenOrientation"), it.text("accountAuth"),
                    it.getLong(it.getColumnIndexOrThrow("time")), it.textOrNull("lang"))
            }
        }
    }

    /**
     * Runs on Room's write path inside an explicit transaction. If insert throws before
     * setTransactionSuccessful, endTransaction in finally rolls back all rows of the call, and the
     * exception reaches the caller.
     */
    private suspend fun write(insert: () -> Unit) {
        CoroutinesRoom.execute(db, true) {
            db.beginTransaction()
            try {
                insert()
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }

    /**
     * args are bound in order from placeholder 1: an Int as a long, anything else cast to String,
     * so callers may pass only those two types. The query goes back to Room's pool once its rows
     * are mapped.
     */
    private suspend fun <T> read(sql: String, vararg args: Any, row: (Cursor) -> T): List<T> {
        val query = RoomSQLiteQuery.acquire(sql, args.size)
        args.forEachIndexed { i, arg ->
            if (arg is Int) query.bindLong(i + 1, arg.toLong()) else query.bindString(i + 1, arg as String)
        }
        return CoroutinesRoom.execute(db, false) { rows(query, row).also { query.release() } }
    }

    /**
     * Maps each row from the first to the last, and an empty result gives an empty list. use
     * closes the cursor even when a mapper throws.
     */
    private fun <T> rows(query: RoomSQLiteQuery, row: (Cursor) -> T): List<T> =
        db.query(query, null).use { cursor ->
            ArrayList<T>(cursor.count).apply { while (cursor.moveToNext()) add(row(cursor)) }
        }

    private fun Cursor.text(column: String): String = getString(getColumnIndexOrThrow(column))

    private fun Cursor.textOrNull(column: String): String? =
        getColumnIndexOrThrow(column).let { if (isNull(it)) null else getString(it) }

    companion object {
        /** The type converters this DAO needs: none. */
        @JvmStatic
        fun getDependencies(): List<Class<*>> = emptyList()

        /**
         * Placeholders start at 1: null binds SQL NULL, a Long binds as an integer, and any other
         * value is cast to String. An Int or any other type therefore throws.
         */
        private fun bindAll(statement: SupportSQLiteStatement, vararg values: Any?) {
            values.forEachIndexed { i, value ->
                when (value) {
                    null -> statement.bindNull(i + 1)
                    is Long -> statement.bindLong(i + 1, value)
                    else -> statement.bindString(i + 1, value as String)
                }
            }
        }
    }
}
