/*
 * Robolectric tests check how SubscriptionActivity describes the Pro state from the end time
 * stored as seconds under "till" in the dailysales.subscription preferences, how it behaves when
 * no billing store answers, and how a purchase passed to onPurchasesUpdated is stored and sent to
 * the server. The tests write the preference directly, so they do not depend on a real purchase.
 */
package com.syvovel.dailysalesrecord

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.syvovel.dailysalesrecord.data.APIClient
import com.syvovel.dailysalesrecord.settings.SubscriptionActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * This is Unix time in seconds, taken once per test instance; every till value is compared
     * against it.
     */
    private val now = Date().time / 1000

    @Before
    fun setUp() = TestHost.setUp()

    /**
     * commit writes synchronously, so the activity started next already reads the new end.
     */
    private fun storeEnd(till: Long) = context.getSharedPreferences("dailysales.subscription", 0).edit().putLong("till", till).commit()

    private fun status(screen: SubscriptionActivity) = screen.findViewById<TextView>(R.id.tvStatus).text.toString()

    @Test
    fun showsTheStateFromTheStoredEnd() {
        assertEquals("You are not subscribed to Pro", status(TestHost.start(SubscriptionActivity::class.java).get()))
        storeEnd(now - 86400)
        assertTrue(status(TestHost.start(SubscriptionActivity::class.java).get()).startsWith("Your Pro subscription expired on "))
        // The end lies 863940 seconds ahead, about 9.9993 days, and the status still shows 10 days
        // left.
        storeEnd(now + 10 * 86400 - 60)
        val active = TestHost.start(SubscriptionActivity::class.java).get()
        assertTrue(status(active), status(active).matches(Regex("Pro \\(plan 2\\) is active until .+: 10 days left")))
        assertEquals("Extend subscription", active.findViewById<Button>(R.id.btnSubscribe).text.toString())
    }

    @Test
    fun theAbsentStoreLeavesItUnpaid() {
        val screen = TestHost.start(SubscriptionActivity::class.java).get()
        assertEquals("Subscribe", screen.findViewById<Button>(R.id.btnSubscribe).text.toString())
        screen.findViewById<View>(R.id.btnSubscribe).performClick()
        // With no store available, both Subscribe and Restore end in a dialog containing "nothing
        // was paid", and till stays 0.
        TestHost.waitForDialog("nothing was paid").dismiss()
        screen.restore(screen.findViewById(R.id.btnSubscribe))
        TestHost.waitForDialog("nothing was paid")
        assertEquals(0L, context.getSharedPreferences("dailysales.subscription", 0).getLong("till", 0))
        assertEquals("You are not subscribed to Pro", status(screen))
    }

    @Test
    fun aPurchaseTheStoreConfirmsIsStoredAndSent() {
        val (username, _, password) = TestHost.newAccount()
        TestHost.logIn(username, password)
        val screen = TestHost.start(SubscriptionActivity::class.java).get()
        // Test-only: the store's answer for a paid purchase
        val purchase = Purchase(JSONObject(mapOf("productId" to SubscriptionActivity.SKU, "purchaseTime" to now * 1000,
            "purchaseState" to 0, "purchaseToken" to "token", "acknowledged" to true)).toString(), "signature")
        val paid = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        screen.onPurchasesUpdated(paid, mutableListOf(purchase))
        // The stored end is the purchase time in seconds plus 30 days (2592000 s), so exactly now
        // + 2592000 here.
        val till = now + 30 * 86400
        assertEquals(till, context.getSharedPreferences("dailysales.subscription", 0).getLong("till", 0))
        assertTrue(status(screen).endsWith(": 30 days left"))
        // The end is sent to the server asynchronously, so fresh logins are polled until
        // subscribed_till matches.
        TestHost.waitFor {
            TestHost.serverLogin(username, password).getJSONObject("user_dict").getLong("subscribed_till") == till
        }
        assertTrue(APIClient.shared.isLoggedIn)
    }
}
