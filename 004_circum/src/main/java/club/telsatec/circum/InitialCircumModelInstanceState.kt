package club.telsatec.circum

/**
 *     InitialCircumModelInstanceState is a signal object for the initial model instance state
 */
data object InitialCircumModelInstanceState {
    /**
     * Gives a fixed text for logs and comparisons of the signal.
     */
    override fun toString(): String {
        return "InitialCircumModelInstanceState"
    }
}
