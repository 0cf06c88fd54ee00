package lifecycle

/** A screen's lifecycle, as a component that follows it is told. */
interface LifecycleListener {
    fun onCreate()

    fun onStart()

    fun onResume()

    fun onPause()

    fun onStop()

    fun onDestroy()
}
