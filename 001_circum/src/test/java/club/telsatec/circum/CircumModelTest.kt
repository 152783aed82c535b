/*
 * Robolectric tests of CircumModel driven by a CircumActivity together with the activity's
 * BaseCircumModel. NoteActivity obtains NoteModel from ViewModelProvider, attaches it, and records
 * every renderState and onNavigationUpdate call before passing each to super. Intents sent to the
 * activity reach the model, the model's setState pushes a state, and the activity renders it.
 * Navigation is replayed only to a recreated activity, flagged as reconfigured. The base model is
 * fetched with the same key 7 the activity returns, so the tests can inspect and drive it
 * directly.
 */
package club.telsatec.circum

import android.os.Bundle
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An app's model: each intent becomes the next state. */
class NoteModel : CircumModel<String, String, CircumNavigation>() {
    val intents = mutableListOf<Pair<String, String?>>()

    override fun onIntentCommand(intent: String, state: String?) {
        intents += intent to state
        // Turning each intent into the next state makes every handled intent both a stack entry
        // and a render.
        setState(intent)
    }
}

object Details : CircumNavigation()

/** An app's activity: attaches its model and records what it is asked to render and navigate to. */
class NoteActivity : CircumActivity<CircumNavigation>() {
    val rendered = mutableListOf<Any>()
    val navigations = mutableListOf<Pair<CircumNavigation, Boolean>>()
    lateinit var model: NoteModel

    /**
     * Key 7 matches the key passed to getBaseCircumModel at 320, so the test and the activity
     * share one base model.
     */
    override fun getActivityKey(savedInstanceState: Bundle?): Int = 7

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ViewModelProvider keeps the model across recreation, and 373 asserts it is the same
        // instance.
        model = ViewModelProvider(this)[NoteModel::class.java]
        // "start" is sent only on a fresh create, so a recreated activity renders the current top
        // instead of restarting.
        initializeCircumModel(model, if (savedInstanceState == null) "start" else null)
    }

    override fun renderState(state: Any) {
        rendered += state
        super.renderState(state)
    }

    override fun onNavigationUpdate(navigation: CircumNavigation, activityReconfigured: Boolean) {
        navigations += navigation to activityReconfigured
        super.onNavigationUpdate(navigation, activityReconfigured)
    }
}

@RunWith(RobolectricTestRunner::class)
class CircumModelTest {
    private val controller = Robolectric.buildActivity(NoteActivity::class.java).setup()
    private val activity = controller.get()
    private val model = activity.model
    private val base = getBaseCircumModel(activity as CircumActivity<Any>, 7)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * lookStateStack is indexed from the top and read bottom-first here, like stack() in the
     * processor tests.
     */
    private fun states() = generateSequence(0) { it + 1 }.map(model::lookStateStack).takeWhile { it != null }.toList().reversed()

    @Test
    fun activityAttachesTheBaseModelThenTheAppModelAndForwardsIntents() {
        idle()
        // The base model renders BaseCircumState.Initial before the app model renders "start".
        assertEquals(listOf(BaseCircumState.Initial, "start"), activity.rendered)
        assertSame(CircumNavigation.BaseCircumModelInstantiation, base.lookNavigationStack())
        // The intent reaches the model with state "start", and the model's setState("edit") is
        // rendered last.
        activity.sendIntentCommand("edit")
        idle()
        assertEquals(listOf("edit" to "start"), model.intents)
        assertEquals("edit", activity.rendered.last())
    }

    @Test
    fun modelPopsRenderTheStateTheyLandOn() {
        idle()
        listOf("a", "b", "c").forEach(model::pushStateStack)
        // Trace: start, a, b, c pops to start, a, b. After c is pushed again, popStateTo(2) leaves
        // start, a and returns a. popStateTo(5, "new") runs past the bottom, returns null and
        // leaves only "new".
        model.popState()
        assertEquals(listOf("start", "a", "b"), states())
        model.pushStateStack("c")
        assertEquals("a", model.popStateTo(2))
        assertEquals(listOf("start", "a"), states())
        assertNull(model.popStateTo(5, "new"))
        assertEquals(listOf("new"), states())
        listOf("x", "y").forEach(model::pushStateStack)
        model.popStateTo("x")
        assertEquals(listOf("new", "x"), states())
        model.popStateTo("missing")
        assertEquals(emptyList<String>(), states())
        idle()
        // The empty stack left by the failed popStateTo renders nothing, so only b, a, new and x
        // follow the first two renders.
        assertEquals(listOf("b", "a", "new", "x"), activity.rendered.drop(2))
    }

    @Test
    fun navigationReachesTheActivityAndIsReplayedAfterRecreation() {
        idle()
        assertEquals(CircumNavigation.BaseCircumModelInstantiation to false, activity.navigations.single())
        model.setCircumNavigation(Details)
        idle()
        assertEquals(Details to false, activity.navigations.last())
        assertSame(Details, model.lookNavigationStack())
        assertSame(Details, base.baseLookNavgationStack())
        // Pausing and resuming the same activity does not deliver the navigation again.
        controller.pause().resume()
        idle()
        assertEquals(listOf(CircumNavigation.BaseCircumModelInstantiation to false, Details to false), activity.navigations)
        model.setState("edit")
        // The recreated activity gets only the last navigation, Details, marked reconfigured, then
        // renders Initial and the current top "edit".
        val recreated = controller.recreate().get()
        idle()
        assertEquals(Details to true, recreated.navigations.single())
        assertSame(model, recreated.model)
        assertEquals(listOf(BaseCircumState.Initial, "edit"), recreated.rendered)
        controller.pause().resume()
        // Popping "edit" renders "start" on the recreated activity, with no new navigation.
        model.popState()
        idle()
        assertEquals(listOf(Details to true), recreated.navigations)
        assertEquals("start", recreated.rendered.last())
    }

    @Test
    fun baseModelIntentsSaveAndReissueNavigationAndState() {
        idle()
        // SetCircumNavigation reaches the activity, and SaveModelAndNewState records the model
        // with "next" in the base model stack.
        base.sendIntentCommand(BaseCircumIntent.SetCircumNavigation(Details))
        base.sendIntentCommand(BaseCircumIntent.SaveState("saved"))
        base.sendIntentCommand(BaseCircumIntent.SaveModelAndNewState(model, "next"))
        idle()
        assertEquals(Details to false, activity.navigations.last())
        assertEquals(mapOf(model to "next"), base.baseLookModelStack())
        // SaveCircumNavigation stores the navigation, and ReissueLastNavigation is what delivers
        // it.
        base.sendIntentCommand(BaseCircumIntent.SaveCircumNavigation(CircumNavigation.BaseCircumModelInstantiation))
        base.sendIntentCommand(BaseCircumIntent.ReissueLastNavigation)
        idle()
        assertSame(CircumNavigation.BaseCircumModelInstantiation, activity.navigations.last().first)
        // The render pairs the last saved navigation with the state saved by SaveState.
        base.sendIntentCommand(BaseCircumIntent.ReissueLastNavigationAndNewState)
        idle()
        assertEquals(
            BaseCircumState.LastNavigationAndState(CircumNavigation.BaseCircumModelInstantiation, "saved"),
            activity.rendered.last(),
        )
    }
}
