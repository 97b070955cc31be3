/*
 * Base class for the Robolectric UI tests: each test gets a StubBackend rule and a network
 * reported as connected with internet capability, and after each test the static DCDatabase and
 * WorkManager instances are dropped so the next test's application builds fresh ones. Helpers
 * drive screens as a user would: start or sign in, fill tagged form fields, save, delete and
 * confirm, and read lists after forcing a layout. Results from background threads end up on the
 * main looper, so every helper that depends on them goes through waitFor, which idles that looper
 * until the condition holds.
 */
package ar.com.garbemex.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.impl.WorkManagerImpl
import ar.com.garbemex.app.data.DCDatabase
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import stubs.StubBackend

/** Shared plumbing: the backend stand-in, a connected network, and waiting on the main looper. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Declared as a rule, so JUnit runs its setup before each test and its teardown after; tests
     * call backend.after() themselves to make every later request fail while the network is still
     * reported up.
     */
    @get:Rule val backend = StubBackend()

    val app: Application get() = RuntimeEnvironment.getApplication()
    private val cm get() = app.getSystemService(ConnectivityManager::class.java)!!

    /**
     * Captured lazily on the first connect(), before any test has called disconnect(), so later
     * connect() calls restore this original info after disconnect() set it to null.
     */
    private val network by lazy { cm.activeNetworkInfo }

    /**
     * Runs before each test and may be called again after disconnect(); it also gives the active
     * network the internet capability, so a check of either the network info or the capabilities
     * sees a connection.
     */
    @Before fun connect() {
        shadowOf(cm).setActiveNetworkInfo(network)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().apply { shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
    }

    /**
     * Only the active network info becomes null and the capabilities from connect() stay, yet the
     * screens under test report no connection after this call.
     */
    fun disconnect() = shadowOf(cm).setActiveNetworkInfo(null)

    /**
     * Runs after each test; the database is closed before its static reference is cleared.
     */
    @After fun resetSingletons() {
        // DCDatabase and WorkManager keep static instances bound to this test's application.
        DCDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.run {
            (get(null) as DCDatabase?)?.close(); set(null, null)
        }
        // Both WorkManagerImpl statics are cleared, so WorkManager.getInstance in the next test
        // initializes again against that test's application.
        for (f in listOf("sDefaultInstance", "sDelegatedInstance"))
            WorkManagerImpl::class.java.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
    }

    /** Runs the main looper until cond holds, while OkHttp's and Dispatchers.IO's threads work. */
    fun waitFor(what: String = "condition", cond: () -> Boolean) {
        // The deadline is 15 seconds, after which check throws IllegalStateException naming what.
        // The condition is tested before the first idle, so one that already holds returns at
        // once; each pass runs queued main-thread tasks and then sleeps 10 ms to give background
        // threads time.
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * setup() takes the activity through create, start and resume, so its views exist and its
     * startup code has run when this returns.
     */
    inline fun <reified T : Activity> start(intent: Intent? = null): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get()

    /** The activity that [from] started next, waiting for it. */
    fun nextStarted(from: Activity): Intent {
        // Peeking leaves the intent queued and the read on the next line removes it, so successive
        // calls return activities in the order they were started.
        waitFor("an activity start") { shadowOf(from).peekNextStartedActivity() != null }
        return shadowOf(from).nextStartedActivity
    }

    /** The recycler's rows, laid out as a screen would show them. */
    fun rows(view: View?): List<View> {
        val list = view as RecyclerView
        // RecyclerView creates row views only during layout, so the list is measured and laid out
        // at 480 by 4000 pixels first; only rows that fit that height are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Runs the list's pull-to-refresh as the gesture would. */
    fun pullToRefresh(list: Activity) {
        // The private mListener is read by reflection and its onRefresh called directly, so the
        // refresh runs without any touch gesture.
        val swipe = list.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** Checks a list screen: count, search, provincia filter, empty text and pull-to-refresh. */
    fun checkList(list: Activity, total: Int, search: String, provincia: String, filtered: Int, added: JsonObject, set: StubBackend.DataSet) {
        val count = list.findViewById<TextView>(R.id.countText)
        // With DirectorioTest's values the count first reads 3 de 3, and the search must then
        // match exactly one row.
        waitFor("the list") { text(count) == "$total de $total" }
        val query = list.findViewById<EditText>(R.id.searchInput)!!
        query.setText(search)
        // Asserted without waiting, so the search filter must apply synchronously on the text
        // change, unlike the provincia filter below, which is awaited.
        assertEquals("1 de $total", text(count))
        query.setText("")
        val spinner = list.findViewById<Spinner>(R.id.provinciaSpinner)!!
        // Picks the position whose item equals provincia; first throws NoSuchElementException if
        // no item does.
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == provincia })
        waitFor("the filter") { text(count) == "$filtered de $total" }
        // For example, CORDOBA in DirectorioTest gives 2 de 3 and two laid-out rows.
        assertEquals(filtered, rows(list.findViewById(R.id.recyclerView)).size)
        query.setText("no existe")
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.emptyText)!!.visibility)
        query.setText("")
        // The new row goes straight into the backend data set under its id, so only a refresh can
        // bring it into the list.
        set.rows[added.get("id").asString] = added
        pullToRefresh(list)
        // Only the total is checked because the provincia filter is still selected: a SALTA row
        // added under a CORDOBA filter takes the text from 2 de 3 to 2 de 4, so the first number
        // need not change.
        waitFor("the refresh") { text(count).endsWith(" de ${total + 1}") }
    }

    /** Opens the editor from the list: the + button, or the row with this title. */
    fun editor(list: Activity, row: String? = null): Activity {
        // With no row, the + button opens an empty editor; otherwise the row whose titleText
        // equals row is clicked once it has loaded.
        if (row == null) click(list.findViewById(R.id.addFab))
        else {
            // Evaluated again on each call, so the click below uses a freshly laid-out row view.
            val find = { rows(list.findViewById(R.id.recyclerView)).firstOrNull { text(it.findViewById(R.id.titleText)) == row } }
            waitFor("the row $row") { find() != null }
            click(find())
        }
        // The editor is built from the started intent itself, so the extras the list put in it
        // reach the editor, as they would on a device.
        val intent = nextStarted(list)
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    }

    /**
     * Form fields are found by tag under formContainer, and the tag is the field name used with
     * fill, such as denominacion.
     */
    fun field(edit: Activity, tag: String): View = edit.findViewById<ViewGroup>(R.id.formContainer)!!.findViewWithTag(tag)

    fun fill(edit: Activity, vararg values: Pair<String, String>) {
        // Spinners get the position whose item equals the value, throwing NoSuchElementException
        // if none does; any other tagged field must be an EditText, or the cast throws.
        for ((tag, value) in values) when (val v = field(edit, tag)) {
            is Spinner -> v.setSelection((0 until v.count).first { v.getItemAtPosition(it) == value })
            else -> (v as EditText).setText(value)
        }
    }

    /** Saves and returns the status that the screen shows. */
    fun save(edit: Activity): String {
        val button = edit.findViewById<View>(R.id.saveButton)!!
        // The wait below ends once the button is enabled, so it covers the save only if the screen
        // disables the button while saving; the status is read after it.
        click(button)
        waitFor("the save") { button.isEnabled }
        return text(edit.findViewById(R.id.statusText))
    }

    fun delete(edit: Activity) {
        // The delete asks for confirmation first, and the editor finishing marks it as done.
        click(edit.findViewById(R.id.deleteButton))
        confirm()
        waitFor("the delete") { edit.isFinishing }
    }

    /** Answers yes to the dialog on screen. */
    fun confirm() = click((ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE))

    /**
     * Null when no toast has been shown in this test.
     */
    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /**
     * performClick returns false when no click listener is set, which fails the check; a null view
     * throws on the !!.
     */
    fun click(v: View?) = check(v!!.performClick())

    fun text(v: View?) = (v as TextView).text.toString()

    /** Signs in through LoginActivity as a user would; returns the intent it opened. */
    fun signIn(user: String = "admin", pass: String = "admin123", intent: Intent? = null): Intent {
        // The defaults are the StubBackend's admin account. Callers log out first when a session
        // is still live, because with one LoginActivity skips the form and starts the next screen.
        val login = start<LoginActivity>(intent)
        login.binding.usernameInput.setText(user)
        login.binding.passwordInput.setText(pass)
        click(login.binding.loginButton)
        return nextStarted(login)
    }
}
