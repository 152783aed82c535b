/*
 * The states a BaseCircumModel sets: the initial one or a reissued navigation-state pair.
 */
package club.telsatec.circum

sealed interface BaseCircumState {
    data object Initial : BaseCircumState
    data class LastNavigationAndState(val navigation: CircumNavigation, val state: Any) :
        BaseCircumState
}
