package x8

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.ralnoro.iwawadraw.data.AppBean
import com.ralnoro.iwawadraw.data.AppListBean
import com.ralnoro.iwawadraw.data.PlayBean
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import p8.ApiService
import retrofit2.HttpException
import s8.GameDao

/**
 * The store's data: categories and their games from the catalogue server, kept in Room for when
 * the server can't be reached; the recently played games from Room.
 */
class CategoryRepository(private val api: ApiService, private val dao: GameDao) {

    /** The channel's categories, all pages of them. */
    suspend fun loadAppLists(channelId: String, lang: String): List<AppListBean> = try {
        val lists = ArrayList<AppListBean>()
        var page = 1
        do {
            val response = api.getAppLists(channelId, lang, page++)
            lists += response.items.onEach { it.lang = lang }
        } while (response.pagination.next_page_url != null)
        dao.insertAppLists(lists)
        lists
    } catch (e: IOException) {
        dao.getAppLists(channelId, lang)
    } catch (e: HttpException) {
        dao.getAppLists(channelId, lang)
    }

    /** The category's games, one server page after the other as the list is scrolled. */
    fun observeApps(applistId: String, lang: String): Flow<PagingData<AppBean>> =
        Pager(PagingConfig(pageSize = PAGE_SIZE)) { AppPagingSource(applistId, lang) }.flow

    fun observePlays(): Flow<List<PlayBean>> = dao.observePlays()

    suspend fun savePlay(play: PlayBean) = dao.insertPlay(play)

    private inner class AppPagingSource(val applistId: String, val lang: String) : PagingSource<Int, AppBean>() {
        override suspend fun load(params: LoadParams<Int>): LoadResult<Int, AppBean> {
            val page = params.key ?: 1
            return try {
                val response = api.getApps(applistId, lang, page)
                val apps = response.items.onEach { it.lang = lang; it.page = page }
                dao.insertApps(apps)
                LoadResult.Page(apps, if (page == 1) null else page - 1,
                    if (response.pagination.next_page_url == null) null else page + 1)
            } catch (e: Exception) {
                if (e !is IOException && e !is HttpException) throw e
                val saved = dao.getApps(applistId, lang, page)
                if (saved.isEmpty()) LoadResult.Error(e)
                else LoadResult.Page(saved, if (page == 1) null else page - 1, page + 1)
            }
        }

        override fun getRefreshKey(state: PagingState<Int, AppBean>): Int? = null
    }

    companion object {
        /** Games on one page of the catalogue server. */
        const val PAGE_SIZE = 10
    }
}
