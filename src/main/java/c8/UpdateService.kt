package c8

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import download.Downloader

/** The game's update check: the update repository and the downloads' saved tasks. */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface UpdateService {
    fun updateRepository(): UpdateRepository

    fun downloader(): Downloader
}
