package ar.com.garbemex.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.work.impl.WorkManagerImpl
import ar.com.garbemex.app.data.DCDatabase
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import stubs.StubBackend

/** Shared plumbing: the backend stand-in, a connected network, and waiting on the main looper. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val backend = StubBackend()

    val app: Application get() = RuntimeEnvironment.getApplication()
    private val cm get() = app.getSystemService(ConnectivityManager::class.java)!!

    @Before fun connect() {
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().apply { shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
    }

    fun disconnect() = shadowOf(cm).setActiveNetworkInfo(null)

    @After fun resetSingletons() {
        // DCDatabase and WorkManager keep static instances bound to this test's application.
        DCDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.run {
            (get(null) as DCDatabase?)?.close(); set(null, null)
        }
        for (f in listOf("sDefaultInstance", "sDelegatedInstance"))
            WorkManagerImpl::class.java.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
    }

    /** Runs the main looper until cond holds, while OkHttp's and Dispatchers.IO's threads work. */
    fun waitFor(what: String = "condition", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    inline fun <reified T : Activity> start(intent: Intent? = null): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get()

    /** The activity that [from] started next, waiting for it. */
    fun nextStarted(from: Activity): Intent {
        waitFor("an activity start") { shadowOf(from).peekNextStartedActivity() != null }
        return shadowOf(from).nextStartedActivity
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun click(v: View) = check(v.performClick())

    fun text(v: TextView) = v.text.toString()

    /** Signs in through LoginActivity as a user would; returns the intent it opened. */
    fun signIn(user: String = "admin", pass: String = "admin123", intent: Intent? = null): Intent {
        val login = start<LoginActivity>(intent)
        login.binding.usernameInput.setText(user)
        login.binding.passwordInput.setText(pass)
        click(login.binding.loginButton)
        return nextStarted(login)
    }
}
