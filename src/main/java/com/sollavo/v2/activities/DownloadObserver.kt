package com.sollavo.v2.activities

import androidx.lifecycle.Observer
import com.sollavo.core.utils.Logger

/**
 * Logs the download progress (percent) of the shown show; the state changes themselves are
 * handled by the activity's download state observer.
 */
object DownloadObserver : Observer<Int> {
    override fun onChanged(progress: Int?) {
        Logger.logD("${ExpandedPlayerActivity.TAG} : Download progress $progress%")
    }
}
