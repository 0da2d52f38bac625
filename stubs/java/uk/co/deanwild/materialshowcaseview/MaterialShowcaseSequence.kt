// Stand-in for uk.co.deanwild:materialshowcaseview, which no registry here serves: a tour that
// shows each item's title and content by its view, one after another, each closed with its
// dismiss text. Only the members that the app calls.
package uk.co.deanwild.materialshowcaseview

import android.app.Activity
import android.app.AlertDialog
import android.view.Gravity
import android.view.View

class MaterialShowcaseSequence(private val activity: Activity) {
    private class Item(val target: View?, val title: String, val content: String, val dismissText: String)

    private val items = ArrayList<Item>()

    // The app's config sets no options, so the defaults below stand
    fun setConfig(config: ShowcaseConfig) {
    }

    fun addSequenceItem(targetView: View?, title: String, content: String, dismissText: String): MaterialShowcaseSequence {
        items.add(Item(targetView, title, content, dismissText))
        return this
    }

    fun start() {
        show(0)
    }

    private fun show(index: Int) {
        if (index >= items.size || activity.isFinishing) return
        val item = items[index]
        val dialog = AlertDialog.Builder(activity)
                .setTitle(item.title)
                .setMessage(item.content)
                .setPositiveButton(item.dismissText, null)
                .create()
        // Closing one item opens the next
        dialog.setOnDismissListener { show(index + 1) }
        // Placed just below the view it explains
        val target = item.target
        val attributes = dialog.window?.attributes
        if (target != null && attributes != null) {
            val location = IntArray(2)
            target.getLocationOnScreen(location)
            attributes.gravity = Gravity.TOP
            attributes.y = location[1] + target.height
        }
        dialog.show()
    }
}
