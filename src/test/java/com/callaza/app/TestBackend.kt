/*
 * Prepares each Robolectric test: it empties the app's Room database, starts a BackendStub with
 * any given invite codes, points SupaClient's URL and key at the stub, and makes the device report
 * an online connection. start must run before the app or repository makes any request, because
 * SupaClient is configured here. online toggles connectivity partway through a test. signIn goes
 * through the app's own API client, as the app does.
 */
package com.callaza.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import com.callaza.app.data.VibeRepository
import com.callaza.app.data.local.VibeDatabase
import com.callaza.app.data.remote.SupaClient
import com.callaza.stub.BackendStub
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Starts the backend stand-in for a Robolectric test and points the app at it. */
object TestBackend {
    /**
     * codes become the stub's accepted invite codes; AuthScreenTest passes WELCOME1 and later
     * expects checkToken to accept it once.
     */
    fun start(vararg codes: String): BackendStub {
        // The database is a process-wide singleton that outlives each test's app, so every test
        // starts with it empty. Room refuses to clear it on the main thread.
        Thread { VibeDatabase.get(ApplicationProvider.getApplicationContext()).clearAllTables() }.apply { start() }.join()
        // The stub starts only after join returns, so no test request can reach tables that are
        // still being cleared.
        val stub = BackendStub(*codes).also { it.start() }
        // SupaClient.URL and KEY are shared mutable settings, so each start overwrites whatever
        // the previous test left there.
        SupaClient.URL = stub.url
        SupaClient.KEY = "test-anon-key"
        online(true)
        return stub
    }

    /** Signs in through the app's client, as the auth screen does; returns the user id. */
    fun signIn(repo: VibeRepository, email: String, password: String): String = repo.api.signIn(email, password)

    /** What VibeRepository.isOnline() sees: an active network with the internet capability, or none. */
    fun online(on: Boolean) {
        val cm = ApplicationProvider.getApplicationContext<CallaZaApp>()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setDefaultNetworkActive(on)
        // Robolectric's default network lacks the internet capability, so the app would read offline.
        if (on) {
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            // The capabilities attach to whatever cm.activeNetwork returns now, so the network
            // must be made active first.
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        }
    }
}
