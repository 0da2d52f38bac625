/*
 * Wraps a remote JSON web service for a sales-record app. It holds the signed-in user's id,
 * session key, representative link and owner record in memory, mirrors them to shared preferences,
 * and builds request paths and bodies from them. Most service methods fill a JSONObject with the
 * session key and their fields and hand it to callService, which queues a Volley StringRequest on
 * one shared queue and reports back through Delegate with a parsed JSONObject or an error message.
 * Picture downloads go through Glide and write the bitmap to a local file, while uploads post a
 * local file's raw bytes. A session must be loaded (autoLogin, getUserId or setUserId) before any
 * call that puts mUserId or mSessionKey into a request, since those start as -1 and empty.
 */
package com.syvovel.dailysalesrecord.data

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * One shared instance lives in the companion's shared property. All session fields and the request
 * queue are per instance, so a separately constructed APIClient starts with id -1, an empty key
 * and no queue of its own.
 */
class APIClient {
    /**
     * HTTP verbs a service call can use; callService maps each one to the matching Volley
     * Request.Method constant. equalsName and toString use the built-in enum name, which for every
     * constant here equals the string passed to the constructor.
     */
    enum class eType constructor(name: String) {
        PUT("PUT"),
        POST("POST"),
        GET("GET"),
        DELETE("DELETE");

        /**
         * Exact, case-sensitive match: POST equalsName "POST" is true, but POST equalsName "post"
         * is false.
         */
        infix fun equalsName(otherName: String): Boolean {
            return name == otherName
        }

        override fun toString(): String {
            return name
        }
    }

    /**
     * Callback for service calls. From callService it gets a JSONObject and a null error on
     * success, or a null result and a message on failure. From the upload methods the result is
     * instead the raw response String.
     */
    interface Delegate {
        fun apiCompleted(result: Any?, error: String?)
    }

    /**
     * Callback for operations that only report success or failure: the picture and logo downloads
     * and updateUserNotifications.
     */
    interface BoolDelegate {
        fun apiCompleted(success: Boolean)
    }

    /// Global
    val isLoggedIn: Boolean get() {
        // True only when the id is non-negative and the session key is non-empty. After logOut,
        // with id -1 and key "", it is false. A stored id with an empty key is also false.
        return mUserId >= 0 && mSessionKey!!.isNotEmpty()
    }

    /**
     * Restores the session from the same preferences file that setUserId writes. Missing keys fall
     * back to -1 and "", so on a device with nothing stored isLoggedIn stays false afterwards.
     * Unlike getUserId, the owner text is parsed here with no JSONException handler, so unparsable
     * stored text reaches the caller as an exception.
     */
    fun autoLogin(context: Context) {
        val sp = context.getSharedPreferences("dailysales.apiclient", Context.MODE_PRIVATE)
        mUserId = sp.getInt("userID", -1)
        mSessionKey = sp.getString("sessionKey", "")
        mRepresentativeOf = sp.getInt("representativeOf", -1)
        // The "{ }" default gives an empty JSONObject when no owner was stored, for example after
        // setUserId was called with a null owner and removed the key.
        mOwner = JSONObject(sp.getString("owner", "{ }")!!)
    }

    /**
     * Sets the in-memory session first and then persists it in one editor. The theme color and
     * company name come from the owner record when representativeOf is 0 or more, and from the
     * user's own record otherwise. The representatives list is stored only for a
     * non-representative.
     */
    fun setUserId(context: Context, userId: Int, sessionKey: String, representativeOf: Int, userDict: JSONObject?, owner: JSONObject?, representatives: JSONArray?) {
        mUserId = userId
        mSessionKey = sessionKey
        mRepresentativeOf = representativeOf
        mOwner = owner
        val sp = context.getSharedPreferences("dailysales.apiclient", Context.MODE_PRIVATE)
        val spEdit = sp.edit()
        spEdit.putInt("userID", userId)
        spEdit.putString("sessionKey", sessionKey)
        spEdit.putInt("representativeOf", representativeOf)
        // Removing the key, rather than storing "null", makes autoLogin and getUserId fall back to
        // their "{ }" default.
        if (owner == null) {
            spEdit.remove("owner")
        } else {
            spEdit.putString("owner", owner.toString())
        }
        // Each theme key is written in its own try, so a record with color but no company_name
        // still stores the color and only logs the missing key. If representativeOf is 0 or more
        // but owner is null, or it is negative and userDict is null, neither branch runs and the
        // previously stored theme values stay as they were.
        if (owner != null && representativeOf >= 0) {
            try { spEdit.putString("theme.color", owner.getString("color")) }
            catch (e: JSONException) { e.printStackTrace() }
            try { spEdit.putString("theme.company", owner.getString("company_name")) }
            catch (e: JSONException) { e.printStackTrace() }
        } else if (userDict != null && representativeOf < 0) {
            try { spEdit.putString("theme.color", userDict.getString("color")) }
            catch (e: JSONException) { e.printStackTrace() }
            try { spEdit.putString("theme.company", userDict.getString("company_name")) }
            catch (e: JSONException) { e.printStackTrace() }
        }
        // Any case other than a non-representative with a list stores the empty array text. For
        // example, representativeOf 5 with a non-null array still stores "[ ]", and
        // representativeOf -1 with a null array also stores "[ ]".
        spEdit.putString("representatives", if (representatives != null && representativeOf < 0) representatives.toString() else "[ ]")
        // apply commits in the background. The fields above are already set in memory, so requests
        // made right after this call use the new id and key even before the write lands.
        spEdit.apply()
    }

    /**
     * Reloads every session field from preferences, overwriting whatever is in memory, and returns
     * the id. That is -1 when nothing is stored, so callers can test the result the same way
     * isLoggedIn tests the id.
     */
    internal fun getUserId(context: Context): Int {
        val sp = context.getSharedPreferences("dailysales.apiclient", Context.MODE_PRIVATE)
        mUserId = sp.getInt("userID", -1)
        mSessionKey = sp.getString("sessionKey", "")
        mRepresentativeOf = sp.getInt("representativeOf", -1)
        val ownerStr = sp.getString("owner", "{ }")
        // Unparsable owner text is replaced with an empty object instead of propagating the
        // exception as autoLogin does. ownerStr cannot be null here because a non-null default was
        // passed to getString.
        try {
            mOwner = JSONObject(ownerStr!!)
        } catch (e: JSONException) {
            e.printStackTrace()
            mOwner = JSONObject()
        }
        return mUserId
    }

    /**
     * Resets the in-memory fields and removes every key that setUserId writes, including the theme
     * and representatives entries. It also drops the till entry from the separate subscription
     * preferences file, so no subscription state is left behind for the next user.
     */
    fun logOut(context: Context) {
        // Delete all information regarding user
        mUserId = -1
        mSessionKey = ""
        mRepresentativeOf = -1
        // Here owner becomes null, while autoLogin and getUserId always leave an object, empty if
        // nothing was stored.
        mOwner = null
        val sp = context.getSharedPreferences("dailysales.apiclient", Context.MODE_PRIVATE)
        val spEdit = sp.edit()
        spEdit.remove("userID")
        spEdit.remove("sessionKey")
        spEdit.remove("representativeOf")
        spEdit.remove("owner")
        spEdit.remove("theme.color")
        spEdit.remove("theme.company")
        spEdit.remove("representatives")
        spEdit.apply()
        // This file is separate from the session preferences, so it needs its own editor and
        // apply.
        val spEdit2 = context.getSharedPreferences("dailysales.subscription", Context.MODE_PRIVATE).edit()
        spEdit2.remove("till")
        spEdit2.apply()
    }

    /**
     * Plain concatenation with no slash handling. The base plus "/Users/login" gives the base
     * followed directly by that path. Every method path built in this class begins with "/".
     */
    internal fun prepareRequestURL(method: String): String {
        return mBaseURL + method
    }


    /**
     * Also plain concatenation onto the file host. The download methods pass paths such as
     * "/img_user/12.jpg".
     */
    internal fun prepareFileURL(path: String): String {
        return mFileURL + path
    }

    /**
     * -1 means no user is loaded. mUserId goes into most request paths, and mSessionKey goes into
     * most request bodies.
     */
    private var mUserId = -1
    /**
     * Nullable because SharedPreferences.getString is declared to return a nullable String, even
     * though a non-null default is always supplied here.
     */
    private var mSessionKey: String? = ""
    /**
     * Id of the account this user represents, or -1 when the user is not a representative. It is
     * read by isRepresentative and getLogoOnlineUrl.
     */
    private var mRepresentativeOf = -1
    private var mOwner: JSONObject? = null

    /**
     * Returns null when no user is loaded, and downloadCompanyLogo treats that as failure. For a
     * representative the file is named after mRepresentativeOf; otherwise it is named after the
     * user's own id. For example, user 12 representing 7 gives a path ending in "/logo/7.png",
     * while user 12 with no representative link gives "/logo/12.png".
     */
    internal fun getLogoOnlineUrl(): String? {
        var filePath: String? = null
        if (mUserId >= 0) {
            filePath = if (mRepresentativeOf >= 0) {
                String.format(Locale.US, "%s/logo/%d.png", mFileURL, mRepresentativeOf)
            } else {
                String.format(Locale.US, "%s/logo/%d.png", mFileURL, mUserId)
            }
            // Collapse doubled slashes, keeping the one after the scheme
            filePath = filePath.replace("//", "/").replaceFirst(":/", "://")
        }
        return filePath
    }

    /**
     * Same test that setUserId uses when it picks the owner record for the theme.
     */
    internal val isRepresentative: Boolean
        get() = mRepresentativeOf >= 0


    /**
     * A no-op Delegate for callers that do not need the outcome. It is a var, so assigning a new
     * handler changes it for every later caller that reads this property.
     */
    internal var emptyHandler: Delegate = object : Delegate {
        override fun apiCompleted(result: Any?, error: String?) {
            // Nothing
        }
    }

    /// Utility
    // One request queue, started on first use, carries every call and upload of this client
    private var mQueue: RequestQueue? = null

    /**
     * Creates the queue from the first context passed, then reuses it for all later calls.
     * Contexts passed afterwards are not used for the queue.
     */
    private fun requestQueue(context: Context): RequestQueue = mQueue ?: Volley.newRequestQueue(context).also { mQueue = it }

    /**
     * Core of every JSON call. It resolves the full URL, maps the verb, and always sends the
     * parameters as a JSON body, even for GET. Volley delivers both listeners on the main thread,
     * so delegates may update views directly.
     */
    private fun callService(context: Context, httpMethod: eType, method: String, parameters: JSONObject, delegate: Delegate) {
        val url = prepareRequestURL(method)
        var m = 0
        // Every eType constant has its own branch, so the GET fallback only matters if a constant
        // is added without one.
        when (httpMethod) {
            eType.GET -> m = Request.Method.GET
            eType.POST -> m = Request.Method.POST
            eType.PUT -> m = Request.Method.PUT
            eType.DELETE -> m = Request.Method.DELETE
            else -> m = Request.Method.GET
        }
        val queue = requestQueue(context)

        val callServiceRequest = object : StringRequest(m, url,
                Response.Listener { response ->
                    // Try JSON first
                    try {
                        // First attempt: parse the whole response as one JSON object.
                        val obj = JSONObject(response)
                        delegate.apiCompleted(obj, null)
                    } catch (e: JSONException) {
                        // Look for JSON
                        val firstOpen = response.indexOf('{')
                        // Fallback for output printed before the JSON. For example, "Notice: x
                        // {"ok":1}" is cut to "{"ok":1}" and still reaches the delegate as an
                        // object. indexOf returns -1 when there is no '{', for example in an empty
                        // response, and then only the "Non-json response" error is reported.
                        if (firstOpen >= 0) {
                            val jsonPart = response.substring(firstOpen)
                            try {
                                val obj = JSONObject(jsonPart)
                                delegate.apiCompleted(obj, null)
                                // Returning here stops the "Non-json response" report below from
                                // also firing after a successful fallback parse.
                                return@Listener
                            } catch (e2: JSONException) {
                                // Fall through
                            }

                        }
                        // Non-JSON response
                        delegate.apiCompleted(null, "Non-json response")
                    }
                },
                Response.ErrorListener { error ->
                    val msg = if (error.localizedMessage != null) error.localizedMessage else error.toString()
                    // The localized message is used when present. When it is null, the error's
                    // toString is sent instead, so the delegate always gets a non-null message on
                    // failure.
                    delegate.apiCompleted(null, msg)
                }) {
            override fun getBody(): ByteArray {
                // Kotlin's toByteArray defaults to UTF-8, which matches the charset declared in
                // getBodyContentType.
                return parameters.toString().toByteArray()
            }

            override fun getBodyContentType(): String {
                return "application/json; charset=utf-8"
            }
        }
        // Each attempt may wait up to MY_SOCKET_TIMEOUT_MS, which is 600000 ms or ten minutes.
        // Volley's default retry count and backoff multiplier apply on top of that.
        callServiceRequest.retryPolicy = DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(callServiceRequest)
    }


    /**
     * Sends credentials plus the device field read from GlobalSettings. There is no session key
     * and no user id in the path, so it works before any session exists. The delegate receives the
     * server's JSON, and nothing here stores the session; that is up to the caller, for example
     * through setUserId.
     */
    fun loginUserWithUsername(context: Context, username: String, password: String, delegate: Delegate) {
        val method = "/Users/login"
        val parameters = JSONObject()
        try {
            parameters.put("username", username)
            parameters.put("password", password)
            parameters.put("device", GlobalSettings().device)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        callService(context, eType.POST, method, parameters, delegate)
    }

    /**
     * Parameters: email, password, phonenumber
     */
    fun registerUserWithUsername(context: Context, username: String, password: String, email: String, phonenumber: String, delegate: Delegate) {
        // Unlike login, device is the fixed string "2" here.
        val method = "/Users/registerandroid"
        val parameters = JSONObject()
        try {
            parameters.put("username", username)
            parameters.put("password", password)
            parameters.put("email", email)
            parameters.put("phonenumber", phonenumber)
            parameters.put("device", "2")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        callService(context, eType.POST, method, parameters, delegate)
    }

    fun registerUserWithoutUsername(context: Context, email: String, password: String, delegate: Delegate) {
        // Same as registerUserWithUsername, but without username or phonenumber in the body.
        val method = "/Users/registerandroid_withoutusername"
        val parameters = JSONObject()
        try {
            parameters.put("email", email)
            parameters.put("password", password)
            parameters.put("device", "2")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        callService(context, eType.POST, method, parameters, delegate)
    }

    fun registerSocialMedia(context: Context, email: String, delegate: Delegate) {
        // Sends only the email and device, with no password.
        val method = "/Users/registersocialmedia"
        val parameters = JSONObject()
        try {
            parameters.put("email", email)
            parameters.put("device", "2")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        callService(context, eType.POST, method, parameters, delegate)
    }

    fun registerUserWithSocialMedia(context: Context, email: String, delegate: Delegate) {
        // Posts to the same path as registerSocialMedia but leaves out the device field.
        val method = "/Users/registersocialmedia"
        val parameters = JSONObject()
        try {
            parameters.put("email", email)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        callService(context, eType.POST, method, parameters, delegate)
    }

    /**
     * This is the pattern shared by the authenticated calls below: the user id goes in the path
     * and the session key in the body. With no session loaded, the path ends in "/-1" and the key
     * is empty.
     */
    fun getUserInfo(context: Context, delegate: Delegate) {
        // Formatting %d with Locale.US keeps ASCII digits whatever the device locale, so id 42
        // always gives "/Users/get/42".
        val method = String.format(Locale.US, "/Users/get/%d", mUserId)
        val parameters = JSONObject()
        try {
            parameters.put("session_key", mSessionKey)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        callService(context, eType.POST, method, parameters, delegate)
    }

    fun setUserInfoWithPassword(context: Context, password: String, email: String, phonenumber: String, delegate: Delegate) {
        // Sends the password along with the contact fields in a single update to the user record.
        val method = String.format(Locale.US, "/Users/set/%d", mUserId)
        val parameters = JSONObject()
        try {
            parameters.put("session_key", mSessionKey)
            parameters.put("password", password)
            parameters.put("email", email)
            parameters.put("phonenumber", phonenumber)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        callService(context, eType.POST, method, parameters, delegate)
    }

    fun setUserSubscription(context: Context, subscribedTill: Int, from: Int, delegate: Delegate) {
        // Both values are sent as JSON numbers, as the caller passes them, with no conversion.
        val method = String.format(Locale.US, "/Users/set_subscr/%d", mUserId)
        val parameters = JSONObject()
        try {
            parameters.put("session_key", mSessionKey)
            parameters.put("subscribed_till", subscribedTill)
            parameters.put("subscribed_from", from)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        callService(context, eType.POST, method, parameters, delegate)
    }

    fun setUserColor(context: Context, color: String, companyName: String, delegate: Delegate) {
        // Sets the theme values on the server only. The local theme.color and theme.company
        // preferences are written by setUserId, not here.
        val method = String.format(Locale.US, "/Users/set_color/%d", mUserId)
        val parameters = JSONObject()
        try {
            parameters.put("session_key", mSessionKey)
            parameters.put("color", color)
            parameters.put("company_name", companyName)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        callService(context, eType.POST, method, parameters, delegate)
    }

    fun resetStartWithEmail(context: Context, email: String, delegate: Delegate) {
        // Needs no session, since only the email is sent.
        val method = "/Users/reset_start"
        val parameters = JSONObject()
        try {
            parameters.put("email", email)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        callService(context, eType.POST, method, parameters, delegate)
    }

    fun resetFinishWithKey(context: Context, key: String, email: String, newPassword: String, delegate: Delegate) {
        // The key is placed into the path with %s and is not escaped, so a key containing '/' or
        // '?' changes which URL is called.
        val method = String.format(Locale.US, "/Users/reset_finish/%s", key)
        val parameters = JSONObject()
        try {
            parameters.put("email", email)
            parameters.put("new_password", newPassword)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        callService(context, eType.POST, method, parameters, delegate)
    }

    /**
     * Parameters: from, title, email, message
     */
    fun sendEmailFrom(context: Context, from: String, email: String, title: String, message: String, delegate: Delegate) {
        // The from, title, email and message values are sent exactly as given, together with the
        // session key.
        val method = String.format(Locale.US, "/Users/email/%d", mUserId)
        val parameters = JSONObject()
        try {
            parameters.put("session_key", mSessionKey)
            parameters.put("from", from)
            parameters.put("title", title)
            parameters.put("email", email)
            parameters.put("message", message)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        callService(context, eType.POST, method, parameters, delegate)
    }

    fun getCustomerIds(context: Context, delegate: Delegate) {
        // The delegate receives the server's JSON. The id list inside it is what
        // getCustomerInfoWithIds can then request in full.
        val method = String.format(Locale.US, "/Customers/get_list/%d", mUserId)
        val parameters = JSONObject()
        try {
            parameters.put("session_key", mSessionKey)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        callService(context, eType.POST, method, parameters, delegate)
    }

    fun addCustomerWithLocalId(context: Context, localId: Int, customerName: String, contactNo: String, gender: String, email: String, amountPaid: Double, advancePaid: Double, updateTime: Int, mailingAddress: String, delegate: Delegate) {
        // The add call puts only the user id in the path and the local id in the body.
        // updateCustomerWithOnlineId sends the same fields but also adds onlineId to the path.
        val method = String.format(Locale.US, "/Customers/add/%d", mUserId)
        val parameters = JSONObject()
        try {
            parameters.put("session_key", mSessionKey)
            parameters.put("id_local", localId)
            parameters.put("customer_name", customerName)
            parameters.put("contact_no", contactNo)
            parameters.put("gender", gender)
            parameters.put("email", email)
            parameters.put("amount_paid", amountPaid)
            parameters.put("advance_paid", advancePaid)
            parameters.put("update_time", updateTime)
            parameters.put("mailing_address", mailingAddress)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        callService(context, eType.POST, method, parameters, delegate)
    }

    fun updateCustomerWithOnlineId(context: Context, onlineId: Int, localId: Int, customerName: String, contactNo: String, gender: String, email: String, amountPaid: Double, advancePaid: Double, updateTime: Int, mailingAddress: String, delegate: Delegate) {
        // Path is user id then onlineId, for example "/Customers/update2/12/340" for user 12 and
        // online id 340.
        val method = String.format(Locale.US, "/Customers/update2/%d/%d", mUserId, onlineId)
        val parameters = JSONObject()
        try {
            parameters.put("session_key", mSessionKey)
            parameters.put("id_local", localId)
            parameters.put("customer_name", customerName)
            parameters.put("contact_no", contactNo)
            parameters.put("gender", gender)
            parameters.put("email", email)
            parameters.put("amount_paid", amountPaid)
            parameters.put("advance_paid", advancePaid)
            parameters.put("update_time", updateTime)
            parameters.put("mailing_address", mailingAddress)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        callService(context, eType.POST, method, parameters, delegate)
    }

    fun getUserNotifications(context: Context, delegate: Delegate) {
        // Read side of updateUserNotifications; the reply reaches the delegate unchanged.
        val method = String.format(Locale.US, "/Users/get_notifications/%d", mUserId)
        val parameters = JSONObject()
        try {
            parameters.put("session_key", mSessionKey)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        callService(context, eType.POST, method, parameters, delegate)
    }

    fun getCustomerInfoWithIds(context: Context, ids: List<Int>, delegate: Delegate) {
        // Sends every id as one comma-joined string, not as a JSON array.
        val method = String.format(Locale.US, "/Customers/get/%d", mUserId)
        val parameters = JSONObject()
        val idList = StringBuilder()
        var firstId = true
        // The first flag puts a comma only between items. For example, [3, 8, 15] gives "3,8,15",
        // and an empty list sends ids as "".
        for (id in ids) {
            if (firstId) {
                firstId = false
            } else {
                idList.append(',')
            }
            idList.append(String.format(Locale.US, "%d", id))
        }
        try {
            parameters.put("session_key", mSessionKey)
            parameters.put("ids", idList.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        callService(context, eType.POST, method, parameters, delegate)
    }

    fun getProductIds(context: Context, delegate: Delegate) {
        val method = String.format(Locale.US, "/Products/get_list/%d", mUserId)
        val parameters = JSONObject()
        try {
            parameters.put("session_key", mSessionKey)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        callService(context, eType.POST, method, parameters, delegate)
    }

    fun addProductWithLocalId(context: Context, localId: Int, productName: String, quantityType: String, skuNum: String, quantity: Double, currency: String, actualPrice: Double, sellingPrice: Double, autoCalculateProfit: Boolean, updateTime: Int, notes: String, barcode: String, categories: String, delegate: Delegate) {
        // The parameter list mirrors updateProductWithOnlineId except for onlineId, which that
        // call adds to the path.
        val method = String.format(Locale.US, "/Products/add/%d", mUserId)
        val parameters = JSONObject()
        try {
            parameters.put("session_key", mSessionKey)
            parameters.put("id_local", localId)
            parameters.put("product_name", productName)
            parameters.put("quantity_type", quantityType)
            parameters.put("sku_num", skuNum)
            parameters.put("quantity", quantity)
            parameters.put("currency", currency)
            parameters.put("actual_price", actualPrice)
            parameters.put("selling_price", sellingPrice)
            // Sent as 1 or 0 instead of a JSON boolean, so true becomes the number 1.
            parameters.put("auto_calculate_profit", if (autoCalculateProfit) 1 else 0)
            parameters.put("update_time", updateTime)
            parameters.put("notes", notes)
            parameters.put("barcode", barcode)
            parameters.put("categories", categories)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        callService(context, eType.POST, method, parameters, delegate)
    }

    fun updateProductWithOnlineId(context: Context, onlineId: Int, localId: Int, productName: String, quantityType: String, skuNum: String, quantity: Double, currency: String, actualPrice: Double, sellingPrice: Double, autoCalculateProfit: Boolean, updateTime: Int, notes: String, barcode: String, categories: String, delegate: Delegate) {
        // Sends the same fields as addProductWithLocalId, including the boolean as 1 or 0.
        val method = String.format(Locale.US, "/Products/update2/%d/%d", mUserId, onlineId)
        val parameters = JSONObject()
        try {
            parameters.put("session_key", mSessionKey)
            parameters.put("id_local", localId)
            parameters.put("product_name", productName)
            parameters.put("quantity_type", quantityType)
            parameters.put("sku_num", skuNum)
            parameters.put("quantity", quantity)
            parameters.put("currency", currency)
            parameters.put("actual_price", actualPrice)
            parameters.put("selling_price", sellingPrice)
            parameters.put("auto_calculate_profit", if (autoCalculateProfit) 1 else 0)
            parameters.put("update_time", updateTime)
            parameters.put("notes", notes)
            parameters.put("barcode", barcode)
            parameters.put("categories", categories)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        callService(context, eType.POST, method, parameters, delegate)
    }

    fun getProductInfoWithIds(context: Context, ids: List<Int>, delegate: Delegate) {
        // Same comma joining as getCustomerInfoWithIds; for example, [5] sends "5" with no
        // separator.
        val method = String.format(Locale.US, "/Products/get/%d", mUserId)
        val parameters = JSONObject()
        val idList = StringBuilder()
        var firstId = true
        for (id in ids) {
            if (firstId) {
                firstId = false
            } else {
                idList.append(',')
            }
            idList.append(String.format(Locale.US, "%d", id))
        }
        try {
            parameters.put("session_key", mSessionKey)
            parameters.put("ids", idList.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        callService(context, eType.POST, method, parameters, delegate)
    }

    fun getSaleIds(context: Context, delegate: Delegate) {
        // Same session-only body as getCustomerIds and getProductIds, only the path differs.
        val method = String.format(Locale.US, "/Sales/get_list/%d", mUserId)
        val parameters = JSONObject()
        try {
            parameters.put("session_key", mSessionKey)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        callService(context, eType.POST, method, parameters, delegate)
    }

    fun addSaleWithLocalId(context: Context, localId: Int, product: Int, orderNO: String, customer: Int, quantity: Double, sellingPrice: Double, actualPrice: Double, customerPaid: Double, dueAmount: Double, profit: Double, dateTime: Int, updateTime: Int, note: String, shippingAmount: Double, taxAmount: Double, isTaxFlat: Int, discountAmount: Double, isDiscountFlat: Int, delegate: Delegate) {
        // product and customer are integer ids, and isTaxFlat and isDiscountFlat are ints passed
        // through unchanged. This body also carries tax, discount and shipping fields that
        // updateSaleWithOnlineId does not send.
        val method = String.format(Locale.US, "/Sales/add/%d", mUserId)
        val parameters = JSONObject()
        try {
            parameters.put("session_key", mSessionKey)
            parameters.put("id_local", localId)
            parameters.put("order_no", orderNO)
            parameters.put("product", product)
            parameters.put("customer", customer)
            parameters.put("quantity", quantity)
            parameters.put("selling_price", sellingPrice)
            parameters.put("actual_price", actualPrice)
            parameters.put("customer_paid", customerPaid)
            parameters.put("due_amount", dueAmount)
            parameters.put("profit", profit)
            parameters.put("date_time", dateTime)
            parameters.put("update_time", updateTime)
            parameters.put("note", note)
            parameters.put("tax_amount", taxAmount)
            parameters.put("is_tax_flat", isTaxFlat)
            parameters.put("discount_amount", discountAmount)
            parameters.put("is_discount_flat", isDiscountFlat)
            parameters.put("shipping_amount", shippingAmount)


        } catch (e: JSONException) {
            e.printStackTrace()
        }

        callService(context, eType.POST, method, parameters, delegate)
    }

    fun updateSaleWithOnlineId(context: Context, onlineId: Int, localId: Int, product: Int, orderNO: String, customer: Int, quantity: Double, sellingPrice: Double, actualPrice: Double, customerPaid: Double, dueAmount: Double, profit: Double, dateTime: Int, updateTime: Int, note: String, delegate: Delegate) {
        // Sends the core sale fields only. The tax, discount and shipping values are not part of
        // this body.
        val method = String.format(Locale.US, "/Sales/update2/%d/%d", mUserId, onlineId)
        val parameters = JSONObject()
        try {
            parameters.put("session_key", mSessionKey)
            parameters.put("id_local", localId)
            parameters.put("order_no", orderNO)
            parameters.put("product", product)
            parameters.put("customer", customer)
            parameters.put("quantity", quantity)
            parameters.put("selling_price", sellingPrice)
            parameters.put("actual_price", actualPrice)
            parameters.put("customer_paid", customerPaid)
            parameters.put("due_amount", dueAmount)
            parameters.put("profit", profit)
            parameters.put("date_time", dateTime)
            parameters.put("update_time", updateTime)
            parameters.put("note", note)

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        callService(context, eType.POST, method, parameters, delegate)
    }

    fun getSaleInfoWithIds(context: Context, ids: List<Int>, delegate: Delegate) {
        // Same comma joining as the customer and product versions.
        val method = String.format(Locale.US, "/Sales/get/%d", mUserId)
        val parameters = JSONObject()
        val idList = StringBuilder()
        var firstId = true
        for (id in ids) {
            if (firstId) {
                firstId = false
            } else {
                idList.append(',')
            }
            idList.append(String.format(Locale.US, "%d", id))
        }
        try {
            parameters.put("session_key", mSessionKey)
            parameters.put("ids", idList.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        callService(context, eType.POST, method, parameters, delegate)
    }

    fun getRepresentatives(context: Context, delegate: Delegate) {
        // The reply goes to the delegate unchanged. setUserId is what stores a representatives
        // array locally, and only for a non-representative.
        val method = String.format(Locale.US, "/Users/get_representatives/%d", mUserId)
        val parameters = JSONObject()
        try {
            parameters.put("session_key", mSessionKey)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        callService(context, eType.POST, method, parameters, delegate)
    }

    fun registerRepresentativeWithUsername(context: Context, username: String, password: String, email: String, delegate: Delegate) {
        // The new representative is created under the current user, whose id goes in the path.
        val method = String.format(Locale.US, "/Users/add_representative/%d", mUserId)
        val parameters = JSONObject()
        try {
            parameters.put("session_key", mSessionKey)
            parameters.put("username", username)
            parameters.put("password", password)
            parameters.put("email", email)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        callService(context, eType.POST, method, parameters, delegate)
    }

    fun updateRepresentativeWithId(context: Context, id: Int, username: String, password: String, email: String, delegate: Delegate) {
        // Path carries the owner's id then the representative's id, for example
        // "/Users/update_representative/12/31".
        val method = String.format(Locale.US, "/Users/update_representative/%d/%d", mUserId, id)
        val parameters = JSONObject()
        try {
            parameters.put("session_key", mSessionKey)
            parameters.put("username", username)
            parameters.put("password", password)
            parameters.put("email", email)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        callService(context, eType.POST, method, parameters, delegate)
    }

    fun deleteRepresentativeWithId(context: Context, id: Int, delegate: Delegate) {
        // Only the session key is in the body; both ids are in the path.
        val method = String.format(Locale.US, "/Users/delete_representative/%d/%d", mUserId, id)
        val parameters = JSONObject()
        try {
            parameters.put("session_key", mSessionKey)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        callService(context, eType.POST, method, parameters, delegate)
    }

    /**
     * Builds three separate comma lists and sends them in one call. For example, customers [1, 2],
     * products [] and sales [9] send "1,2", "" and "9". A kind with nothing to delete is sent as
     * an empty string, not left out.
     */
    fun delete(context: Context, products: List<Int>, customers: List<Int>, sales: List<Int>, delegate: Delegate) {
        val method = String.format(Locale.US, "/Delete/items/%d", mUserId)
        val parameters = JSONObject()
        val custIdStream = StringBuilder()
        var first = true
        for (id in customers) {
            if (first) {
                first = false
            } else {
                custIdStream.append(',')
            }
            // StringBuilder.append(Int) writes plain decimal digits, the same text as the %d
            // formatting used in the other joins.
            custIdStream.append(id)
        }
        val prodIdStream = StringBuilder()
        // The flag is reset before each list, so the first id of every list gets no leading comma.
        first = true
        for (id in products) {
            if (first) {
                first = false
            } else {
                prodIdStream.append(',')
            }
            prodIdStream.append(id)
        }
        val salesIdStream = StringBuilder()
        first = true
        for (id in sales) {
            if (first) {
                first = false
            } else {
                salesIdStream.append(',')
            }
            salesIdStream.append(id)
        }
        try {
            parameters.put("session_key", mSessionKey)
            parameters.put("customers", custIdStream.toString())
            parameters.put("products", prodIdStream.toString())
            parameters.put("sales", salesIdStream.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        callService(context, eType.POST, method, parameters, delegate)
    }

    fun updateUserNotifications(context: Context, notif_list: String, delegate: BoolDelegate) {
        // notif_list is placed into the path unescaped and is not sent in the body.
        val method = String.format(Locale.US, "/Users/updateUserNotifications/%d/%s", mUserId, notif_list)
        val parameters = JSONObject()
        try {
            parameters.put("session_key", mSessionKey)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        callService(context, eType.POST, method, parameters, object : Delegate {
            override fun apiCompleted(result: Any?, error: String?) {
                // Adapts the JSON reply to a boolean. It is true only when the reply is an object
                // whose user_updated is true, and org.json's optBoolean also accepts the string
                // "true". Transport errors, non-JSON replies and a missing key all give false.
                delegate.apiCompleted((result as? JSONObject)?.optBoolean("user_updated") ?: false)
            }
        })
    }

    /**
     * Fetches the user's image with Glide and saves it as a JPEG at quality 90 to
     * getProfilePicturePath, which uploadUserPicture later reads. Glide.with binds the load to the
     * context's lifecycle, so if an Activity context is destroyed first, the request can be
     * cleared and the delegate may never be called.
     */
    @SuppressLint("StaticFieldLeak")
    fun downloadUserPicture(context: Context, timestamp: Int, delegate: BoolDelegate) {
        val method = String.format(Locale.US, "/img_user/%d.jpg", mUserId)
        val userFile = prepareFileURL(method)
        val glide = Glide.with(context)
        glide.asBitmap().load(userFile).into(object : SimpleTarget<Bitmap>() {
            // Glide calls this on the main thread, so compressing and writing the file run on that
            // thread.
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                // Write it out locally
                val file = File(getProfilePicturePath(context))
                // Make directories
                file.parentFile.mkdirs()
                try {
                    // use closes the stream even if compress throws. Only FileNotFoundException is
                    // caught here and turned into false.
                    FileOutputStream(file).use { resource.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                    delegate.apiCompleted(true)
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                    delegate.apiCompleted(false)
                }

            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                // Any load failure, network or missing file, reaches the delegate only as false,
                // with no message.
                delegate.apiCompleted(false)
            }
        })
    }

    /**
     * Same flow as downloadUserPicture, except the URL uses customer.idOnline and the file is
     * written to customer.getPhotoPath(context).
     */
    @SuppressLint("StaticFieldLeak")
    fun downloadCustomerPicture(context: Context, customer: Customer, timestamp: Int, delegate: BoolDelegate) {
        val method = String.format(Locale.US, "/img_customer/%d.jpg", customer.idOnline)
        val userFile = prepareFileURL(method)
        val glide = Glide.with(context)

        glide.asBitmap().load(userFile).into(object : SimpleTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                // Write it out locally
                val file = File(customer.getPhotoPath(context))
                // Make directories
                file.parentFile.mkdirs()
                try {
                    FileOutputStream(file).use { resource.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                    delegate.apiCompleted(true)
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                    delegate.apiCompleted(false)
                }

            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                delegate.apiCompleted(false)
            }

        })
    }

    /**
     * Same flow as the customer download, keyed by product.idOnline and written to
     * product.getPhotoPath(context). uploadProductPicture reads that same path.
     */
    @SuppressLint("StaticFieldLeak")
    fun downloadProductPicture(context: Context, product: Product, timestamp: Int, delegate: BoolDelegate) {
        val method = String.format(Locale.US, "/img_product/%d.jpg", product.idOnline)
        val userFile = prepareFileURL(method)
        val glide = Glide.with(context)
        glide.asBitmap().load(userFile).into(object : SimpleTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                // Write it out locally
                val file = File(product.getPhotoPath(context))
                // Make directories
                file.parentFile.mkdirs()
                try {
                    FileOutputStream(file).use { resource.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                    delegate.apiCompleted(true)
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                    delegate.apiCompleted(false)
                }

            }

            override fun onLoadFailed(error: Drawable?) {
                delegate.apiCompleted(false)
            }


        })
    }

    /**
     * Reports false at once, without starting Glide, when no user is loaded. Otherwise it saves
     * the logo at getLogoPath, the same file that uploadLogo sends.
     */
    @SuppressLint("StaticFieldLeak")
    fun downloadCompanyLogo(context: Context, delegate: BoolDelegate) {
        val logoUrl = getLogoOnlineUrl()
        if (logoUrl == null) {
            delegate.apiCompleted(false)
            return
        }

        // Download company logo
        val glide = Glide.with(context)
        glide.asBitmap().load(logoUrl).into(object : SimpleTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                // Write it out locally
                val file = File(getLogoPath(context))
                // Make directories
                file.parentFile.mkdirs()
                try {
                    // PNG is lossless, so Android ignores the quality value 100 for this format.
                    FileOutputStream(file).use { resource.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    delegate.apiCompleted(true)
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                    delegate.apiCompleted(false)
                }
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                delegate.apiCompleted(false)
            }
        })
    }

    fun getPictureList(context: Context, delegate: Delegate) {
        // The picture list is returned as the server's JSON, unchanged.
        val method = String.format(Locale.US, "/Getpictures/foruser/%d", mUserId)
        val parameters = JSONObject()
        try {
            parameters.put("session_key", mSessionKey)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        callService(context, eType.POST, method, parameters, delegate)
    }

    /**
     * Unlike callService, the body is the raw bytes of the profile picture with Volley's default
     * content type, and no session key is sent. The delegate gets the response text as a String
     * with no JSON parsing. No retry policy is set, so Volley's default policy applies instead of
     * the ten-minute timeout.
     */
    fun uploadUserPicture(context: Context, timestamp: Int, delegate: Delegate) {
        val method = String.format(Locale.US, "/Upload/user/%d/%d", mUserId, timestamp)
        val url = prepareRequestURL(method)
        val queue = requestQueue(context)

        val userPictureUploadRequest = object : StringRequest(Request.Method.POST, url,
            Response.Listener { response ->
                delegate.apiCompleted(response, null)
            },
            Response.ErrorListener { error ->
                val msg = if (error.localizedMessage != null) error.localizedMessage else error.toString()
                delegate.apiCompleted(null, msg)
            }) {
            override fun getBody(): ByteArray {
                // The file is read when Volley asks for the body while sending, not when this
                // method is called. So the picture must still be on disk at that point.
                return File(getProfilePicturePath(context)).readBytes()
            }
        }
        queue.add(userPictureUploadRequest)
    }


    fun uploadProductPicture(context: Context, product: Product, timestamp: Int, delegate: Delegate) {
        // The path uses the product's online id and the timestamp; the user id is not included.
        val method = String.format(Locale.US, "/Upload/product/%d/%d", product.idOnline, timestamp)
        val url = prepareRequestURL(method)
        val queue = requestQueue(context)

        val productPictureUploadRequest = object : StringRequest(Request.Method.POST, url,
                Response.Listener { response ->
                    delegate.apiCompleted(response, null)
                },
                Response.ErrorListener { error ->
                    val msg = if (error.localizedMessage != null) error.localizedMessage else error.toString()
                    delegate.apiCompleted(null, msg)
                }) {
            override fun getBody(): ByteArray {
                return File(product.getPhotoPath(context)).readBytes()
            }
        }
        queue.add(productPictureUploadRequest)
    }

    fun uploadCustomerPicture(context: Context, customer: Customer, timestamp: Int, delegate: Delegate) {
        // Same shape as uploadProductPicture, using customer.idOnline and the customer's photo
        // path.
        val method = String.format(Locale.US, "/Upload/customer/%d/%d", customer.idOnline, timestamp)
        val url = prepareRequestURL(method)
        val queue = requestQueue(context)

        val customerPictureUploadRequest = object : StringRequest(Request.Method.POST, url,
                Response.Listener { response ->
                    delegate.apiCompleted(response, null)
                },
                Response.ErrorListener { error ->
                    val msg = if (error.localizedMessage != null) error.localizedMessage else error.toString()
                    delegate.apiCompleted(null, msg)
                }) {
            override fun getBody(): ByteArray {
                return File(customer.getPhotoPath(context)).readBytes()
            }
        }
        queue.add(customerPictureUploadRequest)
    }

    fun uploadLogo(context: Context, delegate: Delegate) {
        val method = String.format(Locale.US, "/Upload/logo/%d", mUserId)
        val url = prepareRequestURL(method)
        // Builds the same path as getLogoPath, so a logo saved by downloadCompanyLogo is exactly
        // what gets sent.
        val path = ("${getDocumentsDirectory(context)}/logo.png").replace("//", "/")
        val queue = requestQueue(context)

        val logoUploadRequest = object : StringRequest(Request.Method.POST, url,
                Response.Listener { response ->
                    delegate.apiCompleted(response, null)
                },
                Response.ErrorListener { error ->
                    val msg = if (error.localizedMessage != null) error.localizedMessage else error.toString()
                    delegate.apiCompleted(null, msg)
                }) {
            override fun getBody(): ByteArray {
                return File(path).readBytes()
            }
        }
        queue.add(logoUploadRequest)
    }

    fun uploadReport(context: Context, report: String, filename: String, delegate: Delegate) {
        // report is the local file path whose bytes form the body. filename only names the upload
        // in the URL and is inserted without escaping.
        val method = String.format(Locale.US, "/Upload/report/%d/%s", mUserId, filename)
        val url = prepareRequestURL(method)
        val queue = requestQueue(context)

        val reportUploadRequest = object : StringRequest(Request.Method.POST, url,
            Response.Listener { response ->
                delegate.apiCompleted(response, null)
            },
            Response.ErrorListener { error ->
                val msg = if (error.localizedMessage != null) error.localizedMessage else error.toString()
                delegate.apiCompleted(null, msg)
            }) {
            override fun getBody(): ByteArray {
                return File(report).readBytes()
            }
        }

        queue.add(reportUploadRequest)
    }

    fun uploadInvoice(context: Context, invoice: String, filename: String, delegate: Delegate) {
        // Same as uploadReport: invoice is the local path that is read for the body, and filename
        // goes unescaped into the URL.
        val method = String.format(Locale.US, "/Upload/invoice/%d/%s", mUserId, filename)
        val url = prepareRequestURL(method)
        val queue = requestQueue(context)

        val invoiceUploadRequest = object : StringRequest(Request.Method.POST, url,
            Response.Listener { response ->
                delegate.apiCompleted(response, null)
            },
            Response.ErrorListener { error ->
                val msg = if (error.localizedMessage != null) error.localizedMessage else error.toString()
                delegate.apiCompleted(null, msg)
            }) {
            override fun getBody(): ByteArray {
                return File(invoice).readBytes()
            }
        }

        queue.add(invoiceUploadRequest)
    }

    companion object {
        /**
         * The base URLs are mutable and are read each time a URL is built, so changing them
         * redirects every request made afterwards.
         */
        var mBaseURL = "https://api.example/index.php";
        var mFileURL = "https://s3-us-west-2.amazonaws.com/example-bucket";

        fun getDocumentsDirectory(context: Context): String {
            // The app's private internal files directory, which is used for the profile picture
            // and the logo.
            return context.filesDir.absolutePath
        }

        fun getLogoPath(context: Context): String {
            // The replace collapses a doubled slash if the directory text ever ends with '/'. For
            // example, "/data/files/" plus "/logo.png" becomes "/data/files/logo.png".
            return ("${getDocumentsDirectory(context)}/logo.png").replace("//", "/")
        }

        /**
         * Per-attempt timeout in milliseconds used by callService's retry policy; the upload
         * requests do not use it.
         */
        private val MY_SOCKET_TIMEOUT_MS = 600000

        /**
         * A var, so the shared instance can be replaced. A replacement starts with its own empty
         * session and no queue until autoLogin, getUserId or setUserId runs on it.
         */
        var shared = APIClient()
    }


    fun getProfilePicturePath(context: Context): String {
        // File(parent, child) joins with exactly one separator, so no slash cleanup is needed
        // here. downloadUserPicture writes this path and uploadUserPicture reads it.
        return File(getDocumentsDirectory(context), "profile.jpg").absolutePath
    }
}
