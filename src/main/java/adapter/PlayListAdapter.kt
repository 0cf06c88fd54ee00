/*
 * Binds PlayBean items, submitted as whole lists to the ListAdapter, to GameHolder rows; a tap
 * calls GameViewModel.onPlayItemClick with that row's bean. GameHolder is shared with AppAdapter:
 * it inflates app_store_item, and bind sets the title, loads the icon with Glide and sets the
 * click listener.
 */
package adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ralnoro.iwawadraw.R
import com.ralnoro.iwawadraw.data.PlayBean
import com.ralnoro.iwawadraw.viewmodel.GameViewModel

/** The recently played games; tapping one plays it again. */
class PlayListAdapter(private val viewModel: GameViewModel) :
    ListAdapter<PlayBean, GameHolder>(object : DiffUtil.ItemCallback<PlayBean>() {
        override fun areItemsTheSame(oldItem: PlayBean, newItem: PlayBean) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: PlayBean, newItem: PlayBean) = oldItem == newItem
    }) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = GameHolder(parent)

    override fun onBindViewHolder(holder: GameHolder, position: Int) {
        val play = getItem(position)
        holder.bind(play.title, play.icon) { viewModel.onPlayItemClick(play) }
    }
}

/** A game's icon over its title. */
class GameHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.app_store_item, parent, false)
) {
    /**
     * Each bind replaces the click listener left by the earlier item, so a recycled holder reports
     * only its current item.
     */
    fun bind(title: String, icon: String, onClick: (View) -> Unit) {
        ViewCompat.requireViewById<TextView>(itemView, R.id.item_title).text = title
        // The icon string goes to Glide as is; into() on the same ImageView cancels the earlier
        // request, so a fast-recycled row does not show a stale icon.
        Glide.with(itemView).load(icon).into(ViewCompat.requireViewById<ImageView>(itemView, R.id.item_icon))
        itemView.setOnClickListener(onClick)
    }
}
