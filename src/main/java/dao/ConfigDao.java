package dao;

import androidx.room.Dao;

/**
 * The second DAO of DrawDb, for the game tables (category_item, category_title, draw_play).
 */
@Dao
public interface ConfigDao {
}
