/*
 * Runnable that stores a set of subscription values and, when run, passes them unchanged to the
 * static SubscriptionActivity.updateSubscriptionInfo.
 */
package app.subscription

import com.syvovel.dailysalesrecord.settings.SubscriptionActivity
import kotlin.jvm.internal.Ref

// Deferred call that hands the captured subscription state back to the activity.
class SubscriptionTask(
    val purchaseText: String, val activity: SubscriptionActivity,
    val expiryDateText: String, val dueRemainingDays: Ref.LongRef,
    val currentTimestamp: Long, val trialRemainingDays: Ref.LongRef,
    val upgraded: Ref.LongRef, val expired: Ref.LongRef,
    val currentTier: Ref.ObjectRef<*>
) :
    Runnable {
    /**
     * Takes no input and passes each stored field, in constructor order, to the static method.
     */
    override fun run() {

        // The Ref fields are shared mutable holders, so this call sees their values as they stand
        // when run executes, not when the task was built.
        SubscriptionActivity.updateSubscriptionInfo(
            purchaseText,
            activity,
            expiryDateText,
            dueRemainingDays,
            currentTimestamp,
            trialRemainingDays,
            upgraded,
            expired,
            currentTier
        )


    }
}
