/*
 * Keeps a stack of UI states and delivers each state that is set or reissued through a conflated
 * channel, either to one registered observer or to Compose, with a second conflated channel for
 * one-off effects. Intents run an overridable handler on the main dispatcher, which receives the
 * top of the stack. Registering an observer again cancels the old collector job and waits for it
 * to finish before starting the new one, so each channel has one collector at a time. Because the
 * channels are conflated, a slow collector sees only the newest pending value.
 */
package club.telsatec.circum

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * This is a shorthand implementation of our unidirectional data flow.
 */
open class CircumIntentProcessor<STATE : Any, INTENT : Any, EFFECT : Any> : CircumViewModel() {

    /**
     * emitState sets this when it queues a state for sending, before the value is actually
     * received.
     */
    internal var lastStateTimeStamp = 0L

    /**
     * The last element is the top of the stack, and index 0 in peekStateStack means that top.
     */
    private val stateStack = ArrayDeque<STATE>()
    /**
     * With CONFLATED, send never suspends and an unreceived value is replaced by a newer one, so
     * several quick setState calls may deliver only the last.
     */
    private val stateChannel = Channel<STATE>(Channel.CONFLATED)
    private val effectChannel = Channel<EFFECT>(Channel.CONFLATED)

    /**
     * receiveAsFlow hands each value to only one collector, which is why onStateUpdated and
     * onEffectIssued swap observers rather than adding them.
     */
    private val stateChannelFlow: Flow<STATE> = stateChannel.receiveAsFlow()
    private val effectChannelFlow: Flow<EFFECT> = effectChannel.receiveAsFlow()

    private var lastIntent: INTENT? = null
    private var lastEffect: EFFECT? = null

    private var stateJob: Job? = null
    private var effectJob: Job? = null

    /**
     * Starts from the top of the stack when there is one, so a recomposed screen shows the latest
     * pushed state rather than initialState.
     */
    @Composable
    fun collectState(initialState: STATE): State<STATE> =
        stateChannelFlow.collectAsState(initial = peekStateStack() ?: initialState)

    @Composable
    fun collectEffect(): State<EFFECT?> =
        effectChannelFlow.collectAsState(initial = null)

    override fun onCleared() {
        super.onCleared()
        stateChannel.close()
        effectChannel.close()
    }

    /* Control Flow */
    open fun onIntentCommand(intent: INTENT, state: STATE?) { }

    /* Observe the Output Channel */
    fun onStateUpdated(reissueLastStateIfActivityReconfigured: Boolean = true, stateObserver: (STATE) -> Unit) {
        if (stateJob != null) {
            // Unsubscribe currently active observer (e.g. when the Activity is re-created on device rotation).
            stateJob!!.cancel()
            // The join suspends, so it needs a coroutine. The new observer starts only after the
            // old job has completed, so two collectors never split the values.
            viewModelScope.launch {
                // Wait until the other collector has definitely unsubscribed.
                stateJob!!.join()
                // The old collector may already have taken the last value from the channel, so the
                // top of the stack is sent again for the new observer.
                if (reissueLastStateIfActivityReconfigured) {
                    reissueState()
                }
                observeStateFlow(stateObserver)
            }
        } else {
            observeStateFlow(stateObserver)
        }
    }

    private fun observeStateFlow(stateObserver: (STATE) -> Unit) {
        stateJob = viewModelScope.launch {
            // Only cancellation is caught; an error thrown by stateObserver is not swallowed.
            try {
                stateChannelFlow.collect { stateObserver(it) }
            } catch (e: CancellationException) {
                // Expected due to subscription cancellation.
            }
        }
    }

    fun onEffectIssued(effectObserver: (EFFECT) -> Unit) {
        if (effectJob != null) {
            effectJob!!.cancel()
            viewModelScope.launch {
                effectJob!!.join()
                observeEffectFlow(effectObserver)
            }
        } else {
            observeEffectFlow(effectObserver)
        }
    }

    private fun observeEffectFlow(effectObserver: (EFFECT) -> Unit) {
        effectJob = viewModelScope.launch {
            try {
                effectChannelFlow
                    .onEach { effectObserver(it) }
                    .collect()
            } catch (e: CancellationException) {
                // Expected due to subscription cancellation
            }
        }
    }

    fun withIntentCommand(intent: (INTENT?) -> Unit) {
        intent(lastIntent)
    }

    fun sendIntentCommand(intent: (INTENT?) -> INTENT) {
        sendIntentCommand(intent(lastIntent))
    }

    fun sendIntentCommand(intent: INTENT) {
        lastIntent = intent
        // This scope is separate from viewModelScope and is not cancelled by onCleared. Any
        // Exception thrown by the handler, CancellationException included, is printed rather than
        // rethrown.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                onIntentCommand(intent, peekStateStack())
            } catch (e: Exception) {
                println("Circum ERROR: Crashed sending intent ($intent)")
                e.printStackTrace()
            }
        }
    }

    fun pushStateStack(state: STATE) {
        stateStack.addLast(state)
    }

    /**
     * For [A,B,C] this removes C and B, then setState pushes and emits B again, giving [A,B]. With
     * a newState N the result is [A,N].
     */
    fun popState(newState: STATE? = null) {
        // Remove the current state...
        popStateStack()

        // Pull up the one before it...
        val state = popStateStack()

        // If a new state is supplied use that, otherwise use the old one we pulled up..
        if (newState != null) {
            setState(newState)
        } else if (state != null) {
            setState(state)
        }
    }

    /**
     * For [A,B,C,D] with index 1, oldState is C. D and C are popped, then C is pushed and emitted
     * again, giving [A,B,C], and C is returned. If the index is past the bottom, the stack is
     * emptied.
     */
    fun popStateTo(index: Int, newState: STATE? = null) : STATE? {
        val oldState = peekStateStack(index)
        popStateStack() // Remove current index
        repeat(index) {
            popStateStack()
        }
        if (newState != null) {
            setState(newState)
        } else if (oldState != null) {
            setState(oldState)
        }
        return oldState
    }

    /**
     * The match uses equals. For [A,B,C] with B, C is popped, then B is popped and re-pushed by
     * setState. If nothing matches, the stack empties and nothing is emitted.
     */
    fun popStateTo(newState: STATE? = null) {
        var oldState = peekStateStack()
        while (oldState != null && oldState != newState) {
            popStateStack()
            oldState = peekStateStack()
        }
        popStateStack()
        if(oldState != null) {
            setState(oldState)
        }
    }

    fun popStateStack() : STATE? {
        if(stateStack.isEmpty()) {
            return null
        }
        return stateStack.removeLast()
    }

    fun peekStateStack(index: Int = 0) : STATE? {
        // With 3 items, index 0 maps to position 2 and index 3 maps to -1, which returns null.
        val newIndex = stateStack.count() - 1 - index
        if (newIndex < 0){
            return null
        }
        return stateStack[newIndex]
    }

    fun clearStateStack() {
        stateStack.clear()
    }

    /**
     * Only the first equal occurrence is removed, while removeAll below drops every element equal
     * to one in the list.
     */
    fun clearStateFromStack(state: STATE) {
        stateStack.remove(state)
    }

    fun clearStatesFromStack(states: List<STATE>) {
        stateStack.removeAll(states)
    }


    /**
     * Emits from top to bottom and leaves the stack empty. Through the conflated channel a
     * collector may see only the bottom state.
     */
    fun replayStates() {
        var state = popStateStack()
        while (state != null) {
            emitState(state)
            state = popStateStack()
        }
    }

    fun reissueState(state: STATE? = null) {
        if (state != null) {
            emitState(state)
        } else {
            peekStateStack()?.let(::emitState)
        }
    }

    fun withState(state: (STATE?) -> Unit) {
        state(peekStateStack())
    }

    fun setState(newState: (STATE?) -> STATE) {
        setState(newState(peekStateStack()))
    }

    /**
     * The state is pushed before it is emitted, so the stack already shows it when the observer
     * receives it.
     */
    fun setState(state: STATE) {
        pushStateStack(state)
        emitState(state)
    }

    internal fun emitState(state: STATE) {
        lastStateTimeStamp = circumCurrentTimeMillis()
        viewModelScope.launch {
            stateChannel.send(state)
        }
    }

    fun withEffect(effect: (EFFECT?) -> Unit) {
        effect(lastEffect)
    }

    fun sendEffect(effect: (EFFECT?) -> EFFECT) {
        sendEffect(effect(lastEffect))
    }

    fun sendEffect(effect: EFFECT) {
        // This is stored synchronously, so withEffect and the lambda form of sendEffect see it
        // before the effect is delivered.
        lastEffect = effect
        viewModelScope.launch {
            effectChannel.send(effect)
        }
    }

}
