package di;

import app.update.net.RetrofitClient;
import okhttp3.OkHttpClient;
import p8.ApiService;

/**
 * Supplies the HTTP client.
 */
public class CommonModule {
    public OkHttpClient provideOkHttpClient() {
        return new OkHttpClient.Builder().build();
    }

    /** The store catalogue, on RetrofitClient's API host. */
    public ApiService provideApiService() {
        return RetrofitClient.getApiRetrofit().create(ApiService.class);
    }
}
