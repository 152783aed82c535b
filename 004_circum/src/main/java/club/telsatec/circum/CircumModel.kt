/*
 * A ViewModel that holds the current state, a history stack of states and a stack of navigations
 * for one attached CircumActivity. setState records a state as lastKnownState, pushes it, and has
 * the activity render it from viewModelScope. setCircumNavigation works the same way for
 * navigations. prepareAttach must run before either of them, since both read currentActivty. The
 * pop methods discard entries and then call setState, which pushes the restored state again, so
 * after a pop the top of the stack is the restored state.
 */
package club.telsatec.circum

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

open class CircumModel<STATE : Any, INTENT : Any, NAVIGATION> : ViewModel() {
    private var onAttachCalled: Boolean = false

    var lastKnownState: STATE? = null
    private val stateStack: ArrayDeque<STATE> = ArrayDeque(emptyList())
    private val navigationStack: ArrayDeque<CircumNavigation> = ArrayDeque(emptyList())

    lateinit var currentActivty: CircumActivity<Any>



    /**
     * Runs on the first attach and whenever a newState is supplied. newState wins over the saved
     * state, and if both are null nothing is rendered.
     */
    open fun onAttach(state: STATE?, newState: STATE?) {
        if (newState != null) {
            setState(newState)
        } else if (state != null) {
            setState(state)
        }
    }

    fun pushStateStack(state: STATE) {
        stateStack.addLast(state)
    }
    /**
     * Example: the stack [A,B,C] loses C and then B, and setState(B) leaves [A,B]; with newState N
     * it becomes [A,N].
     */
    fun popState(newState: STATE? = null) {
        popStateStack()  // pop current state off stack
        val state = popStateStack()  // pop off previous state (that we want now)
        if (newState != null)
            setState(newState)
        else if (state != null)
            setState(state)
    }
    /**
     * The index counts from the top. On [A,B,C], popStateTo(1) reads B, removes C and B, then
     * setState(B) gives [A,B]. Index 0 just re-renders the current state. Returns the state read,
     * or null if the index passes the bottom.
     */
    fun popStateTo(index: Int, newState: STATE? = null): STATE? {
        val oldState = lookStateStack(index)
        popStateStack() // pop current state off stack
        var count = index
        while (count-- > 0) popStateStack()

        if (newState != null)
            setState(newState)
        else if (oldState != null)
            setState(oldState)
        return oldState
    }
    /**
     * Pops until the top equals newState, then removes the match and sets it again: on [A,B,C]
     * with B the result is [A,B]. With no match the stack empties and nothing is set.
     */
    fun popStateTo(newState: STATE? = null) {
        var oldState = lookStateStack(0)
        while (oldState != null && oldState != newState) {
            popStateStack()
            oldState = lookStateStack(0)
        }
        popStateStack() // pop off state we landed on

        if (oldState != null)
            setState(oldState)
    }
    fun popStateStack() : STATE? {
        if (stateStack.isEmpty())
            return null
        return stateStack.removeLast()
    }
    /**
     * Index 0 is the top; an index past the bottom returns null.
     */
    fun lookStateStack(index: Int = 0) : STATE? {
        val newIndex = stateStack.size-1 - index
        if (newIndex < 0)
            return null
        return stateStack[newIndex]
    }

    fun pushNavigationStack(navigation: CircumNavigation) {
        navigationStack.addLast(navigation)
    }
    fun popNavigationStack() : CircumNavigation? {
        if (navigationStack.isEmpty())
            return null
        return navigationStack.removeLast()
    }
    fun lookNavigationStack(index: Int = 0) : CircumNavigation? {
        val newIndex = navigationStack.size-1 - index
        if (newIndex < 0)
            return null
        return navigationStack[newIndex]
    }



    /**
     * The attach logic runs in a coroutine, so it happens after this call returns. The first
     * attach goes to onAttach. A later attach without newState re-renders lastKnownState through a
     * direct renderState call, without pushing it again. Any other case goes to onAttach with
     * newState.
     */
    fun prepareAttach(activity: CircumActivity<Any>, newState: STATE? = null) {
        currentActivty = activity
        viewModelScope.launch {
            if (!onAttachCalled) {
                onAttachCalled = true
                onAttach(lastKnownState, newState)
            } else if (lastKnownState != null && newState == null) {
                activity.renderState(lastKnownState!!)
            } else {
                onAttach(lastKnownState, newState)
            }
        }
    }



    /**
     * A null state is only logged; the intent is still delivered to onIntentCommand on the main
     * dispatcher.
     */
    open fun sendIntentCommand(intent: INTENT) {
        if (lastKnownState == null) {
            Timber.e("sendIntentCommand - last state is null")
        }
        CoroutineScope(Dispatchers.Main).launch {
            onIntentCommand(intent, lastKnownState)
        }
    }
    /**
     * Every call pushes, even when the state equals the top, so repeated sets grow the stack.
     */
    open fun setState(state: STATE) {
        lastKnownState = state
        pushStateStack(state)
        viewModelScope.launch {
            currentActivty.renderState(lastKnownState!!)
        }
    }
    /**
     * The navigation stack is independent of the state stack; the pop methods never touch it.
     */
    open fun setCircumNavigation(navigation: CircumNavigation) {
        pushNavigationStack(navigation)
        viewModelScope.launch {
            currentActivty.prepareNavigationUpdate(navigation)
        }
    }

    open fun onIntentCommand(intent: INTENT, state: STATE?) {

    }
}
