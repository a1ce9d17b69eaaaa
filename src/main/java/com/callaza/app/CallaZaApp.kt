/*
 * Builds the app-wide VibeRepository in onCreate; repo must not be read before then.
 */
package com.callaza.app

import android.app.Application
import com.callaza.app.data.VibeRepository

class CallaZaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        repo = VibeRepository(this)
    }

    lateinit var repo: VibeRepository
        private set
}
