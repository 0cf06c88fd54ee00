/*
 * Shows paged AppBean items in GameHolder rows and passes a tapped row's bean to
 * CategoryViewModel.onAppClicked. The diff callback keeps a row in place when the id matches and
 * rebinds it only when the beans differ by equals.
 */
package adapter

import android.view.ViewGroup
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import com.ralnoro.iwawadraw.data.AppBean
import com.ralnoro.iwawadraw.viewmodel.CategoryViewModel

/** The games of a category, page by page; tapping one plays it. */
class AppAdapter(private val viewModel: CategoryViewModel) :
    PagingDataAdapter<AppBean, GameHolder>(object : DiffUtil.ItemCallback<AppBean>() {
        override fun areItemsTheSame(oldItem: AppBean, newItem: AppBean) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: AppBean, newItem: AppBean) = oldItem == newItem
    }) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = GameHolder(parent)

    override fun onBindViewHolder(holder: GameHolder, position: Int) {
        // getItem gives null for a placeholder that has not loaded yet; that row is left unbound
        // until its data arrives.
        val app = getItem(position) ?: return
        holder.bind(app.title, app.icon) { viewModel.onAppClicked(app) }
    }
}
