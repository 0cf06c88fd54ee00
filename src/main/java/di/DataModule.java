package di;

import android.content.Context;

import com.ralnoro.iwawadraw.db.DrawDb;

import s8.GameDao;

/**
 * Supplies the app's database, the one instance DrawDb.getInstance keeps.
 */
public class DataModule {
    public DrawDb provideDrawDb(Context context) {
        return DrawDb.Companion.getInstance(context);
    }

    public GameDao provideGameDao(DrawDb drawDb) {
        return drawDb.gameDao();
    }
}
