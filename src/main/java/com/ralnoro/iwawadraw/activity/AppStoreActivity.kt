/*
 * Builds a store screen that fetches app categories into a row of toggle buttons, shows one
 * fragment per chosen category, lists plays, and starts a game when either view model reports a
 * selection. The binding is created in initView, so initData and every method that touches binding
 * need initView to have run first. While the screen is started, initData runs three coroutines: a
 * fetch that fills the buttons, a collector that feeds the play list, and a listener that turns
 * merged events into launchGame calls. The toolbar, the back key and goBack all leave through
 * exit.
 */
package com.ralnoro.iwawadraw.activity

import adapter.PlayListAdapter
import android.content.ComponentName
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.withStarted
import com.ralnoro.iwawa.iwawainstant.lib.ui.GameLauncherActivity
import com.ralnoro.iwawadraw.R
import com.ralnoro.iwawadraw.application.BaseApplication
import com.ralnoro.iwawadraw.button.ThemedButton
import com.ralnoro.iwawadraw.button.ThemedToggleButtonGroup
import com.ralnoro.iwawadraw.data.AppListBean
import com.ralnoro.iwawadraw.data.PlayBean
import com.ralnoro.iwawadraw.viewmodel.CategoryViewModel
import com.ralnoro.iwawadraw.viewmodel.GameViewModel
import dagger.hilt.android.EntryPointAccessors
import databinding.AppStoreBinding
import di.ViewModelFactoryEntryPoint
import event.GameEvent
import fragment.AppFragment
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import link.GameLinks

class AppStoreActivity : BaseActivity() {
    /**
     * Fragments keyed by applistId, filled in populateAppButtons and read by the select listener.
     * A repeated id replaces the earlier fragment.
     */
    private val fragments: MutableMap<String, Fragment> = LinkedHashMap()
    private var playListAdapter: PlayListAdapter? = null
    private lateinit var binding: AppStoreBinding
    private val viewModel: GameViewModel by viewModels()
    private val categoryViewModel: CategoryViewModel by viewModels()

    /**
     * Both view models from viewModels() are built by this factory, taken from the Hilt entry
     * point, rather than the default one.
     */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = EntryPointAccessors.fromApplication(this, ViewModelFactoryEntryPoint::class.java).viewModelFactory()

    private fun populateAppButtons(list: List<AppListBean>?) {
        // No categories (none served, or the server unreachable with none saved) show the empty view.
        if (list.isNullOrEmpty()) {
            binding.emptyView.visibility = View.VISIBLE
            return
        }
        binding.emptyView.visibility = View.GONE
        // The fetch in initData runs again on every start, so once the group exists later results
        // only toggle the empty view and add no buttons.
        if (binding.appButtons.buttonGroup.childCount >= 1) {
            return
        }
        val radioGroup =
            View.inflate(applicationContext, R.layout.app_store_group, null) as ThemedToggleButtonGroup
        binding.appButtons.buttonGroup.addView(radioGroup)
        radioGroup.setOnSelectListener { radioButton: ThemedButton ->
            lifecycleScope.launch {
                delay(200)
                // Runs once per tap, while the screen is started (or as soon as it is again).
                withStarted {
                    viewModel.selectCategory(radioButton.applistId)
                    // A button whose id has no fragment only updates the selected category in the
                    // view model.
                    val fragment = fragments[radioButton.applistId]
                    fragment?.let {
                        supportFragmentManager.beginTransaction()
                            .replace(R.id.fragment_container, it)
                            .setReorderingAllowed(true)
                            .addToBackStack(null)
                            .commit()
                    }
                }
            }
        }
        for (app in list) {
            fragments[app.applistId] = AppFragment.newInstance(app.applistId)
            val button =
                View.inflate(applicationContext, R.layout.app_store_button, null) as ThemedButton
            button.setIcon(app.thumbnail)
            button.setText(app.title)
            button.setApplistId(app.applistId)
            radioGroup.addView(button)
            // Only the first button added has its card hidden and is selected; with three
            // categories, the second and third keep their cards.
            if (radioGroup.childCount == 1) {
                button.cvCard.visibility = View.INVISIBLE
                radioGroup.selectButton(button)
            }
        }
    }

    private fun onNavigationClick(v: View) {
        exit()
    }

    private fun showPlayList(list: List<PlayBean>?) {
        if (list != null) {
                // A non-empty list sets loading to true and an empty one to false, while null
                // leaves it as it was.
                viewModel.loading.set(list.size > 0)
        }
        // The adapter is made on the first emission and kept, so later lists only go through
        // submitList.
        if (playListAdapter == null) {
            playListAdapter = PlayListAdapter(viewModel)
            binding.playList.adapter = playListAdapter
        }
        playListAdapter?.submitList(list)
    }

    /**
     * Builds a link from the three values and sends a VIEW intent whose component is set to
     * GameLauncherActivity, so that activity receives it.
     */
    fun launchGame(packageName: String, lang: String?, orientation: String) {
        val game = GameLinks.build(
            packageName,
            lang,
            orientation,
        )

        val intent = Intent(Intent.ACTION_VIEW, game).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            component = ComponentName(
                applicationContext,
                GameLauncherActivity::class.java
            )
        }
        startActivity(intent)
    }

    override fun initData() {
        binding.toolbar.setNavigationOnClickListener { v -> onNavigationClick(v) }
        lifecycleScope.launch {
            // These coroutines are cancelled when the screen stops and started again when it
            // starts.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    val apps = viewModel.fetchApps()
                    populateAppButtons(apps)
                }
                launch {
                    viewModel.plays.collectLatest {
                        showPlayList(it)
                    }
                }
                launch {
                    // Events from both view models share one collector; both event types launch
                    // with the bean's package, language and orientation.
                    merge(viewModel.eventFlow, categoryViewModel.eventFlow).collect { event ->
                        when (event) {
                            is GameEvent.AppSelected -> {
                                val app = event.bean
                                launchGame(app.packageName, app.lang, app.screenOrientation)
                            }
                            is GameEvent.PlaySelected -> {
                                val play = event.bean
                                launchGame(play.packageName, play.lang, play.screenOrientation)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun initView(): View {
        binding = AppStoreBinding.inflate(layoutInflater)
        // Setting the lifecycle owner lets the layout follow observable values on the bound view
        // model.
        binding.lifecycleOwner = this
        binding.viewModel = viewModel
        return binding.root
    }

    override fun goBack() = exit()

    fun exit() {
        // leaving is a back navigation: the tune goes on into the screen below
        BaseApplication.isActivityVisible = false
        finish()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true consumes the back key so the default handling does not also run; other
        // keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
