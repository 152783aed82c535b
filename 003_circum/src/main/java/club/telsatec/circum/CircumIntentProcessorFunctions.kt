/*
 * Finds the processor whose last state was emitted most recently and has it reissue that state,
 * using one pass over the list.
 */
package club.telsatec.circum

/**
 * Reissues the state of the processor whose last state is the most recent;
 * on equal timestamps the later processor in the list wins.
 */
fun reissueLastState(listOfCircumIntentProcessors : List<CircumIntentProcessor<out Any, out Any, CircumEffect>>) {
    // The fold starts from (0, null), so an empty list leaves no processor and the safe call
    // reissues nothing.
    listOfCircumIntentProcessors
        .fold(Pair(0L, null) as Pair<Long, CircumIntentProcessor<out Any, out Any, CircumEffect>?>) { last, circumIntentProcessor ->
            if (circumIntentProcessor.lastStateTimeStamp >= last.first) {
                Pair(circumIntentProcessor.lastStateTimeStamp, circumIntentProcessor)
            } else last
        }.second?.reissueState()
}
