package com.syvovel.dailysalesrecord

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The README's start command (mvn -q test -Dtest=AppStart), not a test: starts the API stand-in,
 * launches the manifest's launcher activity under Robolectric with the app pointed at it, and
 * prints what the screen shows. The default test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        TestHost.setUp()
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        TestHost.idle()
        println("== ${activity.title} (${type.simpleName}), API stand-in at ${TestHost.port}")
        print(activity.window.decorView, "")
        for (dialog in TestHost.dialogs()) {
            val buttons = (dialog as? MaterialDialog)?.let { d -> DialogAction.values().map { d.getActionButton(it).text }.filter { it.isNotEmpty() } }
            println("== dialog: " + TestHost.text(dialog).replace("\n", " ") + (buttons?.joinToString(" / ", " [", "]") ?: ""))
        }
    }

    private fun print(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is EditText -> println("$indent[${view.text.ifEmpty { view.hint ?: "" }}]")
            is TextView -> if (view.text.isNotEmpty()) println("$indent${view.text}")
            else -> if (view.contentDescription != null) println("$indent(${view.contentDescription})")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), "$indent  ")
    }
}
