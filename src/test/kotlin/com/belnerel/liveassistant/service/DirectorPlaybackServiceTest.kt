/*
 * Checks DirectorPlaybackService's start and stop helpers under Robolectric. start must send an
 * intent to the service; running that intent through create and startCommand must post a
 * foreground notification and create the director_playback channel; stop must send a stop for the
 * same class.
 */
package com.belnerel.liveassistant.service

import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DirectorPlaybackServiceTest {
    @Test
    fun startsInForegroundAndStops() {
        val app = RuntimeEnvironment.getApplication()
        DirectorPlaybackService.start(app)
        val started = shadowOf(app).nextStartedService
        assertEquals(DirectorPlaybackService::class.java.name, started.component?.className)

        // The service is built from the captured intent, so it receives exactly what start sent.
        val service = Robolectric.buildService(DirectorPlaybackService::class.java, started).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(manager.getNotificationChannel("director_playback"))

        DirectorPlaybackService.stop(app)
        assertEquals(DirectorPlaybackService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }
}
