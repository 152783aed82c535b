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

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so edge-to-edge applies to the window from the start.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Each onCreate overwrites this, so it holds the latest created activity, not necessarily
        // the visible one.
        currentActivity = this // Set the currently running activity
    }

    override fun onDestroy() {
        // Drop the reference so a destroyed activity is not kept alive
        if (currentActivity === this) currentActivity = null
        super.onDestroy()
    }
}
