/*
 * Starts an asynchronous update check through UpdateApi and routes the outcome to an
 * UpdateCallback. isUserClick is passed through unchanged, so the callback can tell checks the
 * user started from other checks. Each call to requestUpdate replaces the stored call.
 */
package app.update.net;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpdateCallHandler {
    private UpdateApi api;
    private Call<UpdateInfo> call;
    private UpdateCallback callback;

    public UpdateCallHandler(UpdateApi api, UpdateCallback callback) {
        this.api = api;
        this.callback = callback;
    }

    public void requestUpdate(String ver, String lang, final boolean isUserClick) {
        call = api.checkUpdate(ver, lang);
        call.enqueue(new Callback<UpdateInfo>() {
            @Override
            public void onResponse(Call<UpdateInfo> call, Response<UpdateInfo> response) {
                System.out.println("请求成功：" + response.body());
                // an HTTP error status is a failed check, not an answer
                if (!response.isSuccessful()) {
                    callback.onFailure("HTTP " + response.code(), isUserClick);
                    return;
                }
                callback.onSuccess(response.body(), isUserClick);
            }

            @Override
            public void onFailure(Call<UpdateInfo> call, Throwable t) {
                System.out.println("请求失败" + t.getMessage());
                // Network and conversion errors land here, and the message may be null.
                callback.onFailure(t.getMessage(), isUserClick);
            }
        });
    }
}
