/*
 * Function object whose every invocation returns PlaybackService.getInstance().
 */
package com.sollavo.v2.presenters

import com.sollavo.core.player.PlaybackService

internal object PlaybackServiceProvider : () -> PlaybackService {
    override fun invoke() = PlaybackService.getInstance()

}
