// The library's example: a Compose Desktop window on a processor that Koin provides.
package club.telsatec.circum.example

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import club.telsatec.circum.CircumEffect
import club.telsatec.circum.CircumIntentProcessor
import club.telsatec.circum.circumIntentProcessor
import org.koin.core.context.startKoin
import org.koin.dsl.module

/**
 * The counter accepts a single intent, Add.
 */
sealed interface CounterIntent {
    data object Add : CounterIntent
}

class CounterProcessor : CircumIntentProcessor<Int, CounterIntent, CircumEffect>() {
    /**
     * The state is null until the first setState, so it is read as 0.
     */
    override fun onIntentCommand(intent: CounterIntent, state: Int?) {
        when (intent) {
            CounterIntent.Add -> setState((state ?: 0) + 1)
        }
    }
}

fun main() {
    // Koin is started before the window composes, so circumIntentProcessor resolves this single
    // CounterProcessor.
    startKoin { modules(module { single { CounterProcessor() } }) }
    application {
        Window(onCloseRequest = ::exitApplication, title = "Circum example") {
            val processor = circumIntentProcessor<CounterProcessor>()
            // collectState(0) shows 0 until the processor emits its first state.
            val count by processor.collectState(0)
            // Keyed on the processor, this sends one Add when the window first composes, so the
            // count starts at 1.
            LaunchedEffect(processor) { processor.sendIntentCommand(CounterIntent.Add) }
            BasicText(
                "Count: $count (click to add)",
                Modifier.clickable { processor.sendIntentCommand(CounterIntent.Add) }.padding(24.dp),
            )
        }
    }
}
