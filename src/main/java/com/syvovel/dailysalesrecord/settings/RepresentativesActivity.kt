/*
 * Shows the representatives fetched from the server and lets them be created, updated and deleted.
 * onCreate loads the list once. createRepresentative, updateRepresentative and
 * deleteRepresentative each call their APIClient endpoint and, only when that succeeds, fetch the
 * full list again and pass it to parseRepresentatives, which rebuilds the llRepresentatives
 * container from scratch. A KProgressHUD that the user cannot cancel covers the screen from the
 * first request until the last callback, so one spinner spans both the change and the refresh. A
 * failure at any step appears as a MaterialDialog message.
 */
package com.syvovel.dailysalesrecord.settings

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.kaopiz.kprogresshud.KProgressHUD
import com.syvovel.dailysalesrecord.BaseActivity
import com.syvovel.dailysalesrecord.R
import com.syvovel.dailysalesrecord.data.APIClient
import org.json.JSONException
import org.json.JSONObject

/**
 * The layout given to BaseActivity has to contain llRepresentatives and ibBack, since the methods
 * below look both up by id and use them at once.
 */
class RepresentativesActivity : BaseActivity(R.layout.activity_representatives) {

    /**
     * Rebuilds the list from a server reply. The container is emptied, one cell is added per entry
     * of the "representatives" array, and a trailing add cell is appended in every case, even when
     * result is not a JSONObject or reports no success. For example, a reply with success 1 and
     * two entries leaves three children: two filled cells and the add cell.
     */
    fun parseRepresentatives(result: Any?) {

        this.findViewById<LinearLayout>(R.id.llRepresentatives).removeAllViews()

        if (result is JSONObject) {

            // success stays 0 when the key is missing or cannot be read as an int, which skips the
            // loop and leaves only the add cell.
            var success = 0

            try {
                success = result.getInt("success")
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            if (success > 0) {

                // A JSONException part way through ends the loop but keeps the cells already
                // added, so a malformed entry hides itself and every entry after it.
                try {
                    val representatives = result.getJSONArray("representatives")

                    val count = representatives.length()

                    for (i in 0 until count) {
                        val representative = representatives.getJSONObject(i)

                        // Each entry has to carry id, username and email; a missing key throws and
                        // stops the loop as described above.
                        val rep_id = representative.getInt("id")
                        val rep_username = representative.getString("username")
                        val rep_email = representative.getString("email")

                        val representativeAddCell = RepresentativeAddCell(this)
                        representativeAddCell.prepare(rep_id, rep_username, rep_email, "", this)

                        this.findViewById<LinearLayout>(R.id.llRepresentatives).addView(representativeAddCell)

                    }

                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }


        }

        // Trailing cell for adding a new representative
        val representativeAddCell = RepresentativeAddCell(this)
        representativeAddCell.prepare(this)

        this.findViewById<LinearLayout>(R.id.llRepresentatives).addView(representativeAddCell)


    }

    /**
     * Creates a representative and then refreshes the list. The HUD is dismissed at the first
     * error, or otherwise only after the refresh returns, so each callback path runs one dismiss.
     * The API call takes password before email, unlike this method's own parameter order.
     */
    fun createRepresentative(username: String, email: String, password: String) {

        val hud = KProgressHUD.create(this)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setLabel("Creating representative...")
            .setCancellable(false)
            .setAnimationSpeed(2)
            .setDimAmount(0.5f)
        hud.show()

        APIClient.shared.registerRepresentativeWithUsername(this, username, password, email, object :
            APIClient.Delegate {

            override fun apiCompleted(result: Any?, error: String?) {

                if (error != null) {

                    hud.dismiss()

                    MaterialDialog.Builder(this@RepresentativesActivity)
                        .title("Error!")
                        .content(error)
                        .positiveText(android.R.string.ok)
                        .show()

                } else {

                    // The list is fetched again rather than edited locally, so the screen shows
                    // the server's list as it stands after the change. A failed refresh reports
                    // its error even though the creation itself succeeded.
                    APIClient.shared.getRepresentatives(this@RepresentativesActivity, object : APIClient.Delegate {
                        override fun apiCompleted(result: Any?, error: String?) {

                            hud.dismiss()

                            // The dialog is built in either branch and shown once below, so both
                            // outcomes share the same OK button.
                            val dialog: MaterialDialog.Builder

                            if (error != null) {

                                dialog = MaterialDialog.Builder(this@RepresentativesActivity)
                                    .title("Error!")
                                    .content(error)

                            } else {

                                parseRepresentatives(result)

                                dialog = MaterialDialog.Builder(this@RepresentativesActivity)
                                    .title("Success!")

                            }

                            dialog.positiveText(android.R.string.ok).show()

                        }
                    })

                }

            }
        })

    }

    /**
     * Deletes by id with the same two-step flow as createRepresentative. On success it refreshes
     * the list without any Success dialog, and a failed refresh shows an error dialog with a title
     * only.
     */
    fun deleteRepresentative(id:Int) {

        val hud = KProgressHUD.create(this)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setLabel("Deleting representative...")
            .setCancellable(false)
            .setAnimationSpeed(2)
            .setDimAmount(0.5f)
        hud.show()

        APIClient.shared.deleteRepresentativeWithId(this, id, object :
            APIClient.Delegate {

            override fun apiCompleted(result: Any?, error: String?) {

                if (error != null) {

                    hud.dismiss()

                    MaterialDialog.Builder(this@RepresentativesActivity)
                        .title("Error!")
                        .content(error)
                        .positiveText(android.R.string.ok)
                        .show()

                } else {

                    APIClient.shared.getRepresentatives(this@RepresentativesActivity, object : APIClient.Delegate {
                        override fun apiCompleted(result: Any?, error: String?) {

                            hud.dismiss()

                            if (error != null) {

                                MaterialDialog.Builder(this@RepresentativesActivity)
                                    .title("Error!")
                                    .positiveText(android.R.string.ok)
                                    .show()

                            } else {

                                parseRepresentatives(result)

                            }

                        }
                    })

                }

            }
        })

    }

    /**
     * The View parameter gives this the signature Android requires for an onClick handler declared
     * in an XML layout; it only closes the screen.
     */
    fun goBack(view: View) {
        finish()
    }

    /**
     * Same flow as createRepresentative, with the id selecting the record; username, password and
     * email reach the API in that order.
     */
    fun updateRepresentative(id:Int, username: String, email: String, password: String) {

        val hud = KProgressHUD.create(this)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setLabel("Updating representative...")
            .setCancellable(false)
            .setAnimationSpeed(2)
            .setDimAmount(0.5f)
        hud.show()

        APIClient.shared.updateRepresentativeWithId(this, id, username, password, email, object :
            APIClient.Delegate {

            override fun apiCompleted(result: Any?, error: String?) {

                if (error != null) {

                    hud.dismiss()

                    MaterialDialog.Builder(this@RepresentativesActivity)
                        .title("Error!")
                        .content(error)
                        .positiveText(android.R.string.ok)
                        .show()

                } else {

                    APIClient.shared.getRepresentatives(this@RepresentativesActivity, object : APIClient.Delegate {
                        override fun apiCompleted(result: Any?, error: String?) {

                            hud.dismiss()

                            val dialog: MaterialDialog.Builder

                            if (error != null) {

                                dialog = MaterialDialog.Builder(this@RepresentativesActivity)
                                    .title("Error!")
                                    .content(error)

                            } else {

                                parseRepresentatives(result)

                                dialog = MaterialDialog.Builder(this@RepresentativesActivity)
                                    .title("Success!")

                            }

                            dialog.positiveText(android.R.string.ok).show()

                        }
                    })

                }

            }
        })

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val hud = KProgressHUD.create(this)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setLabel("Getting representative...")
            .setCancellable(false)
            .setAnimationSpeed(2)
            .setDimAmount(0.5f)

        hud.show()

        // The initial load shows nothing but the rebuilt list on success, because the early return
        // skips the dialog at the end. That dialog is therefore reached only on error, and it
        // shows a title without the error text.
        APIClient.shared.getRepresentatives(this, object : APIClient.Delegate {

            override fun apiCompleted(result: Any?, error: String?) {

                hud.dismiss()

                val dialog: MaterialDialog.Builder
                if (error != null) {
                    dialog = MaterialDialog.Builder(this@RepresentativesActivity)
                        .title("Error!")
                } else {
                    parseRepresentatives(result)
                    return
                }

                dialog.positiveText(android.R.string.ok)
                    .show()

            }
        })

        val ibBack = findViewById<ImageButton>(R.id.ibBack)

        // The back button closes the activity, the same as goBack.
        ibBack.setOnClickListener { finish() }
    }
}
