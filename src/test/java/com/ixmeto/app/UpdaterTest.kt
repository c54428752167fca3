package com.ixmeto.app

import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.ixmeto.app.update.UpdateWorker
import com.ixmeto.app.update.Updater
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.api.ApiStandIn

/** The update check that IxmeToApp schedules at every start. */
@RunWith(AppTestRunner::class)
class UpdaterTest {
    companion object {
        // Before the application starts, so its first check reads the stand-in's feed.
        @JvmStatic @BeforeClass fun api() { ApiStandIn.start() }
    }

    private val ctx: Context = ApplicationProvider.getApplicationContext()

    // Job: the check run at start finds a newer version and notifies with its download; an equal version
    // or a failed read posts nothing.
    @Test fun newerVersionNotifiesEqualOrFailedDoesNot() {
        // Robolectric's default network isn't validated, so the job's CONNECTED constraint would wait forever.
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val manager = ctx.getSystemService(NotificationManager::class.java)
        val nm = shadowOf(manager)
        repeat(500) { if (nm.allNotifications.isEmpty()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }
        val n = nm.allNotifications.single()
        assertEquals(IxmeToApp.CHANNEL_UPLOADS, n.channelId)
        assertEquals("https://ixmeto.app/download/ixmeto-1.1.apk", shadowOf(n.contentIntent).savedIntent.dataString)
        manager.cancelAll()
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("""{"versionCode":1,"versionName":"1.0","url":"https://ixmeto.app/a.apk"}"""))
            server.enqueue(MockResponse().setResponseCode(500))
            System.setProperty("ixmeto.api", server.url("/").toString().trimEnd('/'))
            try {
                assertFalse(runBlocking { Updater.check(ctx) })
                val result = TestListenableWorkerBuilder<UpdateWorker>(ctx).build().startWork().get()
                assertEquals(ListenableWorker.Result.success(), result)
                assertEquals(2, server.requestCount)
            } finally {
                ApiStandIn.start()
            }
        }
        assertTrue(nm.allNotifications.isEmpty())
    }

    // Rule: scheduling again at a later start keeps the one network-bound job already there.
    @Test fun schedulingAgainKeepsOneJob() {
        val wm = WorkManager.getInstance(ctx)
        val first = wm.getWorkInfosForUniqueWork("update-check").get().single()
        Updater.schedule(ctx); Updater.schedule(ctx)
        assertEquals(listOf(first.id), wm.getWorkInfosForUniqueWork("update-check").get().map { it.id })
        assertEquals(NetworkType.CONNECTED, first.constraints.requiredNetworkType)
    }
}
