// Runs the example app under Robolectric, the host, against the stand-in server: not a test, it
// asserts nothing. Settings: bellalin.stubData (the data folder), bellalin.example.<format>.
package ai.bellalin.example

import ai.bellalin.stubs.StubAdServer
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val server = StubAdServer().start()
        // This is set before the activity starts, so the SDK's first config fetch goes to this
        // server.
        System.setProperty("bellalin.configsUrl", server.configsUrl)
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        // This waits up to 60 s of real time for every format to end. On timeout the run still
        // prints whatever trackers arrived.
        idle(60000) { activity.pending.isEmpty() }
        // Trackers are sent in the background; give them time to arrive.
        idle(3000) { false }
        println("Trackers recorded by the server:")
        server.events.forEach { println("  $it") }
        server.stop()
    }

    /**
     * Returns once done() holds or millis of real time have passed; done() is checked before every
     * step.
     */
    private fun idle(millis: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!done() && System.currentTimeMillis() < end) {
            // The looper's clock keeps step with real time, so that delayed work runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }
}
