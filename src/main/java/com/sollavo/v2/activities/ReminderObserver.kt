package com.sollavo.v2.activities

import androidx.lifecycle.Observer

/**
 * A show that already has a reminder offers to remove it; otherwise to add one.
 */
class ReminderObserver(private val activity: ExpandedPlayerActivity) : Observer<Boolean> {
    override fun onChanged(hasReminder: Boolean) {
        if (hasReminder) {
            activity.removeReminderDialog()
        } else {
            activity.addReminderDialog()
        }
    }
}
