package com.sollavo.v2.activities

import android.content.DialogInterface

/**
 * Negative button of the "add reminder" dialog: closes it without scheduling anything.
 */
object ReminderCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) =
        dialog.dismiss()
}
