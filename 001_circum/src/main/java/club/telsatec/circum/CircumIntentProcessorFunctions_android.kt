/*
 * Resolves CircumViewModel instances from an Android context or during composition, and can feed
 * each one a first intent command and a first state. Lookups from a context walk up to the
 * ComponentActivity and fetch the model through a ViewModelProvider scoped to that activity, so
 * repeated calls with the same activity get the same instance. The composable variant uses Koin
 * injection once a Koin global context exists, and uses the activity lookup otherwise. When both
 * are given, the command is sent before the state is set.
 */
package club.telsatec.circum

import android.content.Context
import android.content.ContextWrapper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModelProvider
import org.koin.compose.koinInject
import org.koin.core.context.GlobalContext

// Walks the ContextWrapper chain until a ComponentActivity is found.
fun extractComponentActivityFromContext(context: Context): ComponentActivity? {
    var currentContext = context
    if (currentContext is ComponentActivity) {
        return currentContext
    }
    // The loop ends with null when the chain reaches a context that is not a ContextWrapper.
    while (currentContext is ContextWrapper) {
        if (currentContext is ComponentActivity) {
            return currentContext
        }
        currentContext = currentContext.baseContext
    }

    return null
}


inline fun <reified CVM : CircumViewModel> circumModel(context: Context): CVM {
    return circumModel(context, CVM::class.java)
}

fun <CVM : CircumViewModel> circumModel(context: Context, intentProcessorClass: Class<CVM>): CVM {
    // A context with no ComponentActivity in its chain raises IllegalArgumentException carrying
    // BAD_CONTEXT.
    val componentActivity = extractComponentActivityFromContext(context)
        ?: throw IllegalArgumentException(BAD_CONTEXT)
    val viewModelProvider = ViewModelProvider(componentActivity)
    // The provider returns the model already kept for this class in the activity's store, or
    // creates one.
    return viewModelProvider[intentProcessorClass]
}

/**
 * Takes the context from LocalContext, so it can only be called during composition.
 */
@Composable
inline fun <reified CVM : CircumViewModel> circumModel(): CVM = circumModel(LocalContext.current)

@Suppress("MemberVisibilityCanBePrivate", "UNCHECKED_CAST")
fun <CVM : CircumViewModel> circumIntentProcessor(
    context: Context,
    intentProcessorClass: Class<CVM>,
    initialCommand: Any? = null,
    initialState: Any? = null
): CVM {
    // Nothing is remembered here, so each call sends the command and sets the state again on the
    // same shared model.
    val cm = circumModel(context, intentProcessorClass)
    initialCommand?.let { (cm as CircumIntentProcessor<Any, Any, Any>).sendIntentCommand(it) }
    initialState?.let { (cm as CircumIntentProcessor<Any, Any, Any>).setState(it) }
    return cm
}

inline fun <reified CVM : CircumViewModel> circumIntentProcessor(
    context: Context,
    initialCommand: Any? = null,
    initialState: Any? = null
): CVM {
    return circumIntentProcessor(
        context,
        CVM::class.java,
        initialCommand,
        initialState
    )
}

@Suppress("UNCHECKED_CAST")
@Composable
inline fun <reified CIP : CircumViewModel> circumIntentProcessor(
    initialState: Any? = null,
    initialCommand: Any? = null
): CIP {
    // GlobalContext.getOrNull is null until Koin is started, so apps without Koin fall back to the
    // activity lookup.
    val cm: CIP = if (GlobalContext.getOrNull() == null) {
        circumModel(LocalContext.current)
    } else {
        koinInject()
    }

    // Remembered per model, so recomposition neither resends the command nor pushes the state again.
    remember(cm) {
        initialCommand?.let {
            (cm as CircumIntentProcessor<Any, Any, Any>).sendIntentCommand(it)
        }

        initialState?.let { (cm as CircumIntentProcessor<Any, Any, Any>).setState(it) }
    }
    return cm
}

/**
 * Wall-clock milliseconds, which can jump if the device clock is changed.
 */
fun circumCurrentTimeMillis() : Long {
    return System.currentTimeMillis()
}
