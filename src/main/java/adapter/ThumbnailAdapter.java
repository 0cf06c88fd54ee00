/*
 * Shows each string of paths as an ImageView filled by Glide, and on a tap passes the holder's
 * current position to OnItemClickListener. The list is kept by reference, so changes to it show
 * only after the caller notifies the adapter.
 */
package adapter;

import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * The album's grid: one square thumbnail per picture path or content URI; a tap reports the
 * position.
 */
public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * The caller's own list, read again by every getItemCount and bind.
     */
    private final List<String> paths;
    private final OnItemClickListener listener;

    public ThumbnailAdapter(List<String> paths, OnItemClickListener listener) {
        this.paths = paths;
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView view = new ImageView(parent.getContext());
        // as wide as its column, as high as the whole picture needs there
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // With a MATCH_PARENT width, this lets the WRAP_CONTENT height follow the picture's aspect
        // ratio. For example, a 400x200 picture in a 300-pixel column takes 150 pixels.
        view.setAdjustViewBounds(true);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Glide.with(holder.itemView).load(paths.get(position)).into((ImageView) holder.itemView);
        // The position is read at tap time rather than bind time, so it stays right after later
        // inserts or removals. During a removal it is NO_POSITION (-1).
        holder.itemView.setOnClickListener(v -> listener.onItemClick(holder.getBindingAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(ImageView view) {
            super(view);
        }
    }
}
