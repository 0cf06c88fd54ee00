package lifecycle

/** The game activity's lifecycle, as an ability follows it. */
interface AbilityLifecycle {
    fun onSetup() {}

    fun onStart() {}

    fun onResume() {}

    fun onPause() {}

    fun onStop() {}

    fun onDestroy() {}

    fun refresh() {}
}
