package ai.bellalin.core

/**
 * A finite state machine: a state moves only along a transition added for the event.
 */
class StateMachine<S, E> private constructor(initialState: S) {

    /**
     * One target per state and event pair; adding the same pair again replaces its target.
     */
    private val transitions = HashMap<Pair<S, E>, S>()

    @Volatile
    private var state: S = initialState

    fun addTransition(from: S, event: E, to: S) {
        transitions[Pair(from, event)] = to
    }

    /**
     * Moves to the state the event leads to from the current one; false, and no move, when there
     * is no such transition.
     */
    @Synchronized
    fun handleEvent(event: E): Boolean {
        // Lookup and move happen under the lock, so two events never both start from the same
        // state.
        val next = transitions[Pair(state, event)] ?: return false
        state = next
        return true
    }

    fun currentState(): S = state

    companion object {
        fun <S, E> create(initialState: S): StateMachine<S, E> = StateMachine(initialState)
    }
}
