/*
 * Retrofit interface that POSTs ver and lang as form fields to a path relative to the web base URL
 * and decodes the reply as UpdateInfo.
 */
package app.update.net;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface UpdateService {
    @POST("sketchdraw/update/update.php")
    @FormUrlEncoded
    Call<UpdateInfo> postUpdate(@Field("ver") String ver, @Field("lang") String lang);
}
