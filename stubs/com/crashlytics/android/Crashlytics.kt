// Stand-in for the Crashlytics kit, which no registry here serves: it writes the user's
// identity to android.util.Log instead of sending it with crash reports.
package com.crashlytics.android

import android.util.Log
import io.fabric.sdk.android.Fabric
import io.fabric.sdk.android.Kit

class Crashlytics : Kit() {

    companion object {
        const val TAG = "Crashlytics"

        fun setUserIdentifier(identifier: String) = log("setUserIdentifier", identifier)

        fun setUserEmail(email: String) = log("setUserEmail", email)

        private fun log(call: String, value: String) {
            Fabric.getKit(Crashlytics::class.java)
                    ?: throw IllegalStateException("Fabric was not set up with Crashlytics")
            Log.i(TAG, "$call($value)")
        }
    }
}
