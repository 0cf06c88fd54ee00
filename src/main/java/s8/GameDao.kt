/*
 * Room access to three tables: category lists filtered by channel and language, the games of one
 * list by language and page, and played games. Each insert replaces any row whose primary key is
 * already stored, so saving a fetched page again overwrites the older copy.
 */
package s8

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ralnoro.iwawadraw.data.AppBean
import com.ralnoro.iwawadraw.data.AppListBean
import com.ralnoro.iwawadraw.data.PlayBean
import kotlinx.coroutines.flow.Flow

/** The store's rows: categories (category_title), their games (category_item), played games (draw_play). */
@Dao
interface GameDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAppLists(appLists: List<AppListBean>)

    @Query("SELECT * FROM category_title WHERE channelId = :channelId AND lang = :lang")
    suspend fun getAppLists(channelId: String, lang: String): List<AppListBean>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertApps(apps: List<AppBean>)

    @Query("SELECT * FROM category_item WHERE applistId = :applistId AND lang = :lang AND page = :page")
    suspend fun getApps(applistId: String, lang: String, page: Int): List<AppBean>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPlay(play: PlayBean)

    /**
     * This method is not suspend: Room returns a Flow that emits again whenever draw_play changes,
     * with the newest time first.
     */
    @Query("SELECT * FROM draw_play ORDER BY time DESC")
    fun observePlays(): Flow<List<PlayBean>>
}
