package event

import com.ralnoro.iwawadraw.data.AppBean
import com.ralnoro.iwawadraw.data.PlayBean

/** What the store's view models ask the store screen to do: launch a game. */
sealed class GameEvent {
    /** A game of a category was tapped. */
    data class AppSelected(val bean: AppBean) : GameEvent()

    /** A recently played game was tapped. */
    data class PlaySelected(val bean: PlayBean) : GameEvent()
}
