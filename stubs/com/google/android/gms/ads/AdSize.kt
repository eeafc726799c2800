// Stand-in for the Google Mobile Ads SDK, which no registry here serves.
package com.google.android.gms.ads

import android.content.Context

/** A banner's size in dp. */
class AdSize(val width: Int, val height: Int) {
    companion object {
        /** A banner as wide as asked, at the standard banner height. */
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(width, 50)
    }
}
