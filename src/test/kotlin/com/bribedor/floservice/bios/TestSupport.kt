/*
 * Shared helpers for the Robolectric tests. StandIn starts an ApiServer once per test JVM and
 * points the app at it through the bios.server system property, and reset reloads the records. The
 * looper helpers advance Robolectric's main looper: idleUntil keeps advancing the clock and
 * sleeping so Volley's network thread can deliver replies, while idle advances it once. The other
 * helpers read texts from view trees, tap dialog buttons, simulate a pull to refresh and type
 * searches. logInThroughApp and launch go through the real activities.
 */
package com.bribedor.floservice.bios

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.robolectric.RuntimeEnvironment
import apistub.ApiServer
import com.bribedor.floservice.bios.Activity.LogInActivity
import com.bribedor.floservice.bios.Activity.QRCodeLogInActivity
import com.bribedor.floservice.bios.Utils.URLs
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import kotlin.reflect.KMutableProperty0

/** The API stand-in, started once on 127.0.0.1 with the app's server setting pointed at it. */
object StandIn {
    /**
     * Records are read from stubs/api-data.json, relative to the working directory.
     */
    private val server = ApiServer(File("stubs/api-data.json"))
    /**
     * lazy starts the server on the first read of url. start(0) asks for any free port, and its
     * result becomes the port in the URL.
     */
    val url by lazy { "http://127.0.0.1:" + server.start(0) }

    /** Fresh records for each test. */
    fun reset() {
        // The property is set on every reset, before the test builds any activity.
        System.setProperty("bios.server", url)
        // Reloading the records keeps one test's changes from reaching the next.
        server.load()
    }

    /** A call to the stand-in from another client, such as a colleague's device. */
    fun post(call: String, vararg form: Pair<String, String>): String {
        val connection = URL("$url/bios/api/ServiceApi/$call").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        // Sends the api_key that the app's login saved, so the server treats the call as coming
        // from that user.
        val apiKey = prefs().getString("api_key", "")!!
        connection.outputStream.use { out ->
            out.write((form.toList() + ("api_key" to apiKey)).joinToString("&") {
                it.first + "=" + URLEncoder.encode(it.second, "UTF-8")
            }.toByteArray())
        }
        // HttpURLConnection throws when the input stream is read after an HTTP error status, so a
        // failed call fails the test here.
        return connection.inputStream.use { String(it.readBytes()) }
    }
}

/** A call that the stand-in lacks: a request to it fails as it would with the server down. */
val missingCall get() = URLs.baseUrl + "no_such_call"

/** Runs [block] while the app sends [call] to [url] instead, such as the page URLs.forgotPassword, which is no JSON. */
fun pointing(call: KMutableProperty0<String>, url: String, block: () -> Unit) {
    // The saved value is restored in finally, so a failing block cannot leave the call redirected
    // for later tests.
    val saved = call.get()
    call.set(url)
    try {
        block()
    } finally {
        call.set(saved)
    }
}

/** Pulls to refresh while the list's [call] is answered by a page that is no JSON, until the loading dialog is gone. */
fun refreshAnsweredWithNoJson(refresh: SwipeRefreshLayout, call: KMutableProperty0<String>) =
    pointing(call, URLs.forgotPassword) {
        pullToRefresh(refresh)
        // The latest dialog right after the pull is the loading dialog that the refresh opened.
        val progress = ShadowDialog.getLatestDialog()
        idleUntil { !progress.isShowing }
    }

/**
 * The activities open preferences named by R.string.app_name, while this reads the file by a
 * literal name, so the two must agree.
 */
fun prefs() = RuntimeEnvironment.getApplication()
    .getSharedPreferences("Flo Service", Context.MODE_PRIVATE)

/** Runs the main looper, letting time pass, until the condition holds (replies arrive meanwhile). */
fun idleUntil(condition: () -> Boolean) {
    // Gives up after 10 seconds of wall-clock time.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        // idleFor advances the paused main looper by 20 ms and runs the tasks that come due. The
        // sleep gives Volley's background thread time to post its reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(5)
    }
}

/**
 * A single 100 ms advance, for work already posted, such as layout or a listener call.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

/** Every text that a view tree shows. */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/**
 * Matches on a substring, so a shorter text also matches a longer message.
 */
fun shows(activity: Activity, text: String) = texts(activity.window.decorView).any { text in it }

fun viewWithText(view: View, text: String): View? = when {
    // Returns the first TextView whose whole text matches, searching depth-first.
    view is TextView && view.text.toString() == text -> view
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { viewWithText(view.getChildAt(it), text) }
    else -> null
}

/** Logs tech01 in through LogInActivity against the stand-in, which saves the user and api_key. */
fun logInThroughApp(userId: String = "tech01", password: String = "pass@123"): LogInActivity {
    val activity = Robolectric.buildActivity(LogInActivity::class.java).setup().get()
    activity.findViewById<TextInputEditText>(R.id.input_text_user_id).setText(userId)
    activity.findViewById<TextInputEditText>(R.id.input_text_password).setText(password)
    activity.findViewById<View>(R.id.button_log_in).performClick()
    // The login screen finishes only after a successful reply, so this waits for that reply.
    idleUntil { activity.isFinishing }
    assertEquals(QRCodeLogInActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    return activity
}

/** Starts the launcher activity from the manifest, waits out the splash and opens the screen it asks for. */
fun launch(): Activity {
    val context = RuntimeEnvironment.getApplication()
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    val launcher = Robolectric.buildActivity(activityClass(intent.component!!.className), intent).setup().get()
    // At 900 ms the splash must not have opened anything yet. Another 200 ms must then be enough,
    // so the splash moves on after about one second.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
    // peekNextStartedActivity leaves the intent in place, so the read below still finds it.
    check(shadowOf(launcher).peekNextStartedActivity() == null) { "left the splash before its second" }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    val next = shadowOf(launcher).nextStartedActivity
    val screen = Robolectric.buildActivity(activityClass(next.component!!.className), next).setup().get()
    // Prints the visible texts of the screen that was reached, for the test log.
    println("${launcher.javaClass.simpleName} reached ${screen.javaClass.simpleName}: " +
        texts(screen.window.decorView).filter { it.isNotBlank() })
    return screen
}

@Suppress("UNCHECKED_CAST")
private fun activityClass(name: String) = Class.forName(name) as Class<out Activity>

/** What a completed pull does: the layout shows its spinner and tells its listener. */
fun pullToRefresh(layout: SwipeRefreshLayout) {
    // SwipeRefreshLayout has no public getter for its listener, so reflection reads the private
    // mListener. Showing the spinner first and then calling onRefresh reproduces a completed pull
    // without a touch gesture.
    val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
    layout.isRefreshing = true
    (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
}

/** Types a query into the action bar's search view. */
fun search(activity: AppCompatActivity, query: String) {
    idle()
    // The action view has to be expanded before setQuery. Passing false for submit means only the
    // query-text-change listener fires.
    val item = activity.findViewById<Toolbar>(R.id.action_bar)!!.menu.findItem(R.id.menu_search_view)
    item.expandActionView()
    (item.actionView as SearchView).setQuery(query, false)
}

/**
 * The cast throws if the latest dialog is not an AppCompat AlertDialog, such as a bottom sheet.
 */
fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

fun clickAlert(button: Int = DialogInterface.BUTTON_POSITIVE) {
    // The idle afterwards lets the work started by the click run.
    latestAlert().getButton(button).performClick()
    idle()
}
