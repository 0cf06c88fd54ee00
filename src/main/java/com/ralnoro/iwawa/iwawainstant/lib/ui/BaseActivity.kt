package com.ralnoro.iwawa.iwawainstant.lib.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import dagger.hilt.android.EntryPointAccessors
import di.ViewModelFactoryEntryPoint

/** The launcher's screens: their view models come from the application's component. */
internal abstract class BaseActivity : ComponentActivity() {
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = EntryPointAccessors.fromApplication(this, ViewModelFactoryEntryPoint::class.java)
            .viewModelFactory()
}
