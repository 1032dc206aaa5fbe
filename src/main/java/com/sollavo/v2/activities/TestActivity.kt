/*
 * Shows a test screen and, when the client features include an ads model, binds it to the
 * NativeAdView and requests an ad.
 */
package com.sollavo.v2.activities

import android.os.Bundle
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.v2.view.NativeAdView
import com.bralevio.v2.rc.R

class TestActivity : TrackableActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test)

        // With featureAds null the block is skipped, so the view gets no model and no fetch.
        SollavoDataStore.getInstance().clientFeatures.featureAds?.run {
            findViewById<NativeAdView>(R.id.adView).attachAdsModel(this)
            findViewById<NativeAdView>(R.id.adView).fetchAd()
        }
    }
}
