// Stand-in for the Google Mobile Ads SDK, which no registry here serves.
package com.google.android.gms.ads.initialization

/** What MobileAds.initialize hands its listener once it is done. */
class InitializationStatus
