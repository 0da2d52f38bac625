/*
 * A list cell with username, email and password fields that sends its input to a
 * RepresentativesActivity. One prepare fills the fields for the representative at an index and
 * wires Update and Delete to the parent's update and delete methods. The other clears the fields
 * and wires Add to the parent's create method, but only after all three fields are non-empty. One
 * prepare must run before any button is clicked, since the listeners call through the lateinit
 * parentActivity.
 */
package com.syvovel.dailysalesrecord.settings

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText

import com.afollestad.materialdialogs.MaterialDialog
import com.syvovel.dailysalesrecord.CustomCell
import com.syvovel.dailysalesrecord.R

class RepresentativeAddCell(context: Context) : CustomCell(context) {
    /**
     * Set by prepare; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var parentActivity: RepresentativesActivity



    init {
        // Attaches the layout to this cell, so the findViewById calls in prepare find its fields
        // and buttons.
        View.inflate(context, R.layout.cell_representative_add, this)
    }



    /**
     * The index is passed back unchanged to the parent, which alone decides which representative
     * it names.
     */
    fun prepare(index: Int, username: String, email: String, password: String, parentActivity: RepresentativesActivity) {
        this.parentActivity = parentActivity

        // set up UI for existing representatives
        val etUsername = findViewById<EditText>(R.id.etUsername)
        etUsername.setText(username)
        val etEmail = findViewById<EditText>(R.id.etEmail)
        etEmail.setText(email)
        val etPassword = findViewById<EditText>(R.id.etPassword)
        etPassword.setText(password)

        // set up buttons for updating and deleting
        val btnAdd = findViewById<Button>(R.id.btnAdd)
        btnAdd.setText("Update")
        val btnDelete = findViewById<Button>(R.id.btnDelete)
        btnDelete.visibility = View.VISIBLE

        // The fields are read at click time, so edits made after prepare are what get sent.
        btnAdd.setOnClickListener {
            this.parentActivity.updateRepresentative(index, etUsername.text.toString(), etEmail.text.toString(), etPassword.text.toString())
        }
        btnDelete.setOnClickListener {
            this.parentActivity.deleteRepresentative(index)
        }
    }

    fun prepare(parentActivity: RepresentativesActivity) {
        this.parentActivity = parentActivity

        // set up UI for a new representative
        val etUsername = findViewById<EditText>(R.id.etUsername)
        etUsername.setText("")
        val etEmail = findViewById<EditText>(R.id.etEmail)
        etEmail.setText("")
        val etPassword = findViewById<EditText>(R.id.etPassword)
        etPassword.setText("")

        // set up buttons for adding
        val btnAdd = findViewById<Button>(R.id.btnAdd)
        btnAdd.setText("Add")
        val btnDelete = findViewById<Button>(R.id.btnDelete)
        // GONE rather than hidden, so the Delete button takes no space in an add cell.
        btnDelete.visibility = View.GONE

        btnAdd.setOnClickListener {
            val inputUsername = etUsername.text.toString()
            val inputEmail = etEmail.text.toString()
            val inputPassword = etPassword.text.toString()

            // With "bob", "" and "x" the email is empty, so the warning shows and nothing is
            // created; text of only spaces still passes this check.
            if (inputUsername.isNotEmpty() && inputEmail.isNotEmpty() && inputPassword.isNotEmpty()) {
                this.parentActivity.createRepresentative(etUsername.text.toString(), etEmail.text.toString(), etPassword.text.toString())
            }
            else {
                MaterialDialog.Builder(context)
                        .title("Warning!")
                        .content("All fields are compulsory. Please fill them in")
                        .positiveText(android.R.string.ok)
                        .show()
            }

        }
    }
}
