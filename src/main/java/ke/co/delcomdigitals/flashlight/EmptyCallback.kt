/*
 * Gives the Mobile Ads SDK a completion listener that ignores the initialization status it
 * receives.
 */
package ke.co.delcomdigitals.flashlight

import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object EmptyCallback : OnInitializationCompleteListener {
    override fun onInitializationComplete(initializationStatus: InitializationStatus) {}
}
