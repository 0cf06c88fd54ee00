package di;

import dagger.hilt.EntryPoint;
import dagger.hilt.InstallIn;
import dagger.hilt.components.SingletonComponent;
import download.Downloader;
import download.SubpackageInfoProvider;

/** The sub-packages' download: their info from the game server, and the saved download tasks. */
@EntryPoint
@InstallIn(SingletonComponent.class)
public interface DownloadEntryPoint {
    SubpackageInfoProvider getInfoProvider();

    Downloader getDownloader();
}
