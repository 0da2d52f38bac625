/*
 * Sends a Volley string request whose form parameters come from a JSON object's top-level entries,
 * each value converted with toString().
 */
package com.syvovel.dailysalesrecord.data

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import org.json.JSONException
import org.json.JSONObject

import kotlin.jvm.internal.Ref

class CallServiceRequest(method: Ref.IntRef, url: String, params: JSONObject,listener: Response.Listener<String>, errorListener: Response.ErrorListener) : StringRequest(method.element, url, listener, errorListener) {
    private val params : JSONObject = params

    /**
     * A key whose lookup throws JSONException is logged and skipped, so the other entries are
     * still sent; a nested object is sent as its JSON text.
     */
    override fun getParams(): Map<String, String> {
        val params = HashMap<String, String>()

        for (key in this.params.keys()) {
            try {
                val value = this.params.get(key)
                params.put(key, value.toString())
            }
            catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        return params
    }

}
