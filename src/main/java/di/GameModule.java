package di;

import android.content.Context;

import b8.IwiPreferencesDataSource;
import c8.UpdateRepository;
import download.Downloader;
import k8.GameApi;
import kotlinx.serialization.json.Json;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Supplies the mini games' parts: the game server's API, the saved downloads, and the JSON the
 * games' manifests are read with.
 */
public class GameModule {
    public Json provideJson() {
        return Json.Default;
    }

    /** The system property game.server.url points the game server elsewhere. */
    public GameApi provideGameApi(OkHttpClient client) {
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("game.server.url", "https://www.api.sketchpad.example/"))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(GameApi.class);
    }

    public IwiPreferencesDataSource provideIwiPreferencesDataSource(Context context) {
        return new IwiPreferencesDataSource(context);
    }

    public Downloader provideDownloader(Context context) {
        return new Downloader(context);
    }

    public UpdateRepository provideUpdateRepository(GameApi api) {
        return new UpdateRepository(api);
    }
}
