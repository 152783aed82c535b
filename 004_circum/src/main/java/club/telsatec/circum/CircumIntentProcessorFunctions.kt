/*
 * Resolves CircumViewModel instances scoped to the ComponentActivity behind a Context by
 * unwrapping ContextWrapper layers until an activity is found and then asking a ViewModelProvider
 * for the requested class. The circumIntentProcessor variants also cast the model to
 * CircumIntentProcessor and, when given, send an initial command and then set an initial state on
 * every call; the composable one does so once per model. reissueLastState picks the processor
 * with the latest state timestamp and has it reissue its state.
 */
package club.telsatec.circum

import android.content.Context
import android.content.ContextWrapper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModelProvider

/**
 * Follows baseContext links, so an activity hidden behind wrapper contexts is still found; returns
 * null when the chain ends at a context that is neither a wrapper nor an activity.
 */
fun extractComponentAcivityFromContext(context: Context): ComponentActivity? {
    if (context is ComponentActivity) {
        return context
    }
    var currentContext: Context = context
    while (currentContext is ContextWrapper) {
        if (currentContext is ComponentActivity) {
            return currentContext
        }
        currentContext = currentContext.baseContext
    }
    return null
}

/**
 * The provider is keyed by the activity, so repeated calls from the same activity return the same
 * instance per class; throws IllegalArgumentException when no activity is reachable.
 */
inline fun <reified CVM: CircumViewModel> circumModel(context: Context): CVM {
    val activity =
        extractComponentAcivityFromContext(context)
            ?: throw IllegalArgumentException("Context must be derived from ComponentActivity")
    val provider = ViewModelProvider(activity)
    return provider[CVM::class.java]
}

fun <CVM: CircumViewModel> circumModel(context: Context, intentProcessorClass: Class<CVM>): CVM {
    val activity =
        extractComponentAcivityFromContext(context)
            ?: throw IllegalArgumentException("Context must be derived from ComponentActivity")
    val provider = ViewModelProvider(activity)
    return provider[intentProcessorClass]
}

/**
 * Takes the context from LocalContext, so it can only be called during composition.
 */
@Composable
inline fun <reified CVM: CircumViewModel> circumModel(): CVM {
    val context = LocalContext.current
    val activity =
        extractComponentAcivityFromContext(context)
            ?: throw IllegalArgumentException("Context must be derived from ComponentActivity")
    val provider = ViewModelProvider(activity)
    return provider[CVM::class.java]
}

fun <CVM: CircumViewModel> circumIntentProcessor(context: Context, intentProcessorClass: Class<CVM>, initialCommand: Any? = null, initialState: Any? = null): CVM {
    val cm = circumModel(context, intentProcessorClass)
    // The command is sent before the state is set, and both happen on every call, not only when
    // the model is first created.
    initialCommand?.let {(cm as CircumIntentProcessor<Any, Any, Any>).sendIntentCommand(it)}
    initialState?.let {(cm as CircumIntentProcessor<Any, Any, Any>).setState(initialState)}
    return cm
}

inline fun <reified CVM: CircumViewModel> circumIntentProcessor(context: Context, initialCommand: Any? = null, initialState: Any? = null): CVM {
    val activity = extractComponentAcivityFromContext(context)
        ?: throw IllegalArgumentException("Context must be derived from ComponentActivity")
    val provider = ViewModelProvider(activity)
    val cm = provider[CVM::class.java]
    initialCommand?.let {(cm as CircumIntentProcessor<Any, Any, Any>).sendIntentCommand(it)}
    initialState?.let {(cm as CircumIntentProcessor<Any, Any, Any>).setState(initialState)}
    return cm
}

@Composable
inline fun <reified CIP: CircumViewModel> circumIntentProcessor(initialState: Any? = null, initialCommand: Any? = null): CIP {
    val context = LocalContext.current
    val activity = extractComponentAcivityFromContext(context)
        ?: throw IllegalArgumentException("Context must be derived from ComponentActivity")
    val provider = ViewModelProvider(activity)
    val cm = provider[CIP::class.java]
    remember(cm) {
        initialCommand?.let {(cm as CircumIntentProcessor<Any, Any, Any>).sendIntentCommand(it)}
        initialState?.let {(cm as CircumIntentProcessor<Any, Any, Any>).setState(initialState)}
    }
    return cm
}

// Reissues the state of the processor whose state was set most recently.
fun reissueLastState(listOfCircumIntentProcessors: List<CircumIntentProcessor<*, * , CircumEffect>>){
    var timeStamp: Long = 0
    var lastCircumIntentProcessor: CircumIntentProcessor<*, *, *>?  = null
    for (circumIntentProcessor in listOfCircumIntentProcessors) {
        // Uses >=, so on equal timestamps the later processor in the list wins; for timestamps [5,
        // 9, 9] the third is chosen, and an empty list reissues nothing.
        if (circumIntentProcessor.lastStateTimeStamp >= timeStamp) {
            timeStamp = circumIntentProcessor.lastStateTimeStamp
            lastCircumIntentProcessor = circumIntentProcessor
        }
    }
    lastCircumIntentProcessor?.reissueState()
}
