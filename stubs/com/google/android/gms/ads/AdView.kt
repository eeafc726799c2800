// Stand-in for the Google Mobile Ads SDK, which no registry here serves: it keeps what it is given,
// makes no network call and shows no ad.
package com.google.android.gms.ads

import android.content.Context
import android.view.View

class AdView(context: Context) : View(context) {
    var adUnitId: String? = null
    private var adSize: AdSize? = null
    private var request: AdRequest? = null

    fun setAdSize(adSize: AdSize) {
        this.adSize = adSize
    }

    fun loadAd(request: AdRequest) {
        this.request = request
    }
}
