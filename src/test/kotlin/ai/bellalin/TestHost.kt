package ai.bellalin

import ai.bellalin.core.BaseModule
import ai.bellalin.core.SdkEnvironment
import ai.bellalin.prime.SdkInitializer
import ai.bellalin.sdk.BellalinSdk
import ai.bellalin.sdk.BellalinSdkConfiguration
import ai.bellalin.sdk.BellalinSdkInitializationListener
import ai.bellalin.stubs.StubAdServer
import android.app.Activity
import android.os.Looper
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * What the tests share: the stand-in server on a data folder, and an SDK initialized against it.
 * Each test class runs in a JVM of its own (see the pom), so the SDK starts new in each.
 */
object TestHost {

    /** The server on stubs/data, started on first use and pointed at by the SDK. */
    val server: StubAdServer by lazy { startServer() }

    /**
     * Sets the configs URL property, so a server must be started before the SDK initializes
     * against it.
     */
    fun startServer(data: String = "stubs/data"): StubAdServer {
        val server = StubAdServer(File(data)).start()
        System.setProperty(BaseModule.CONFIGS_URL_PROPERTY, server.configsUrl)
        return server
    }

    /** Initializes the SDK through its public API and waits for the listener. */
    fun initialize(activity: Activity): Error? = initializing(activity)()

    /** Starts initializing; the function returned waits for the listener and gives its error. */
    fun initializing(activity: Activity): () -> Error? {
        // The listener may run during initialize or later; the flags are read only after idling
        // the looper.
        var result: Error? = null
        var done = false
        BellalinSdk.initialize(BellalinSdkConfiguration(activity), object : BellalinSdkInitializationListener {
            override fun onComplete(error: Error?) {
                result = error
                done = true
            }
        })
        return {
            assertTrue("initialization never completed", idleUntil { done })
            result
        }
    }

    /**
     * Initializes the SDK against [server] unless an earlier test of the class did; the
     * application context is new in each test, so the SDK is handed the current one.
     */
    fun ensureInitialized(activity: Activity) {
        // Touching server starts it lazily and sets the configs URL before any initialization.
        server
        if (SdkInitializer.isInitialized) SdkEnvironment.init(activity) else assertNull(initialize(activity))
    }

    fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Runs the main looper, its clock in step with real time, until [done] holds or [millis] pass;
     * tells whether it held.
     */
    fun idleUntil(millis: Long = 10000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (!done()) {
            // Checked only after done() fails, so a condition already true gives true even with
            // millis of 0.
            if (System.currentTimeMillis() > end) return false
            // Advancing the looper clock by the same 5 ms as the sleep keeps posted delays in step
            // with real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
            Thread.sleep(5)
        }
        return true
    }

    /** Runs the main looper for [millis], so that late events can show. */
    fun idleFor(millis: Long) {
        // A never-true condition turns idleUntil into a fixed wait; its false result is ignored.
        idleUntil(millis) { false }
    }
}
