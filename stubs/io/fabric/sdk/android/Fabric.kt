// Stand-in for the Fabric SDK's entry point, which no registry here serves: it keeps the kits
// that the app sets up, so that Answers and Crashlytics can tell whether they were set up.
package io.fabric.sdk.android

import android.content.Context

/** A part of the SDK that Fabric sets up, such as Answers or Crashlytics. */
abstract class Kit

object Fabric {
    private var kits: List<Kit> = emptyList()

    fun with(context: Context, vararg kits: Kit) {
        this.kits = kits.toList()
    }

    /** The kit of that type that [with] registered, or null when it registered none. */
    fun <T : Kit> getKit(type: Class<T>): T? = kits.filterIsInstance(type).firstOrNull()
}
