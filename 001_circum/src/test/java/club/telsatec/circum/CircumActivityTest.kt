/*
 * Robolectric tests of the base activity and of the helpers that tie one processor to one
 * activity. A fresh NotesActivity is built through setup() for each test, so every test starts
 * from a resumed activity. Processor intents, state and effect changes are only asserted after
 * idle() runs the main looper, and Compose content set with setContent recomposes there too. The
 * tests cover the edge-to-edge window, the recreation flag and currentActivity, lookup through
 * context wrappers, and whether a composable gets its processor from the activity or from Koin.
 */
package club.telsatec.circum

import android.content.ContextWrapper
import android.graphics.Color
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** An app's activity on the library's base activity. */
class NotesActivity : CircumBaseActivity()

@RunWith(RobolectricTestRunner::class)
class CircumActivityTest {
    /**
     * JUnit builds a new test instance per test method, so each test gets its own controller and
     * activity.
     */
    private val controller = Robolectric.buildActivity(NotesActivity::class.java).setup()
    private val activity = controller.get()

    /**
     * idleFor advances the main looper clock by 100 ms, so tasks posted with a short delay run as
     * well as those already due.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    @Test
    fun baseActivityIsEdgeToEdgeAndKnowsWhenItWasRecreated() {
        // A transparent status bar is what this test takes as proof that the base activity drew
        // edge to edge.
        assertEquals(Color.TRANSPARENT, activity.window.statusBarColor)
        assertFalse(activity.isActivityRecreated)
        assertSame(activity, CircumBaseActivity.currentActivity)
        // recreate() replaces the instance, and currentActivity must then point at the new
        // activity rather than the destroyed one.
        val recreated = controller.recreate().get()
        assertTrue(recreated.isActivityRecreated)
        assertSame(recreated, CircumBaseActivity.currentActivity)
    }

    @Test
    fun oneProcessorPerActivityIsFoundThroughContextWrappers() {
        // The lookup sees through two ContextWrapper layers to the activity, so the same instance
        // comes back from the bare activity. A second activity gets its own instance. The initial
        // command "open" arrives with state "A".
        val processor = circumIntentProcessor<NotesProcessor>(ContextWrapper(ContextWrapper(activity)), "open", "A")
        assertSame(processor, circumModel<NotesProcessor>(activity))
        assertNotSame(processor, circumModel<NotesProcessor>(Robolectric.buildActivity(NotesActivity::class.java).setup().get()))
        idle()
        assertEquals(listOf("open" to "A"), processor.received)
    }

    @Test
    fun aContextWithNoActivityBehindItIsRefused() {
        val application = RuntimeEnvironment.getApplication()
        // Neither the application nor a wrapper around it leads to an activity, so both are
        // refused with BAD_CONTEXT.
        for (context in listOf(application, ContextWrapper(application))) {
            val error = assertThrows(IllegalArgumentException::class.java) { circumModel<NotesProcessor>(context) }
            assertEquals(BAD_CONTEXT, error.message)
        }
    }

    @Test
    fun composablesFollowLaterStatesAndEffects() {
        val processor = circumModel<NotesProcessor>(activity)
        var shown = ""
        var effect: CircumEffect? = null
        activity.setContent {
            // collectState("initial") supplies the value shown before any state exists, and each
            // recomposition copies the current value into shown.
            shown = processor.collectState("initial").value
            effect = processor.collectEffect().value
        }
        idle()
        assertEquals("initial", shown)
        // State and effect are changed from outside the composition, and the composition only
        // reflects them after the looper runs.
        processor.setState("A")
        processor.sendEffect(CircumEffect.BaseCircumModelInstantiation)
        idle()
        assertEquals("A", shown)
        assertSame(CircumEffect.BaseCircumModelInstantiation, effect)
    }

    @Test
    fun composableProcessorComesFromTheActivityWithoutKoin() {
        var found: NotesProcessor? = null
        var model: NotesProcessor? = null
        // Reading recompositions inside the content makes the increment below force a second
        // composition. The stack still holding only "A" and a single received entry shows that
        // initialState and initialCommand were applied once.
        var recompositions by mutableIntStateOf(0)
        activity.setContent {
            found = circumIntentProcessor(initialState = "A", initialCommand = "open")
            model = circumModel()
            recompositions
        }
        idle()
        recompositions++
        idle()
        // With Koin not started, the composable variant returns the activity's own processor.
        assertSame(circumModel<NotesProcessor>(activity), found)
        assertSame(found, model)
        assertEquals(listOf("A"), found!!.stack())
        assertEquals(listOf("open" to "A"), found!!.received)
    }

    @Test
    fun composableProcessorComesFromKoinWhenKoinIsStarted() {
        val fromKoin = NotesProcessor()
        // Koin's single instance takes the place of the activity's processor. With no
        // initialState, the initial command arrives with a null state.
        startKoin { modules(module { single { fromKoin } }) }
        try {
            var found: NotesProcessor? = null
            activity.setContent { found = circumIntentProcessor(initialCommand = "open") }
            idle()
            assertSame(fromKoin, found)
            assertEquals("open" to null, fromKoin.received.first())
        } finally {
            // stopKoin sits in finally so the global Koin context never carries over into other
            // tests.
            stopKoin()
        }
    }
}
