/*
 * Keeps three last-in-first-out stacks of saved states, navigations and model-state pairs, and
 * drives navigation and state through the CircumModel base class. onAttach runs first: it restores
 * the last saved navigation if there is one and picks the starting state. onIntentCommand then
 * routes each intent, pushing onto a stack for save intents and reading the tops for reissue
 * intents, so a save must come before its matching reissue.
 */
package club.telsatec.circum

class BaseCircumModel(
    key: Int
) : CircumModel<
        BaseCircumState,
        BaseCircumIntent,
        BaseCircumNavigation,
        >(
) {
    /**
     * The top of each stack is its last element, so every push appends and every pop removes from
     * the end.
     */
    private val stateStack = ArrayDeque<Any>()
    private val navigationStack = ArrayDeque<CircumNavigation>()
    private val modelStack = ArrayDeque<Map<Any, Any?>>()

    internal fun basePushStateStack(state: Any) {
        stateStack.addLast(state)
    }

    internal fun basePopStateStack(): Any? =
        if (stateStack.isEmpty()) {
            null
        } else {
            stateStack.removeLast()
        }

    internal fun baseLookStateStack(index: Int = 0): Any? {
        // The index counts back from the top: with size 3, index 0 reads position 2, index 2 reads
        // position 0, and index 3 gives null.
        val newIndex = stateStack.size - 1 - index
        return if (newIndex < 0) {
            null
        } else {
            stateStack[newIndex]
        }
    }

    internal fun basePushModelStack(model: Any, state: Any?) {
        // Each entry is a one-pair map that ties a model to its state, and the state may be null.
        val map: Map<Any, Any?> = mapOf(model to state)
        modelStack.addLast(map)
    }

    internal fun basePopModelStack(): Map<Any, Any?>? =
        if (modelStack.isEmpty()) {
            null
        } else {
            modelStack.removeLast()
        }

    internal fun baseLookModelStack(index: Int = 0): Map<Any, Any?>? {
        val newIndex = modelStack.size - 1 - index
        return if (newIndex < 0) {
            null
        } else {
            modelStack[newIndex]
        }
    }

    internal fun basePushNavigationStack(navigation: CircumNavigation) {
        navigationStack.addLast(navigation)
    }

    internal fun basePopNavigationStack(): CircumNavigation? =
        if (navigationStack.isEmpty()) {
            null
        } else {
            navigationStack.removeLast()
        }

    internal fun baseLookNavgationStack(index: Int = 0): CircumNavigation? {
        val newIndex = navigationStack.size - 1 - index
        return if (newIndex < 0) {
            null
        } else {
            navigationStack[newIndex]
        }
    }

    override fun onAttach(
        state: BaseCircumState?,
        newState: BaseCircumState?,
    ) {
        // Restore the last saved navigation, or mark a fresh instantiation
        if (baseLookNavgationStack(0) != null) {
            // This pops rather than peeks, so the restored navigation is removed and a later
            // attach falls back to the next older one or to the instantiation marker.
            setCircumNavigation(basePopNavigationStack()!!)
        } else {
            setCircumNavigation(CircumNavigation.BaseCircumModelInstantiation)
        }

        // newState wins over state, and Initial is used only when both are null.
        if (newState != null) {
            setState(newState)
        } else if (state != null) {
            setState(state)
        } else {
            setState(BaseCircumState.Initial)
        }
    }

    override fun onIntentCommand(
        intent: BaseCircumIntent,
        state: BaseCircumState?,
    ) {
        when (intent) {
            is BaseCircumIntent.Base -> TODO()
            is BaseCircumIntent.SaveState -> basePushStateStack(intent.circumState)
            is BaseCircumIntent.SetCircumNavigation -> {
                setCircumNavigation(intent.circumNavigation)
            }

            is BaseCircumIntent.SaveCircumNavigation -> {
                basePushNavigationStack(intent.circumNavigation)
            }

            is BaseCircumIntent.ReissueLastNavigation -> {
                // This peeks without popping, so repeated reissues send the same navigation again.
                setCircumNavigation(baseLookNavgationStack(0)!!)
            }

            is BaseCircumIntent.SaveModelAndNewState -> {
                basePushModelStack(
                    intent.circumModel,
                    intent.circumState,
                )
            }

            is BaseCircumIntent.ReissueLastNavigationAndNewState -> {
                // Pairs the newest saved navigation with the newest saved state, and neither stack
                // is popped.
                setState(
                    BaseCircumState.LastNavigationAndState(baseLookNavgationStack(0)!!,
                        baseLookStateStack(0)!!
                    )
                )
            }
        }
    }
}
