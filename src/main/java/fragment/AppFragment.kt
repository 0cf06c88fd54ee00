package fragment

import adapter.AppAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralnoro.iwawadraw.R
import com.ralnoro.iwawadraw.viewmodel.CategoryViewModel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/** The games of one category, in pages, through the store's CategoryViewModel. */
class AppFragment : Fragment() {
    private val viewModel: CategoryViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply {
            id = R.id.app_list
            layoutManager = GridLayoutManager(inflater.context, 5)
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val adapter = AppAdapter(viewModel)
        (view as RecyclerView).adapter = adapter
        viewModel.setCategoryId(requireArguments().getString(APPLIST_ID))
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.apps.collectLatest(adapter::submitData)
            }
        }
    }

    companion object {
        private const val APPLIST_ID = "applistId"

        fun newInstance(applistId: String) = AppFragment().apply { arguments = bundleOf(APPLIST_ID to applistId) }
    }
}
