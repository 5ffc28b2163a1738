/*
 * Checks each Tools plugin method end to end from a bridge-started host, asserting on the
 * JavaScript sent back and on the Android state left behind. A loopback HTTP server serves a fixed
 * APK for the update tests. MusicAudioManager makes unspecified volume steps land on the music
 * stream. The restart test installs a SecurityManager so the plugin's process exit is caught
 * rather than ending the JVM.
 */
package com.capacitorjs.plugins

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.media.AudioManager
import android.os.Process
import android.provider.Settings
import android.view.WindowManager
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress
import java.security.Permission
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/** Robolectric leaves AudioManager.adjustVolume, which steps the most relevant stream, undone: here that stream is music. */
@Implements(AudioManager::class)
class MusicAudioManager : ShadowAudioManager() {
    @Implementation
    protected fun adjustVolume(direction: Int, flags: Int) = adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, flags)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MusicAudioManager::class])
class ToolsPluginTest : BridgeHost("Tools") {
    private val resolved = """"success":true"""
    private val checkUpdated = """"methodName":"checkUpdate","success":true"""
    /**
     * Seeded, so each run serves the same 5000 bytes, which later assertions compare byte for
     * byte.
     */
    private val apk = Random(1).nextBytes(5000)
    /**
     * Port 0 lets the OS pick a free port, read back through server.address in update; any path
     * outside /update.apk gets a 404.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/update.apk") { it.sendResponseHeaders(200, apk.size.toLong()); it.responseBody.use { out -> out.write(apk) } }
        start()
    }
    private val update = """{"url":"http://127.0.0.1:${server.address.port}/update.apk","projectName":"app"}"""
    private val audio get() = activity.getSystemService(AudioManager::class.java)!!
    private val music get() = audio.getStreamVolume(AudioManager.STREAM_MUSIC)

    /**
     * JUnit builds a new instance, and so a new server, for each test.
     */
    @After
    fun stopServer() = server.stop(0)

    /** The `download` listener (callbackId 7) heard 100%, checkUpdate resolved, and the file holds what the server sent. */
    private fun assertDownloaded(js: String) {
        assertTrue(js, js.contains(""""callbackId":"7"""") && js.contains(""""data":{"progress":100}""") && js.contains(checkUpdated))
        assertArrayEquals(apk, File(activity.filesDir, "update.apk").readBytes())
    }

    @Test
    fun getVolumeAndStreamMaxVolume() {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        expect(""""data":{"volume":5}""", "getVolume")
        expect(""""data":{"volume":${audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)}}""", "getStreamMaxVolume")
    }

    @Test
    fun adjustVolumeSetsOrStepsTheMusicStream() {
        expect(resolved, "adjustVolume", """{"volume":3}""")
        assertEquals(3, music)
        // With no volume given, direction steps the stream: from the 3 set above, up gives 4.
        expect(resolved, "adjustVolume", """{"direction":"up"}""")
        assertEquals(4, music)
        expect(resolved, "adjustVolume", """{"direction":"mute"}""")
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun areNotificationsEnabled() {
        shadowOf(activity.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        expect(""""data":{"granted":false}""", "areNotificationsEnabled")
    }

    @Test
    fun openNotificationSettings() {
        expect(resolved, "openNotificationSettings")
        // The intent is recorded, not launched, so its action and package extra can be read back.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.action)
        assertEquals(activity.packageName, intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun checkUpdateAsksForStorageThenDownloads() {
        // Uses send, not call, since registering answers nothing yet; callbackId 7 lets
        // assertDownloaded pick out the progress events.
        send("addListener", """{"eventName":"download"}""", "7")
        call("checkUpdate", update)
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions)

        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Robolectric does not answer the permission request, so the grant and the callback are
        // fed in by hand.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val until = System.currentTimeMillis() + 10_000
        // The download runs after the callback returns, so poll for up to 10 s; evaluated idles
        // the main looper on each pass so posted results reach the WebView.
        while (!evaluated().contains(checkUpdated) && System.currentTimeMillis() < until) Thread.sleep(20)
        assertDownloaded(evaluated())
    }

    @Test
    fun installAppHandsTheDownloadToTheInstaller() {
        // Before any download there is no stored path, so installApp rejects.
        expect(""""error":{"message":"更新安装包地址为空！"}""", "installApp")

        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        send("addListener", """{"eventName":"download"}""", "7")
        // With permission already held, checkUpdate downloads at once and has finished by the time
        // call returns.
        assertDownloaded(call("checkUpdate", update))
        expect(resolved, "installApp")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // Exactly these two flags, since the test SDK is above 7.0 and ApkInstaller takes the
        // FileProvider branch.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags)
        assertEquals("${activity.packageName}.fileprovider", intent.data!!.authority)
        // Reading through the content resolver shows that the FileProvider URI maps to the
        // downloaded file.
        assertArrayEquals(apk, activity.contentResolver.openInputStream(intent.data!!)!!.readBytes())

        // The server 404s this path, so checkUpdate rejects; the next installApp then rejects too,
        // so a failed download leaves nothing to install.
        expect(""""error":{"message":"下载失败"}""", "checkUpdate", update.replace("update.apk", "missing.apk"))
        expect(""""error":{"message":"更新安装包地址为空！"}""", "installApp")
    }

    @Test
    fun getInfoSignsWithTheCertificateSha1() {
        val info = shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
        info.versionName = "1.2.3"
        info.longVersionCode = 7
        info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(byteArrayOf(1, 2, 3)))) }
        // sign is the SHA-1 of the signature bytes 1, 2, 3 as 40 uppercase hex digits; build comes
        // from longVersionCode.
        expect(""""data":{"name":"Test App","id":"com.example.app","build":"7","version":"1.2.3","sign":"7037807198C22A7D2B0807371D763779A84FDFCF"}""", "getInfo")

        // An empty signature array and a null signingInfo fail with different messages: one from
        // the signing step, one general.
        info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf()) }
        expect(""""error":{"message":"获取签名失败"}""", "getInfo")
        info.signingInfo = null
        expect(""""error":{"message":"Unable to get App Info"}""", "getInfo")
    }

    @Test
    fun getClientVersionInfo() = expect(""""data":{"osVersion":"15","webviewVersion":"130.0.6723.58"}""", "getClientVersionInfo")

    @Test
    fun getDeviceId() = assertTrue(Regex(""""data":\{"deviceId":"\d{13}"}""").containsMatchIn(call("getDeviceId")))

    @Test
    fun hideSoftKeyboard() {
        expect(resolved, "hideSoftKeyboard")
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM != 0)
    }

    @Test
    fun toastShowsTheMessageOnlyWhenGiven() {
        // With no message the call still resolves, but no toast is shown.
        expect(resolved, "toast")
        assertEquals(0, ShadowToast.shownToastCount())
        expect(resolved, "toast", """{"message":"hello","duration":0}""")
        assertEquals("hello", ShadowToast.getTextOfLatestToast())
        assertEquals(0, ShadowToast.getLatestToast().duration)
    }

    @Test
    fun exitAppFinishesTheActivity() {
        expect(resolved, "exitApp")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun restartAppLaunchesTheAppAndEndsTheProcess() {
        val exited = CountDownLatch(1)
        var status = -1
        // exitProcess would end the test JVM: refuse it, and note its status
        System.setSecurityManager(object : SecurityManager() {
            // An empty check lets every other permission through, so only exit is refused.
            override fun checkPermission(perm: Permission) {}
            // Throwing stops the exit, and the latch lets the test wait for it from whatever
            // thread makes the call.
            override fun checkExit(code: Int) { status = code; exited.countDown(); throw SecurityException("exit") }
        })
        try {
            // Uses send with the latch as the wait, because the call ends in the refused exit
            // rather than an answer.
            send("restartApp")
            assertTrue(exited.await(10, TimeUnit.SECONDS))
        } finally {
            // Restored in finally so later tests run without it, even if the wait fails.
            System.setSecurityManager(null)
        }
        assertEquals(0, status)
        // Before exiting, the plugin starts the host activity again and kills its own process.
        assertEquals(TestBridgeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun powerOff() = expect(resolved, "powerOff")
}
