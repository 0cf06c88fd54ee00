package p8

import com.ralnoro.iwawadraw.repository.GameCategoryResponse
import com.ralnoro.iwawadraw.repository.GameCategoryTitleResponse
import retrofit2.http.GET
import retrofit2.http.Query

/** The store catalogue on the API host: a channel's categories and a category's games, page by page. */
interface ApiService {
    @GET("store/applists")
    suspend fun getAppLists(
        @Query("channelId") channelId: String,
        @Query("lang") lang: String,
        @Query("page") page: Int
    ): GameCategoryTitleResponse

    @GET("store/apps")
    suspend fun getApps(
        @Query("applistId") applistId: String,
        @Query("lang") lang: String,
        @Query("page") page: Int
    ): GameCategoryResponse
}
