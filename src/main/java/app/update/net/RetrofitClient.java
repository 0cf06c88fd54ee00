package app.update.net;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {
    private static RetrofitClient instance = null;
    private static Retrofit apiRetrofit;
    private static Retrofit webRetrofit;
    private static volatile UpdateService updateService = null;


    /**
     * Lazily creates the single instance; the caller still has to call init() on it.
     */
    public static RetrofitClient getInstance() {
        if (instance == null) {
            synchronized (RetrofitClient.class) {
                if (instance == null)
                    instance = new RetrofitClient();
            }
        }
        return instance;
    }

    /**
     * Needs init() to have run first, since webRetrofit is only assigned there.
     */
    public static UpdateService getUpdateService() {
        if (updateService == null) {
            synchronized (UpdateService.class) {
                updateService = webRetrofit.create(UpdateService.class);
            }
        }
        return updateService;
    }

    /** Needs init() to have run first. The system property api.server.url points it at another server. */
    public static Retrofit getApiRetrofit() {
        return apiRetrofit;
    }

    private void initApiRetrofit() {
        OkHttpClient client = new OkHttpClient.Builder().build();
        apiRetrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl(System.getProperty("api.server.url", "https://www.api.sketchpad.example/"))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    private void initWebRetrofit() {
        OkHttpClient client = new OkHttpClient.Builder().build();
        // The base URL ends with a slash, as Retrofit requires; UpdateService paths resolve
        // against it. The system property update.server.url points it at another server.
        webRetrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl(System.getProperty("update.server.url", "https://www.sketchpad.example/"))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Assigns the shared static Retrofit fields, so calling it again replaces them.
     */
    public void init() {
        this.initApiRetrofit();
        this.initWebRetrofit();
    }
}
