/*
 * Desktop JVM tests that handling, state emissions and effects run on the Swing event dispatch
 * thread, that a composable takes its processor from Koin, and that reissueLastState breaks ties.
 * The processor's work runs off the test thread, so results go into CopyOnWriteArrayList and the
 * tests poll with eventually before asserting. LogProcessor pushes "state>intent" for every intent
 * except "hello", which leaves the state alone.
 */
package club.telsatec.circum

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.use
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.SwingUtilities

/** An app's processor: each intent is pushed as the next state, with the thread it ran on. */
class LogProcessor : CircumIntentProcessor<String, String, CircumEffect>() {
    /**
     * The list is appended on the dispatch thread and read on the test thread, hence the
     * concurrent list.
     */
    val handledOnEdt = CopyOnWriteArrayList<Boolean>()

    override fun onIntentCommand(intent: String, state: String?) {
        handledOnEdt += SwingUtilities.isEventDispatchThread()
        // With no state yet, the first intent "a" gives "null>a".
        if (intent != "hello") setState("$state>$intent")
    }
}

class DesktopProcessorTest {
    private val processor = LogProcessor()
    private val observed = CopyOnWriteArrayList<String>()

    /**
     * The loop polls every 10 ms for up to 5 s and returns quietly on timeout, so the assertion
     * after it reports the failure.
     */
    private fun eventually(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!check() && System.currentTimeMillis() < end) Thread.sleep(10)
    }

    @Test
    fun intentsStatesAndEffectsRunOnTheSwingThread() {
        val effects = CopyOnWriteArrayList<CircumEffect>()
        processor.onStateUpdated { observed += "$it@${SwingUtilities.isEventDispatchThread()}" }
        processor.onEffectIssued { effects += it }
        processor.sendIntentCommand("a")
        eventually { observed.size == 1 }
        // The lambda receives the last intent "a", so "a+b" is pushed on top of "null>a", giving
        // "null>a>a+b".
        processor.sendIntentCommand { "$it+b" }
        processor.sendEffect(CircumEffect.BaseCircumModelInstantiation)
        eventually { observed.size == 2 && effects.size == 1 }
        assertEquals(listOf("null>a@true", "null>a>a+b@true"), observed)
        assertEquals(listOf(true, true), processor.handledOnEdt)
        assertEquals(listOf(CircumEffect.BaseCircumModelInstantiation), effects)
        processor.withEffect { assertEquals(CircumEffect.BaseCircumModelInstantiation, it) }
    }

    @Test
    fun composableProcessorComesFromKoinAndCollectStateFollowsLaterStates() {
        // A Koin single makes every composition resolve the same processor, and found.size > 1
        // shows there was more than one.
        startKoin { modules(module { single { processor } }) }
        val found = CopyOnWriteArrayList<LogProcessor>()
        var shown = ""
        try {
            ImageComposeScene(10, 10) {
                // "start" is pushed as the initial state, and "hello" is handled without changing
                // it.
                val current = circumIntentProcessor<LogProcessor>(initialState = "start", initialCommand = "hello")
                found += current
                shown = current.collectState("initial").value
            }.use { scene ->
                scene.render()
                assertEquals("start", processor.peekStateStack(0))
                processor.sendIntentCommand("next")
                // Rendering inside the poll lets the scene recompose and pick up "start>next".
                eventually { scene.render(); shown.endsWith(">next") }
                assertTrue(found.size > 1)
                assertTrue(found.all { it === processor })
                assertEquals("start>next", shown)
                // Index 1 is below the top, so the stack reads "start" under "start>next", with
                // nothing at index 2.
                assertEquals(listOf("start", "start>next"), listOf(1, 0).map(processor::peekStateStack))
                assertNull(processor.peekStateStack(2))
                assertEquals(listOf(true, true), processor.handledOnEdt)
            }
        } finally {
            stopKoin()
        }
    }

    @Test
    fun reissueLastStateReissuesTheNewestStateAndTheLaterProcessorOnATie() {
        val other = LogProcessor()
        processor.onStateUpdated { observed += "first:$it" }
        other.onStateUpdated { observed += "other:$it" }
        processor.pushStateStack("old")
        other.pushStateStack("new")
        processor.lastStateTimeStamp = 5
        other.lastStateTimeStamp = 9
        reissueLastState(listOf(other, processor))
        // Waiting here lets the first reissue land before the timestamps are changed for the tie
        // case.
        eventually { observed.isNotEmpty() }
        processor.lastStateTimeStamp = 9
        other.lastStateTimeStamp = 9
        reissueLastState(listOf(other, processor))
        eventually { observed.size == 2 }
        assertEquals(listOf("other:new", "first:old"), observed)
    }
}
