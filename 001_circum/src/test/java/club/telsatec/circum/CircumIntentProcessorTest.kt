/*
 * Robolectric tests of CircumIntentProcessor, covering intent dispatch, the state stack, state
 * observers, effects and reissueLastState. NotesProcessor records each handled intent with the
 * state it arrived with and whether it ran on the main looper. stack() reads the stack through
 * peekStateStack into a bottom-first list. Each test pushes or sets states, calls processor
 * methods, runs the main looper, then compares that stack and the values its observer received.
 */
package club.telsatec.circum

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An app's processor: records each intent with the state it came with and the thread it ran on. */
class NotesProcessor : CircumIntentProcessor<String, String, CircumEffect>() {
    /**
     * Each entry pairs an intent with the state handed to the handler, which is null while no
     * state has been set.
     */
    val received = mutableListOf<Pair<String, String?>>()
    var onMainThread = false

    override fun onIntentCommand(intent: String, state: String?) {
        // This is recorded before the crash check, so a throwing intent still updates it.
        onMainThread = Looper.myLooper() == Looper.getMainLooper()
        if (intent == "crash") throw IllegalStateException("handler failed")
        received += intent to state
    }

    /**
     * Index 0 is the top, and peeking stops at the first null. For example, after pushing A then
     * B, peeks give B, A, and reversing that yields [A, B].
     */
    fun stack() = generateSequence(0) { it + 1 }.map(::peekStateStack).takeWhile { it != null }.toList().reversed()
}

@RunWith(RobolectricTestRunner::class)
class CircumIntentProcessorTest {
    private val processor = NotesProcessor()
    private val observed = mutableListOf<String>()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * All calls push onto the one shared processor, so within a test they stack up. At 190, "C"
     * lands on the A, B left by the pop before it.
     */
    private fun processorWith(vararg states: String) = processor.apply { states.forEach(::pushStateStack) }

    @Test
    fun intentsReachTheHandlerOnTheMainThreadWithTheCurrentState() {
        processor.setState("A")
        processor.sendIntentCommand("open")
        // The lambda form receives the last intent sent, so "open" becomes "open again", and the
        // handler still sees state "A".
        processor.sendIntentCommand { last -> "$last again" }
        idle()
        assertEquals(listOf("open" to "A", "open again" to "A"), processor.received)
        assertEquals(true, processor.onMainThread)
    }

    @Test
    fun aHandlerThatThrowsIsCaughtAndLaterIntentsStillArrive() {
        // The throw from "crash" is swallowed, and "next" is still handled, with a null state
        // since none was set.
        processor.sendIntentCommand("crash")
        processor.sendIntentCommand("next")
        idle()
        assertEquals(listOf("next" to null), processor.received)
    }

    @Test
    fun setStatePushesAndEmitsAndANewObserverGetsTheLastStateReissued() {
        processor.onStateUpdated { observed += "first:$it" }
        processor.setState("A")
        idle()
        // A newly registered observer immediately gets the last state, "second:A". The first
        // observer never sees "B", so registering the second replaces it.
        processor.onStateUpdated { observed += "second:$it" }
        idle()
        processor.setState("B")
        idle()
        assertEquals(listOf("first:A", "second:A", "second:B"), observed)
        assertEquals(listOf("A", "B"), processor.stack())
    }

    @Test
    fun popsEmitTheStateTheyLandOn() {
        processor.onStateUpdated { observed += it }
        // From A, B, C, popState drops C and emits B. popState("D") on A, B, C leaves A, D and
        // emits D. popStateTo(2) on A, D, E, F removes two entries and returns and emits D.
        processorWith("A", "B", "C").popState()
        idle()
        assertEquals(listOf("A", "B"), processor.stack())
        processorWith("C").popState("D")
        idle()
        assertEquals(listOf("A", "D"), processor.stack())
        assertEquals("D", processorWith("E", "F").popStateTo(2))
        idle()
        assertEquals(listOf("A", "D"), processor.stack())
        assertEquals(listOf("B", "D", "D"), observed)
    }

    @Test
    fun popStateToPastTheBottomEmptiesTheStackAndReturnsNull() {
        processor.onStateUpdated { observed += it }
        // Popping 5 from a 2-entry stack empties it, returns null and emits nothing.
        assertNull(processorWith("A", "B").popStateTo(5))
        idle()
        assertEquals(emptyList<String>(), processor.stack())
        assertEquals(emptyList<String>(), observed)
    }

    @Test
    fun popStateToAStateLandsOnItOrEmptiesTheStackWhenNotFound() {
        // A state argument pops until that state is on top, and one that is absent pops
        // everything.
        processorWith("A", "B", "C").popStateTo("B")
        assertEquals(listOf("A", "B"), processor.stack())
        processor.popStateTo("Z")
        assertEquals(emptyList<String>(), processor.stack())
    }

    @Test
    fun stackHelpersPeekClearReissueAndReplayTopFirst() {
        processorWith("A", "B", "C", "B", "D")
        // peekStateStack counts from the top: index 2 of A, B, C, B, D is C, and index 5 is past
        // the bottom. clearStateFromStack("B") removes only the lower of the two B entries.
        assertEquals("C", processor.peekStateStack(2))
        assertNull(processor.peekStateStack(5))
        processor.clearStateFromStack("B")
        assertEquals(listOf("A", "C", "B", "D"), processor.stack())
        processor.clearStatesFromStack(listOf("B", "D"))
        assertEquals(listOf("A", "C"), processor.stack())
        processor.onStateUpdated { observed += it }
        processor.reissueState()
        processor.reissueState("X")
        processor.replayStates()
        idle()
        // The expected order is reissue of top C, reissue of "X", then replay from the top down:
        // C, A.
        assertEquals(listOf("C", "X", "C", "A"), observed)
        assertEquals(emptyList<String>(), processorWith("Q").apply { clearStateStack() }.stack())
    }

    @Test
    fun effectsReachTheObserverAndWithEffectSeesTheLastOne() {
        val effects = mutableListOf<CircumEffect>()
        processor.onEffectIssued { effects += it }
        processor.sendEffect(CircumEffect.BaseCircumModelInstantiation)
        idle()
        assertEquals(listOf(CircumEffect.BaseCircumModelInstantiation), effects)
        // withEffect hands its block the most recently sent effect.
        processor.withEffect { assertSame(CircumEffect.BaseCircumModelInstantiation, it) }
    }

    @Test
    fun reissueLastStateReissuesTheNewestStateAndTheLaterProcessorOnATie() {
        val other = NotesProcessor()
        processor.onStateUpdated { observed += "first:$it" }
        other.onStateUpdated { observed += "other:$it" }
        processor.pushStateStack("old")
        other.pushStateStack("new")
        processor.lastStateTimeStamp = 5
        other.lastStateTimeStamp = 9
        // The processor with the larger lastStateTimeStamp (9 versus 5) reissues its own top
        // state. On a tie, the one later in the list wins, here processor with "old".
        reissueLastState(listOf(other, processor))
        idle()
        assertEquals(listOf("other:new"), observed)
        processor.lastStateTimeStamp = 9
        other.lastStateTimeStamp = 9
        reissueLastState(listOf(other, processor))
        idle()
        assertEquals(listOf("other:new", "first:old"), observed)
    }
}
