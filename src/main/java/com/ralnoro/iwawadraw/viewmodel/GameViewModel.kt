/*
 * Keeps the selected category id in a SavedStateHandle so it survives process recreation, loads
 * app lists from the repository on demand, and exposes the repository's stream of saved plays.
 * Clicking a play stamps it with the current time, emits a PlaySelected event through a conflated
 * channel, then persists it, all inside one coroutine.
 */
package com.ralnoro.iwawadraw.viewmodel

import androidx.databinding.ObservableBoolean
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralnoro.iwawadraw.data.AppListBean
import com.ralnoro.iwawadraw.data.PlayBean
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import x8.CategoryRepository
import event.GameEvent

class GameViewModel(
    private val savedStateHandle: SavedStateHandle,
    private var categoryRepository: CategoryRepository
) : ViewModel() {

    companion object

    private val events = Channel<GameEvent>(Channel.CONFLATED)
    val eventFlow = events.receiveAsFlow()

    val plays = categoryRepository.observePlays()

    var loading = ObservableBoolean(false)
        private set


    // 初始化设置一个默认category
    init {
        // The default is written only when nothing was restored, so a saved selection is not
        // overwritten after recreation.
        if (!savedStateHandle.contains("category")) {
            savedStateHandle["category"] = "820915195428868096"
        }
    }

    fun onPlayItemClick(playBean: PlayBean) {
        viewModelScope.launch {
            // The timestamp is set before saving, so the persisted record carries the click time.
            playBean.time = System.currentTimeMillis()
            events.trySend(GameEvent.PlaySelected(playBean))
            categoryRepository.savePlay(playBean)

        }
    }
    /**
     * Suspends until the repository returns, so callers must run inside a coroutine.
     */
    suspend fun fetchApps(): List<AppListBean> {
        return categoryRepository.loadAppLists("820913681046048768","en")
    }

    private fun isDifferentCategory(applistId: String): Boolean {
        return savedStateHandle.get<String>("category") != applistId
    }


    fun selectCategory(applistId: String) {
        // 选择category后 如果没有变化选中什么都不做
        if (!isDifferentCategory(applistId)) return

        // 选择category后 保存该category
        savedStateHandle["category"] = applistId

    }





}
