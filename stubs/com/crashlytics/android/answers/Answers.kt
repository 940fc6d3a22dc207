// Stand-in for the Answers kit and its events, which no registry here serves: each log call
// writes the event's name and attributes to android.util.Log instead of sending them.
package com.crashlytics.android.answers

import android.util.Log
import io.fabric.sdk.android.Fabric
import io.fabric.sdk.android.Kit

class Answers : Kit() {
    fun logCustom(event: CustomEvent) = log("logCustom", event)

    fun logContentView(event: ContentViewEvent) = log("logContentView", event)

    fun logLogin(event: LoginEvent) = log("logLogin", event)

    private fun log(call: String, event: AnswersEvent<*>) {
        Log.i(TAG, "$call(${event.name} ${event.attributes})")
    }

    companion object {
        const val TAG = "Answers"

        fun getInstance(): Answers = Fabric.getKit(Answers::class.java)
                ?: throw IllegalStateException("Fabric was not set up with Answers")
    }
}

abstract class AnswersEvent<T : AnswersEvent<T>>(val name: String) {
    val attributes = LinkedHashMap<String, Any?>()

    @Suppress("UNCHECKED_CAST")
    protected fun put(key: String, value: Any?): T {
        // Keeps every attribute as given, while the real SDK's events cap how many custom
        // attributes they keep and how long keys and values may be.
        attributes[key] = value
        return this as T
    }
}

class CustomEvent(name: String) : AnswersEvent<CustomEvent>(name) {
    fun putCustomAttribute(key: String, value: String?) = put(key, value)

    fun putCustomAttribute(key: String, value: Number) = put(key, value)
}

class ContentViewEvent : AnswersEvent<ContentViewEvent>("Content View") {
    fun putContentName(contentName: String) = put("Content Name", contentName)

    fun putContentType(contentType: String) = put("Content Type", contentType)
}

class LoginEvent : AnswersEvent<LoginEvent>("Login") {
    fun putSuccess(success: Boolean) = put("Success", success)
}
