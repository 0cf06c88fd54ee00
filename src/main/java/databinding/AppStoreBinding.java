/*
 * Holds the views of the game store screen and ties the played list's visibility to the loading
 * flag of a GameViewModel. setViewModel stores the model, subscribes to that flag and applies it
 * at once. After that, each change of the flag shows or hides the list. The lifecycle owner is
 * only stored and handed back.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Observable;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnoro.iwawadraw.R;
import com.ralnoro.iwawadraw.viewmodel.GameViewModel;

/**
 * The views of layout app_store. Its variable viewModel shows the played list while the view
 * model's loading is set (a non-empty list).
 */
public final class AppStoreBinding {
    private final View root;
    public final View emptyView;
    public final AppButtons appButtons;
    public final RecyclerView playList;
    public final Toolbar toolbar;
    private LifecycleOwner lifecycleOwner;
    private GameViewModel viewModel;

    /** The included layout app_store_buttons. */
    public static final class AppButtons {
        public final ViewGroup buttonGroup;

        /**
         * button_group is looked up inside the included app_buttons view, not across the whole
         * screen.
         */
        AppButtons(View root) {
            buttonGroup = root.findViewById(R.id.button_group);
        }
    }

    private AppStoreBinding(View root) {
        this.root = root;
        emptyView = root.findViewById(R.id.empty_view);
        appButtons = new AppButtons(root.findViewById(R.id.app_buttons));
        playList = root.findViewById(R.id.play_list);
        toolbar = root.findViewById(R.id.toolbar);
    }

    public static AppStoreBinding inflate(LayoutInflater inflater) {
        return new AppStoreBinding(inflater.inflate(R.layout.app_store, null, false));
    }

    public View getRoot() {
        return root;
    }

    public LifecycleOwner getLifecycleOwner() {
        return lifecycleOwner;
    }

    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner;
    }

    public GameViewModel getViewModel() {
        return viewModel;
    }

    /**
     * viewModel must not be null, since its flag is read right away. The immediate showPlayList
     * call makes the list match the flag before any change arrives.
     */
    public void setViewModel(GameViewModel viewModel) {
        this.viewModel = viewModel;
        viewModel.getLoading().addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                // The callback ignores which property changed and re-reads the flag's current
                // value.
                showPlayList();
            }
        });
        showPlayList();
    }

    private void showPlayList() {
        // loading true shows the list. False sets GONE, so the list also takes no space in the
        // layout.
        playList.setVisibility(viewModel.getLoading().get() ? View.VISIBLE : View.GONE);
    }
}
