/*
 * Connects an Android activity to a CircumModel view model. On creation it fetches a base model by
 * the key from getActivityKey and attaches it as the current model. Afterwards it forwards intents
 * to the current model and records models, states and navigations in the base model as
 * BaseCircumIntent commands. Each command is sent from a new coroutine on the main dispatcher, so
 * it runs after the calling method has returned. The first onResume after a recreation replays the
 * navigation still held by the base model with the reconfigured flag set.
 */
package club.telsatec.circum

import android.os.Bundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

open class CircumActivity<NAVIGATION> : CircumBaseActivity() {
    private lateinit var currentCircumMviModel: CircumModel<Any, Any, Any>
    private lateinit var baseCircumModelInstance: BaseCircumModel

    /**
     * Key passed to getBaseCircumModel; it is fixed once in onCreate from getActivityKey.
     */
    private var modelKey: Int = 0
    /**
     * True only from an onResume that found a pending navigation until the next onNavigationUpdate
     * clears it.
     */
    private var activityReconfigured: Boolean = false
    /**
     * Set in onCreate when the activity is recreated; only the onResume that follows replays.
     */
    private var navigationReplayPending: Boolean = false



    /**
     * Subclasses override this to choose the base model key; without an override every instance
     * uses 0.
     */
    open fun getActivityKey(savedInstanceState: Bundle?): Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        navigationReplayPending = isActivityRecreated

        // Order matters: the key must be set before the base model is fetched, and the base model
        // must be assigned before initializeCircumModel, because sendBaseIntentCommand reads it.
        modelKey = getActivityKey(savedInstanceState)
        baseCircumModelInstance = getBaseCircumModel(this as CircumActivity<Any>, modelKey)
        initializeCircumModel(baseCircumModelInstance)
    }



    override fun onResume() {
        super.onResume()
        // After a recreation, the navigation still pending in the base model is replayed once
        val nav = if (navigationReplayPending) baseCircumModelInstance.basePopNavigationStack() else null
        navigationReplayPending = false
        if (nav != null) {
            activityReconfigured = true
            Timber.v("reconfig - navigation is '$nav'")
            prepareNavigationUpdate(nav)
        } else {
            activityReconfigured = false
        }
    }



    /**
     * Whatever model is passed here becomes the target of sendIntentCommand. prepareAttach hands
     * it this activity and newState, and the base model is asked to save the pair.
     */
    open fun initializeCircumModel(circumMviModel: Any, newState: Any? = null) {
        currentCircumMviModel = circumMviModel as CircumModel<Any, Any, Any>
        currentCircumMviModel.prepareAttach(this as CircumActivity<Any>, newState)
        sendBaseIntentCommand(BaseCircumIntent.SaveModelAndNewState(circumMviModel, newState))
    }

    open fun renderState(state: Any) {
        sendBaseIntentCommand(BaseCircumIntent.SaveState(state))
    }




    internal fun prepareNavigationUpdate(navigation: CircumNavigation) {
        onNavigationUpdate(navigation, activityReconfigured)
    }
    /**
     * Overrides should call super so that the navigation is saved and the reconfigured flag
     * returns to false.
     */
    open fun onNavigationUpdate(navigation: CircumNavigation, activityReconfigured: Boolean) {
        sendBaseIntentCommand(BaseCircumIntent.SaveCircumNavigation(navigation))
        this.activityReconfigured = false
    }



    internal fun sendBaseIntentCommand(intent: BaseCircumIntent) {
        CoroutineScope(Dispatchers.Main).launch {
            baseCircumModelInstance.sendIntentCommand(intent)
        }
    }

    fun sendIntentCommand(intent: Any) {
        CoroutineScope(Dispatchers.Main).launch {
            currentCircumMviModel.sendIntentCommand(intent)
        }
    }
}
