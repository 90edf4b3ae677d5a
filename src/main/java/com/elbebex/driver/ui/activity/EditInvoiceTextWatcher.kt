/*
 * Keeps a button enabled only while its edit field holds non-blank text, checking again on each
 * change.
 */
package com.elbebex.driver.ui.activity

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import androidx.appcompat.widget.AppCompatButton

class EditInvoiceTextWatcher(private val button: AppCompatButton, private val text: EditText) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {

    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // The field is read and trimmed, so input of only spaces such as "  " leaves the button
        // disabled.
        val value = text.text.toString().trim()
        button.isEnabled = value.isNotEmpty()
    }

}
