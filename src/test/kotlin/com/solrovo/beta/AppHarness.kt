/*
 * Gives each Robolectric test a running backend and a launched MainActivity, then lets the test
 * drive the activity's own view model and observe its state. Work the app posts to the main thread
 * only runs when the looper is idled, so every wait goes through await, which idles and polls
 * until a condition holds. MediaPicker serves in-memory files through a content provider so that
 * code reading picked media can run.
 */
package com.solrovo.beta

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.solrovo.beta.ui.AppUiState
import java.io.File
import java.net.URI
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import stubs.supabase.SupabaseStandIn

/** Launches MainActivity against the Supabase stand-in; tests call jobs on the activity's own view model. */
@RunWith(RobolectricTestRunner::class)
abstract class AppHarness {
    lateinit var backend: SupabaseStandIn
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Reads the current controller each time, so after relaunch, activity, vm and state all point
     * at the new launch.
     */
    val activity: MainActivity get() = controller.get()
    val vm get() = activity.viewModel
    val state: AppUiState get() = vm.state.value

    @Before
    fun launch() {
        // The backend listens on the port from the app's configured URL, so the app reaches it
        // unchanged; it starts before the activity, whose startup already talks to it.
        backend = SupabaseStandIn(BuildConfig.SUPABASE_PUBLISHABLE_KEY).apply { start(URI(BuildConfig.SUPABASE_URL).port) }
        open()
    }

    private fun open() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        await { !it.loading }
    }

    /** Closes the app and starts it again, as after a restart. */
    fun relaunch() {
        // The backend and the app's preferences survive this, so a stored session is read again on
        // the next launch.
        controller.pause().stop().destroy()
        open()
    }

    @After
    fun close() {
        controller.pause().stop().destroy()
        backend.close()
    }

    /** Lets the main looper run until [done] holds for the state. */
    fun await(done: (AppUiState) -> Boolean): AppUiState {
        // The limit is ten seconds; the condition is tested before the deadline check, so a state
        // that becomes ready late still passes.
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            ShadowLooper.idleMainLooper()
            if (done(state)) return state
            check(System.currentTimeMillis() < deadline) { "Timed out at $state" }
            Thread.sleep(10)
        }
    }

    /** Runs a job that marks the state working, and waits until it is done. */
    fun job(action: () -> Unit): AppUiState {
        // The action must mark the state working before it returns; await only waits for working
        // to be false, so a job that starts later is not waited for.
        action()
        return await { !it.working }
    }

    /** Seeds a confirmed user in the stand-in and returns its id. */
    fun user(username: String) = backend.signUp("$username@solrovo.test", "secreto123", username)

    fun signIn(username: String): String {
        val id = user(username)
        job { vm.signIn("$username@solrovo.test", "secreto123") }
        return id
    }

    /** A content Uri from the phone's media picker, with its MIME type. */
    fun pick(name: String, mimeType: String, bytes: ByteArray): Uri {
        Robolectric.setupContentProvider(MediaPicker::class.java, "com.solrovo.beta.test.media")
        MediaPicker.files[name] = mimeType to bytes
        return Uri.parse("content://com.solrovo.beta.test.media/$name")
    }
}

/** Stands in for the phone's media picker: serves picked files by content Uri. */
class MediaPicker : ContentProvider() {
    companion object {
        val files = mutableMapOf<String, Pair<String, ByteArray>>()
    }

    override fun onCreate() = true
    override fun getType(uri: Uri) = files[uri.lastPathSegment]?.first
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = File.createTempFile("picked", uri.lastPathSegment)
        file.writeBytes(files.getValue(uri.lastPathSegment!!).second)
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
}
