// Stand-in for the e-ink device SDK's RxManager, which no registry serves: it only keeps the application context
// that the app hands it at start.
package com.vallezo.android.sdk.rx

import android.content.Context

class RxManager {
    object Builder {
        var appContext: Context? = null
            private set

        @JvmStatic
        fun initAppContext(context: Context) {
            appContext = context.applicationContext
        }
    }
}
