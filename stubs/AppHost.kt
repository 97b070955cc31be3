/*
 * Host for the README's start command, standing in for an Android device: Robolectric creates
 * DCApp from the manifest and launches the launcher activity with the backend stand-in up, then
 * prints what the first screen shows.
 */
package stubs

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppHost {
    @get:Rule val backend = StubBackend()

    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(screen, launch).setup().get()
        println("${app.javaClass.simpleName} launched ${activity.javaClass.simpleName}:")
        show(activity.window.decorView)
    }

    private fun show(v: View) {
        if (v.visibility != View.VISIBLE) return
        when (v) {
            is EditText -> println("  [${v.hint}]")
            is TextView -> if (v.text.isNotBlank()) println("  ${v.text}")
            is ViewGroup -> for (i in 0 until v.childCount) show(v.getChildAt(i))
        }
    }
}
