/*
 * Guards a paid feature: when the stored subscription is still valid it returns false at once;
 * otherwise it shows a dialog that can open the subscription screen and returns true.
 */
package com.syvovel.dailysalesrecord.extensions

import android.app.Activity
import android.content.Intent
import com.afollestad.materialdialogs.MaterialDialog
import com.syvovel.dailysalesrecord.settings.SubscriptionActivity

fun Activity.offerSubscriptionIfNotSubscribed(): Boolean {
    if (isSubscribed()) { return false }

    // Offer subscription
    MaterialDialog.Builder(this)
        .title("Pro Subscription")
        .content("This feature requires Pro subscription. You can subscribe right now or restore your subscription if you're already subscribed")
        .positiveText("Subscribe")
        .onPositive { dialog, which ->
            // Dismiss and start subscription
            dialog.dismiss()
            startActivity(Intent(this, SubscriptionActivity::class.java))
        }
        .negativeText("Cancel")
        .onNegative { dialog, which ->
            // Just dismiss
            dialog.cancel()
        }.show()

    // True means only that the dialog was shown, not that the user subscribed, because show() does
    // not wait for a choice.
    return true
}
