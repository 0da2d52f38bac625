/*
 * Reduces an API response to true or false for a BoolDelegate; an error string, a result that is
 * not a JSONObject, or an unreadable field all give false.
 */
package com.syvovel.dailysalesrecord.data

import com.syvovel.dailysalesrecord.data.APIClient.BoolDelegate
import com.syvovel.dailysalesrecord.data.APIClient.Delegate

import org.json.JSONException
import org.json.JSONObject

class UpdateNotificationsDelegate(private val delegate: BoolDelegate) : Delegate {
    override fun apiCompleted(result: Any?, error: String?) {
        if (error != null) {
            delegate.apiCompleted(false)
            return
        }
        if (result is JSONObject) {
            try {
                // True only if "success" reads as an integer above zero: 1 gives true, 0 gives
                // false.
                val status = result.getInt("success") > 0
                delegate.apiCompleted(status)
                return
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
        delegate.apiCompleted(false)
    }
}
