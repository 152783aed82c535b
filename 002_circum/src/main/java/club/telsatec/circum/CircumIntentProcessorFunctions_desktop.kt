/*
 * Compose helper that fetches a processor from the current Koin scope and keeps it across
 * recompositions, then applies an optional initial command and state once; circumCurrentTimeMillis
 * reads wall-clock time.
 */
package club.telsatec.circum

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.koin.compose.currentKoinScope

@Composable
inline fun <reified CIP : CircumViewModel> circumIntentProcessor(
    initialState: Any? = null,
    initialCommand: Any? = null
): CIP {
    val scope = currentKoinScope()
    // Keyed on scope, so a new Koin scope fetches a new instance.
    val circumIntentProcessor: CIP = remember(scope) {
        scope.get()
    }
    // Runs once per processor, not on every recomposition, and sends the command before setting the
    // initial state.
    remember(circumIntentProcessor) {
        initialCommand?.let {
            (circumIntentProcessor as CircumIntentProcessor<Any, Any, Any>).sendIntentCommand(initialCommand)
        }
        initialState?.let {
            (circumIntentProcessor as CircumIntentProcessor<Any, Any, Any>).setState(initialState)
        }
    }
    return circumIntentProcessor
}

inline fun circumCurrentTimeMillis(): Long = System.currentTimeMillis()
