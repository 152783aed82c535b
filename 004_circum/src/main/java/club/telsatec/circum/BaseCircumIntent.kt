/*
 * Intents that a BaseCircumModel handles: setting or saving navigation, saving state or
 * model-state pairs, and reissuing the most recent saved navigation, optionally with a new state.
 */
package club.telsatec.circum

sealed interface BaseCircumIntent {
    data object Base : BaseCircumIntent

    data class SetCircumNavigation(val circumNavigation: CircumNavigation) : BaseCircumIntent

    data class SaveCircumNavigation(val circumNavigation: CircumNavigation) : BaseCircumIntent
    data object ReissueLastNavigation : BaseCircumIntent
    data class SaveState(val circumState: Any) : BaseCircumIntent

    data class SaveModelAndNewState(val circumModel: Any, val circumState: Any?) : BaseCircumIntent
    data object ReissueLastNavigationAndNewState : BaseCircumIntent
}
