package club.telsatec.circum

import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity

open class CircumBaseActivity : AppCompatActivity() {
    /**
     * The most recently created activity deriving from CircumBaseActivity, until it is destroyed.
     */
    companion object {
        var currentActivity: CircumBaseActivity? = null
    }

    var isActivityRecreated: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // True only when onCreate receives a saved state bundle, meaning the activity is being
        // recreated.
        isActivityRecreated = savedInstanceState != null
        currentActivity = this // Set the currently running activity
    }

    override fun onDestroy() {
        // Drop the reference so a destroyed activity is not kept alive
        if (currentActivity === this) currentActivity = null
        super.onDestroy()
    }
}
