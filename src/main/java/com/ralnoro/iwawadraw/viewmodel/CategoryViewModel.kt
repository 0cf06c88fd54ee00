/*
 * Exposes a paged stream of AppBean items for whichever category id is current, and turns an app
 * click into a one-shot GameEvent plus a saved play. A new id from setCategoryId replaces the
 * repository query, because flatMapLatest cancels the previous paging flow. cachedIn keeps the
 * loaded pages in viewModelScope, so later collectors reuse them.
 */
package com.ralnoro.iwawadraw.viewmodel

import androidx.databinding.ObservableBoolean
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asFlow
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.ralnoro.iwawadraw.data.AppBean
import com.ralnoro.iwawadraw.data.PlayBean
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import x8.CategoryRepository
import z8.AppBeanMapper
import event.GameEvent

class CategoryViewModel(
    private var categoryRepository: CategoryRepository
) : ViewModel() {

    companion object

    /**
     * CONFLATED keeps only the newest undelivered event, so a second click before the UI collects
     * replaces the first instead of queuing.
     */
    private val events = Channel<GameEvent>(Channel.CONFLATED)
    val eventFlow = events.receiveAsFlow()
    var loading = ObservableBoolean(false)
        private set
    private val categoryId = MutableLiveData<String?>()
    val apps: Flow<PagingData<AppBean>> = categoryId.asFlow().flatMapLatest { categoryListId ->
        categoryRepository.observeApps(categoryListId!!,"en")
    }.cachedIn(viewModelScope)


    fun addAppBean(appBean: AppBean) {
        viewModelScope.launch {
            val playBean: PlayBean = AppBeanMapper().map(appBean)
            categoryRepository.savePlay(playBean)
        }
    }

    fun onAppClicked(appBean: AppBean) {
        events.trySend(GameEvent.AppSelected(appBean))
      addAppBean(appBean)
    }

    init {
        categoryId.value = "820915195428868096"
    }

    fun setCategoryId(categoryId: String?) {
        // A null id is ignored, leaving the current category and its pages unchanged; postValue
        // lets callers set it from any thread.
        categoryId?.let {
            this.categoryId.postValue(it)
        }

    }

}
