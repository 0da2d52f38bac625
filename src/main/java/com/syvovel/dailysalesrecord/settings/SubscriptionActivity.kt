/*
 * Keeps a subscription end time, stored in seconds under "till" in the "dailysales.subscription"
 * preferences, and uses Google Play Billing to buy or restore it. showState turns that end and the
 * clock into expiry, days left and plan, then hands them to SubscriptionTask on the UI thread.
 * subscribe and restore both run connect first. Every purchase result, from the billing flow or
 * from a restore query, goes through onPurchasesUpdated, which stores a later end, reports it to
 * APIClient and redraws.
 */
package com.syvovel.dailysalesrecord.settings

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import app.subscription.SubscriptionTask
import com.afollestad.materialdialogs.MaterialDialog
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.google.firebase.analytics.FirebaseAnalytics
import com.syvovel.dailysalesrecord.BaseActivity
import com.syvovel.dailysalesrecord.R
import com.syvovel.dailysalesrecord.data.APIClient
import java.text.DateFormat
import java.util.Date
import kotlin.jvm.internal.Ref

var mFirebaseAnalytics: FirebaseAnalytics? = null

/**
 * Shows the Pro subscription state and subscribes or restores through the app store. Only a
 * purchase that the store confirms extends the stored subscription end ("till", in seconds).
 */
class SubscriptionActivity : BaseActivity(R.layout.activity_subscription), PurchasesUpdatedListener {
    private lateinit var billingClient: BillingClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Setting this activity as the listener is what routes billing-flow results into
        // onPurchasesUpdated; the billing library requires enablePendingPurchases before build.
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build()
        findViewById<ImageButton>(R.id.ibBack).setOnClickListener { finish() }
    }

    override fun onDestroy() {
        // The store connection ends with the activity; connect opens a new one on each tap.
        billingClient.endConnection()
        super.onDestroy()
    }

    // The state is computed again each time the screen shows, from the stored end and the clock
    override fun onResume() {
        super.onResume()
        showState()
    }

    private fun showState() {
        // A missing value reads as 0, which makes the state expired, not upgraded and plan 2.
        val till = getSharedPreferences("dailysales.subscription", Context.MODE_PRIVATE).getLong("till", 0)
        val now = Date().time / 1000
        val expired = Ref.LongRef()
        expired.element = if (till < now) 1 else 0
        val dueRemainingDays = Ref.LongRef()
        // Days left round up. With 100000 seconds remaining, (100000 + 86399) / 86400 = 2; with a
        // single second left the result is 1.
        dueRemainingDays.element = if (till < now) 0 else (till - now + 86399) / 86400
        // No trial is offered, so no trial days remain
        val trialRemainingDays = Ref.LongRef()
        val upgraded = Ref.LongRef()
        // Any stored end counts as upgraded, even an expired one, which lets the status tell an
        // expired subscription apart from none.
        upgraded.element = if (till > 0) 1 else 0
        // LoginActivity's rule: more than 45 days left is plan 3, else plan 2
        val currentTier = Ref.ObjectRef<Int>()
        currentTier.element = if (till > now + 45 * 86400) 3 else 2
        val expiryDateText = DateFormat.getDateInstance(DateFormat.LONG).format(Date(till * 1000))
        val purchaseText = if (expired.element == 1L) "Subscribe" else "Extend subscription"
        runOnUiThread(SubscriptionTask(purchaseText, this, expiryDateText, dueRemainingDays, now,
                trialRemainingDays, upgraded, expired, currentTier))
    }

    /**
     * onReady runs on the UI thread only when setup returns OK. Any other code ends in notPaid,
     * and a disconnect only removes the HUD, so the pending action is dropped.
     */
    private fun connect(onReady: () -> Unit) {
        showHud("Connecting to the store...")
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                runOnUiThread {
                    dismissHud()
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) onReady() else notPaid(billingResult)
                }
            }

            override fun onBillingServiceDisconnected() {
                runOnUiThread { dismissHud() }
            }
        })
    }

    private fun notPaid(billingResult: BillingResult) {
        // Billing callbacks can arrive after the user has left, so the dialog is skipped for a
        // finishing activity.
        if (isFinishing) return
        MaterialDialog.Builder(this)
                .title("Not subscribed")
                .content("The store did not confirm a purchase, so nothing was paid. " + billingResult.debugMessage)
                .positiveText(android.R.string.ok)
                .show()
    }

    /**
     * The purchase result does not come back here: launchBillingFlow delivers it to
     * onPurchasesUpdated through the listener set in onCreate. Only the first product details
     * returned for SKU are used, and an empty list or a failed query reports not paid.
     */
    fun subscribe(view: View) {
        connect {
            val params = SkuDetailsParams.newBuilder().setSkusList(listOf(SKU)).setType(BillingClient.SkuType.SUBS).build()
            billingClient.querySkuDetailsAsync(params) { billingResult, skuDetails ->
                runOnUiThread {
                    val details = skuDetails?.firstOrNull()
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && details != null) {
                        billingClient.launchBillingFlow(this, BillingFlowParams.newBuilder().setSkuDetails(details).build())
                    } else {
                        notPaid(billingResult)
                    }
                }
            }
        }
    }

    fun restore(view: View) {
        connect {
            // Owned subscriptions are fed into onPurchasesUpdated as if just bought, so a restore
            // stores their end only when it is later than the stored one.
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { billingResult, purchases ->
                runOnUiThread { onPurchasesUpdated(billingResult, purchases) }
            }
        }
    }

    /**
     * A purchased subscription runs PERIOD_DAYS from its purchase time. A newer end is stored and
     * sent to the server with its plan; the purchase is acknowledged so the store keeps it.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Only a purchase in the PURCHASED state for SKU counts; a pending one is treated like no
        // purchase and reports not paid.
        val purchase = purchases?.firstOrNull { it.purchaseState == Purchase.PurchaseState.PURCHASED && it.skus.contains(SKU) }
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK || purchase == null) {
            notPaid(billingResult)
            return
        }
        if (!purchase.isAcknowledged) {
            // The acknowledge result is not examined, and a purchase that is already acknowledged
            // is not sent again.
            billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()) { }
        }
        // purchaseTime is in milliseconds. For example, 1,000,000,000,000 ms becomes 1,000,000,000
        // s; adding 30 × 86,400 = 2,592,000 s gives 1,002,592,000.
        val till = purchase.purchaseTime / 1000 + PERIOD_DAYS * 86400
        val preferences = getSharedPreferences("dailysales.subscription", Context.MODE_PRIVATE)
        // The comparison keeps a restore of an older purchase from moving the stored end
        // backwards.
        if (till > preferences.getLong("till", 0)) {
            preferences.edit().putLong("till", till).apply()
            // With a 30-day period, this end exceeds now plus 45 days only when purchaseTime lies
            // more than 15 days ahead of the device clock; otherwise plan 2 results.
            val plan = if (till > Date().time / 1000 + 45 * 86400) 3 else 2
            APIClient.shared.setUserSubscription(this, till.toInt(), plan, APIClient.shared.emptyHandler)
        }
        // Redraws after every accepted purchase, including a restore that changed nothing.
        showState()
    }

    companion object {
        const val SKU = "pro_subscription"
        const val PERIOD_DAYS = 30L

        fun updateSubscriptionInfo(purchaseText: String, activity: SubscriptionActivity, expiryDateText: String,
                                   dueRemainingDays: Ref.LongRef, currentTimestamp: Long, trialRemainingDays: Ref.LongRef,
                                   upgraded: Ref.LongRef, expired: Ref.LongRef, currentTier: Ref.ObjectRef<*>) {
            // upgraded is tested first, so an end of 0, which also counts as expired, shows the
            // not-subscribed text rather than an expiry date.
            val status = when {
                upgraded.element == 0L -> "You are not subscribed to Pro"
                expired.element == 1L -> "Your Pro subscription expired on $expiryDateText"
                else -> "Pro (plan ${currentTier.element}) is active until $expiryDateText: ${dueRemainingDays.element} days left"
            }
            activity.findViewById<TextView>(R.id.tvStatus).text = status
            activity.findViewById<Button>(R.id.btnSubscribe).text = purchaseText
        }
    }
}
