/*
 * Reissues the state of the processor in a list that most recently recorded one, judged by
 * comparing lastStateTimeStamp values.
 */
package club.telsatec.circum

fun reissueLastState(
    listOfCircumIntentProcessors: List<CircumIntentProcessor<*, *, CircumEffect>>,
) {
    // Find the CircumIntentProcessor with last state
    var lastStateTimeStamp = 0L
    var circumIntentProcessorWithLastState: CircumIntentProcessor<*, *, *>? = null

    listOfCircumIntentProcessors.forEach { circumIntentProcessor ->
        if (circumIntentProcessor.lastStateTimeStamp >= lastStateTimeStamp) {
            lastStateTimeStamp = circumIntentProcessor.lastStateTimeStamp
            circumIntentProcessorWithLastState = circumIntentProcessor
        }
    }

    circumIntentProcessorWithLastState?.reissueState()
}
