package com.syvovel.dailysalesrecord

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.facebook.internal.FacebookInitProvider
import com.syvovel.dailysalesrecord.auth.LoginActivity
import com.syvovel.dailysalesrecord.data.APIClient
import com.syvovel.dailysalesrecord.extensions.md5
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.nio.file.Files

/**
 * The host's part: the API stand-in from stubs/ on this machine, the app pointed at it, and the
 * Facebook SDK initialised as its init provider does on a phone.
 */
object TestHost {
    val port: Int = ServerSocket(0).use { it.localPort }
    val data: File = Files.createTempDirectory("dsr-stand-in").toFile()
    val log = File(data, "server.log")

    init {
        val server = ProcessBuilder("python3", "stubs/api_server.py", "--port", "$port", "--data", data.path)
            .redirectErrorStream(true).redirectOutput(log).start()
        Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
        val end = System.currentTimeMillis() + 10000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            if (System.currentTimeMillis() > end) error("the API stand-in did not start: " + log.readText())
            Thread.sleep(50)
        }
    }

    fun setUp() {
        APIClient.mBaseURL = "http://127.0.0.1:$port/index.php"
        APIClient.mFileURL = "http://127.0.0.1:$port/files"
        APIClient.shared = APIClient()
        Robolectric.setupContentProvider(FacebookInitProvider::class.java)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // A finger's tap: down and up at the view's own x and y
    fun touch(view: View, x: Float, y: Float) {
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0))
        }
    }

    // Runs the main looper until the condition holds: Volley and Glide answer on it
    fun waitFor(timeoutMs: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out")
            Thread.sleep(20)
        }
    }

    // Calls the stand-in directly, to prepare accounts that a test starts from
    fun post(path: String, body: JSONObject): JSONObject {
        val connection = URL("http://127.0.0.1:$port/index.php$path").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    // A login on the stand-in itself, as another device would make it
    fun serverLogin(username: String, password: String): JSONObject =
        post("/Users/login", JSONObject(mapOf("username" to username, "password" to password.md5())))

    // A subscription end kept by the stand-in, as a purchase on another device leaves it
    fun serverSubscription(username: String, password: String, till: Long): Int {
        val session = serverLogin(username, password)
        post("/Users/set_subscr/" + session.getInt("user_id"), JSONObject(mapOf("session_key" to session.getString("session_key"),
            "subscribed_till" to till, "subscribed_from" to 2)))
        return session.getInt("user_id")
    }

    private var counter = 0

    // A fresh account on the stand-in: its username, email and password
    fun newAccount(password: String = "secret123"): Triple<String, String, String> {
        val name = "user" + System.nanoTime() + counter++
        val answer = post("/Users/registerandroid", JSONObject(mapOf("username" to name, "password" to password,
            "email" to "$name@shop.example", "phonenumber" to "5550100", "device" to "2")))
        check(answer.getInt("success") == 1)
        return Triple(name, "$name@shop.example", password)
    }

    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup()

    // Follows the activity that the given one started last
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity ?: error("nothing was started")
        check(intent.component?.className == type.name) { "started " + intent.component }
        return start(type, intent).get()
    }

    // Logs in from LoginActivity's own screen; the home screen it opens
    fun logIn(username: String, password: String): HomeActivity {
        val login = start(LoginActivity::class.java).get()
        login.findViewById<EditText>(R.id.etUsername).setText(username)
        login.findViewById<EditText>(R.id.etPassword).setText(password)
        login.login(login.findViewById(R.id.etUsername))
        waitFor { shadowOf(login).peekNextStartedActivity() != null }
        return next(login, HomeActivity::class.java)
    }

    fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    fun lastDialog(): MaterialDialog = dialogs().filterIsInstance<MaterialDialog>().last()

    fun text(dialog: Dialog): String = when (dialog) {
        is MaterialDialog -> "${dialog.titleView?.text}|${dialog.contentView?.text ?: ""}"
        is AlertDialog -> shadowOf(dialog).let { "${it.title}|${it.message}" }
        else -> ""
    }

    fun waitForDialog(containing: String): MaterialDialog {
        waitFor { dialogs().any { text(it).contains(containing) } }
        return dialogs().filterIsInstance<MaterialDialog>().last { text(it).contains(containing) }
    }

    fun press(dialog: MaterialDialog, action: DialogAction = DialogAction.POSITIVE) {
        dialog.getActionButton(action).performClick()
        idle()
    }
}
