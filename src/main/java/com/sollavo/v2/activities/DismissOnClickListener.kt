/*
 * Dialog button listener that only dismisses the dialog it is attached to.
 */
package com.sollavo.v2.activities

import android.content.DialogInterface

private object DismissOnClickListener :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) =
        dialog.dismiss()
}
