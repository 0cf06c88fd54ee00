package dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.ralnoro.iwawadraw.bean.CameraEntity;

import java.util.List;

/**
 * Camera settings rows of table camera_config. DrawDaoImpl implements it.
 */
@Dao
public interface CameraEntityDao {
    @Query("SELECT * FROM camera_config")
    List<CameraEntity> getAll();

    @Insert
    void insert(CameraEntity cameraEntity);

    /** Writes the row, replacing the one with the same version. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void save(CameraEntity cameraEntity);
}
