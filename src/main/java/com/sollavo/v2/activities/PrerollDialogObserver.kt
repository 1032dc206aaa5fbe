/*
 * Turns preroll LiveData into a modal web dialog that stays up for a set number of seconds and
 * then resumes playback. onChanged builds a non-cancelable AlertDialog, attaches a new WebView
 * that loads the frame URL, and shows it only while the activity is live. Link taps set the shared
 * flag shouldContinuePlayAfterPreroll, which decides whether playNow runs when the timer ends.
 */
package com.sollavo.v2.activities

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.view.KeyEvent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.Observer
import com.sollavo.core.push.GcmRegisterUtils
import com.sollavo.core.utils.Logger

class PrerollDialogObserver(private val activity: ExpandedPlayerActivity) :
    Observer<Map<String, Any>> {
    override fun onChanged(prerollData: Map<String, Any>) {
        Logger.logD("${ExpandedPlayerActivity.TAG} : Preroll dialog livedata changed.")
        // toString turns a missing frameUrl into the text "null", and the time cast throws if the
        // entry is absent or not an Int.
        val prerollUrl = prerollData["frameUrl"].toString()
        val time = prerollData["time"] as Int
        Logger.logD("${ExpandedPlayerActivity.TAG} : Create a new preroll dialog")
        activity.prerollAdBuilder = AlertDialog.Builder(activity)
        activity.prerollAdBuilder?.setCancelable(false)
        // The back key steps back through the WebView's history instead of closing the dialog;
        // returning false with no history leaves the non-cancelable dialog open.
        activity.prerollAdBuilder?.setOnKeyListener(object : DialogInterface.OnKeyListener {
            override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent): Boolean {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        if (activity.prerollAdView?.canGoBack()!!) {
                            activity.prerollAdView?.goBack()
                            return true
                        }
                    }
                }
                return false
            }
        })

        Logger.logD("${ExpandedPlayerActivity.TAG} : Create preroll WebView")
        activity.prerollAdView = WebView(activity).apply {
            // Both overloads handle taps alike: a tel: link opens the dialer and stops playback
            // from resuming after the preroll, while any other link loads in the same WebView and
            // re-enables resuming.
            webViewClient = object : WebViewClient() {
                @Suppress("OverridingDeprecatedMember")
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest
                ): Boolean {
                    // Below Lollipop this overload defers to the default, leaving link handling to
                    // the string overload below.
                    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        val url = request.url.toString()
                        if (url.startsWith("tel:")) {
                            Logger.logD("${ExpandedPlayerActivity.TAG} : preroll WebView on Phone pressed")
                            view.reload()
                            val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                            activity.startActivity(intent)
                            activity.shouldContinuePlayAfterPreroll = false
                            true
                        } else {
                            view.loadUrl(url)
                            activity.shouldContinuePlayAfterPreroll = true
                            true
                        }
                    } else {
                        super.shouldOverrideUrlLoading(view, request)
                    }
                }

                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    return if (url.startsWith("tel:")) {
                        view.reload()
                        val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                        activity.startActivity(intent)
                        activity.shouldContinuePlayAfterPreroll = false
                        true
                    } else {
                        view.loadUrl(url)
                        activity.shouldContinuePlayAfterPreroll = true
                        true
                    }
                }
            }
        }


        activity.prerollAdView?.loadUrl(prerollUrl)
        activity.prerollAdBuilder?.setView(activity.prerollAdView)
        // When the activity is not live, the dialog is never shown and no timer is set, so playNow
        // is not called from here.
        if (GcmRegisterUtils.checkForLiveActivity(activity)) {
            Logger.logD("${ExpandedPlayerActivity.TAG} : App in foreground. Show preroll dialog")
            val dialog: AlertDialog? = activity.prerollAdBuilder?.show()
            // Dismisses the dialog after the given time, then starts playback unless a tel: link
            // was tapped. A screen destroyed before that drops the timer and the dialog.
            val handler = Handler()
            activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) {
                    handler.removeCallbacksAndMessages(null)
                    dialog?.dismiss()
                }
            })
            // time is in seconds, so 15 waits 15000 ms. Afterwards the flag is reset to true so
            // the next preroll resumes by default, and the WebView reference is dropped.
            handler.postDelayed({
                dialog?.dismiss()

                if (activity.shouldContinuePlayAfterPreroll) {
                    activity.playNow(null)
                }
                activity.shouldContinuePlayAfterPreroll = true
                activity.prerollAdView = null
            }, (time * 1000).toLong())
        }
    }

}
