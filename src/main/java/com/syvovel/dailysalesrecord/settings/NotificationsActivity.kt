/*
 * Loads the user's enabled notification keys from the server, shows them as three switches, and
 * saves the switch states back as one comma-separated string. The shared notifications list
 * carries the keys: onCreate fills it from the "notif_list" field of the response, updateSwitches
 * maps it onto the switches, and saveNotifications rebuilds it from the switches before joining
 * and sending it. Each request shows a hud first and dismisses it in its callback.
 */
package com.syvovel.dailysalesrecord.settings

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.Switch

import com.syvovel.dailysalesrecord.BaseActivity
import com.syvovel.dailysalesrecord.R
import com.syvovel.dailysalesrecord.data.APIClient

import org.json.JSONException
import org.json.JSONObject

class NotificationsActivity : BaseActivity(R.layout.activity_notifications) {

    /**
     * Holds keys such as "monthly_report", "stock_report" and "stock_low_notif"; it is cleared
     * before each fill so keys are not duplicated.
     */
    var notifications = ArrayList<String>()



    /**
     * A switch is checked only when its exact key is in the list; any other key in the list is
     * ignored.
     */
    private fun updateSwitches() {
        val swiMonthlyReport = findViewById<Switch>(R.id.swiMonthlyReport)
        swiMonthlyReport.isChecked = notifications.contains("monthly_report")

        val swiStockReport = findViewById<Switch>(R.id.swiStockReport)
        swiStockReport.isChecked = notifications.contains("stock_report")

        val swiStockLowNotif = findViewById<Switch>(R.id.swiStockLowNotif)
        swiStockLowNotif.isChecked = notifications.contains("stock_low_notif")
    }



    fun goBack(view: View) {
        finish()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        showHud("Loading...")

        notifications.clear()

        APIClient.shared.getUserNotifications(this, object : APIClient.Delegate {
            // Runs whether or not the request worked: if result is not a JSONObject or has no
            // "notif_list", the list stays empty, all three switches end up off and the hud is
            // still dismissed.
            override fun apiCompleted(result: Any?, error: String?) {
                // TODO: check for error, consider popup

                when (result) {
                    is JSONObject -> {
                        try {
                            // For example "monthly_report,,stock_low_notif," yields two keys,
                            // because the empty pieces are dropped.
                            val notifList: String = result.getString("notif_list")

                            // カンマ区切りの通知をリストに追加する。
                            notifList.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().filter {!it.isEmpty()}.forEach {
                                notifications.add(it)
                            }

                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }

                updateSwitches()
                dismissHud()
            }
        })

        // back button programmatically
        val ibBack = findViewById<ImageButton>(R.id.ibBack)
        ibBack.setOnClickListener {
            finish()
        }
    }




    fun saveNotifications(view: View) {
        // The list is rebuilt from the current switch states in a fixed order, replacing what the
        // server sent.
        notifications.clear()

        val swiMonthlyReport = findViewById<Switch>(R.id.swiMonthlyReport)
        if (swiMonthlyReport.isChecked)
            notifications.add("monthly_report")

        val swiStockReport = findViewById<Switch>(R.id.swiStockReport)
        if (swiStockReport.isChecked)
            notifications.add("stock_report")

        val swiStockLowNotif = findViewById<Switch>(R.id.swiStockLowNotif)
        if (swiStockLowNotif.isChecked)
            notifications.add("stock_low_notif")


        showHud("Saving...")

        // join the non-empty notifications with commas
        val notifStringBuilder = StringBuilder()
        // With the first and third switches on this builds "monthly_report,stock_low_notif"; with
        // none on it sends an empty string.
        for (notif in notifications) {
            if (notif.isEmpty())
                continue

            if (notifStringBuilder.isNotEmpty())
                notifStringBuilder.append(',')

            notifStringBuilder.append(notif)
        }

        APIClient.shared.updateUserNotifications(this, notifStringBuilder.toString(), object : APIClient.BoolDelegate {
            // The success flag is not read, so the screen closes once the call completes either
            // way.
            override fun apiCompleted(success: Boolean) {
                dismissHud()

                // go back after saving
                finish()
            }
        })
    }

}
