package com.sollavo.v2.activities

import android.content.DialogInterface

/**
 * Negative button of the "remove reminder" dialog: closes it and keeps the reminder.
 */
object RemoveReminderCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) =
        dialog.dismiss()
}
