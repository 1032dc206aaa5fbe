package com.sollavo.v2.activities

import android.content.DialogInterface

/**
 * Button of the "subscription required" dialog: only closes it; no subscription flow starts here.
 */
object SubscribeCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) =
        dialog.dismiss()
}
