package di;

import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.EntryPoint;
import dagger.hilt.InstallIn;
import dagger.hilt.components.SingletonComponent;

/** Creates the view models of the screens that ask the application's component for them. */
@EntryPoint
@InstallIn(SingletonComponent.class)
public interface ViewModelFactoryEntryPoint {
    ViewModelProvider.Factory viewModelFactory();
}
