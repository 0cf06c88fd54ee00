/*
 * Sends the local version and language to the update server through UpdateService.
 */
package app.update.net;

import retrofit2.Call;

public class UpdateApi {
    //告诉远程服务器，本地版本号是多少？
    public Call<UpdateInfo> checkUpdate(String ver, String lang) {
        return RetrofitClient.getUpdateService().postUpdate(ver, lang);
    }
}
