package di;

import okhttp3.OkHttpClient;

/**
 * Supplies the HTTP client.
 */
public class CommonModule {
    public OkHttpClient provideOkHttpClient() {
        return new OkHttpClient.Builder().build();
    }
}
