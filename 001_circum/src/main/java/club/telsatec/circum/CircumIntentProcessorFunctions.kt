/*
 * Picks the processor whose last state has the newest timestamp and asks it to reissue that state;
 * an empty list does nothing.
 */
package club.telsatec.circum

fun reissueLastState(listOfCircumIntentProcessors: List<CircumIntentProcessor<out Any, out Any, CircumEffect>>) {
    var timeStamp = 0L
    var lastCircumIntentProcessor : CircumIntentProcessor<out Any, out Any, CircumEffect>? = null
    // The comparison is >=, so on a tie the later processor wins: two stamps of 5 pick the second.
    // A stamp of 0 still matches the starting value.
    listOfCircumIntentProcessors.forEach { cvm ->
        if (cvm.lastStateTimeStamp >= timeStamp) {
            timeStamp = cvm.lastStateTimeStamp
            lastCircumIntentProcessor = cvm
        }
    }

    lastCircumIntentProcessor?.reissueState()
}
