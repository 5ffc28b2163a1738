/*
 * Exposes device utilities to the web layer: media volume, notification state and settings, OS,
 * WebView and app info, a device identifier, keyboard and toast helpers, app exit and restart, and
 * an update download followed by install. For an update, checkUpdate asks for the storage alias
 * when needed and then runs downloadFile. downloadFile writes the file, emits download progress
 * events and records its location in updateApkPath. installApp reads that shared path later, so it
 * works only after a successful download, and any download failure resets the path to empty.
 */
package com.capacitorjs.plugins.tools

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.WindowManager
import android.webkit.WebView
import android.widget.Toast

import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors

import kotlin.system.exitProcess

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.pm.PackageInfoCompat

import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

@CapacitorPlugin(
    name = "Tools",
    permissions = [Permission(strings = [Manifest.permission.WRITE_EXTERNAL_STORAGE], alias = "storage")]
)
class ToolsPlugin : Plugin() {
    /**
     * Event name passed to notifyListeners for each progress update during a download.
     */
    private val EVENT_DOWNLOAD = "download"
    /**
     * Set by downloadFile and read by installApp. Empty means there is no usable download, and the
     * catch block in downloadFile resets it to empty.
     */
    private var updateApkPath = ""

    /**
     * 把字节byte转换成16进制string
     */
    private fun byteToHexString(bytes: ByteArray): String {
        val sb = StringBuilder()

        for (b in bytes) {
            // Formatter treats a negative byte as unsigned, so -1 prints as FF and every byte
            // yields two uppercase digits. A 20-byte SHA-1 digest becomes 40 characters.
            sb.append(String.format("%02X", b))
        }

        return sb.toString()
    }

    /**
     * Fetches url with GET and streams the body into a local file. It resolves once the body is
     * written and rejects on any exception. It runs synchronously on whatever thread calls it.
     */
    private fun downloadFile(call: PluginCall) {
        try {
            val url: String? = call.getString("url")
            val projectName: String? = call.getString("projectName")

            if (url == null && projectName == null) {
                call.reject("参数错误")
                return
            }

            //解析URL fileName
            val fileName = url!!.substring(url.lastIndexOf("/") + 1)

            //安卓版本大于7.0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val path: String = context.filesDir.toString() + File.separator + fileName

                updateApkPath = path
            } else {
                val path: String =
                    (Environment.getExternalStorageDirectory().toString() + File.separator
                            + projectName + File.separator +
                            fileName) //得到SD卡路径

                updateApkPath = path
            }

            // Reading contentLength sends the request, so the 5-second connect timeout and the
            // method must be set before it. contentLength later scales the progress value.
            val conn = URL(url).openConnection() as? HttpURLConnection
            conn?.setConnectTimeout(5000)
            conn?.setRequestMethod("GET")
            val contentLength = conn!!.contentLength
            val responseCode: Int = conn.responseCode

            if (responseCode == HttpURLConnection.HTTP_OK) {
                var len: Int
                var total = 0
                val size = 1024

                val input = conn.inputStream
                var fileSavePath: String? = ""

                // Below Android 7.0 the projectName folder is created before FileOutputStream
                // opens the file. mkdir creates only that last level.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    fileSavePath = (Environment.getExternalStorageDirectory().toString() + File.separator
                            + projectName)

                    val file = File(fileSavePath)

                    if (!file.exists()) {
                        file.mkdir()
                    }
                }

                val f = File(updateApkPath)
                val fos = FileOutputStream(f)
                val buffer = ByteArray(size)

                // Each read returns up to 1024 bytes, and a progress percent is emitted before
                // each chunk is written. For example, a total of 512 against a contentLength of
                // 2048 gives 0.25 and reports 25.
                while ((input.read(buffer).also { len = it }) != -1) {
                    total += len
                    val progress = total.toFloat() / contentLength

                    val json: JSObject = JSObject()
                    json.put("progress", (progress * 100).toInt())
                    notifyListeners(EVENT_DOWNLOAD, json)

                    fos.write(buffer, 0, len)
                }

                fos.flush()
                fos.close()
                input.close()
                call.resolve()
            } else {
                // A non-200 response goes through the catch, so the path is cleared and the call
                // rejected like any other failure.
                throw IOException("HTTP $responseCode")
            }
        } catch (e: Exception) {
            Log.d("downloadFile:", "error", e)
            updateApkPath = ""
            call.reject("下载失败", e)
        }
    }

    /**
     * Clears the app status and restore listeners before exitApp and restartApp tear the app down.
     */
    private fun unsetAppListeners() {
        bridge.app.setStatusChangeListener(null)
        bridge.app.setAppRestoredListener(null)
    }

    @PermissionCallback
    private fun storagePermsCallback(call: PluginCall) {
        // A new single-thread executor per callback moves the download off the calling thread.
        // shutdown lets the queued task finish and then ends the thread.
        val executor = Executors.newSingleThreadExecutor()

        executor.execute {
            downloadFile(call)
        }
        executor.shutdown()
    }

    @PluginMethod
    fun adjustVolume(call: PluginCall) {
        val directionName = call.getString("direction", "up")
        // A volume of 0 or more sets STREAM_MUSIC to that absolute level and ignores direction.
        // The default of -1 selects a relative step instead.
        val volume = call.getInt("volume", -1)

        var direction = 0

        if (volume > -1) {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                volume,
                AudioManager.FLAG_PLAY_SOUND
            )
            call.resolve()
            return
        }

        // An unrecognized direction leaves direction at 0, which is AudioManager.ADJUST_SAME and
        // does not change the level.
        when (directionName) {
            "mute" -> direction = AudioManager.ADJUST_MUTE
            "unmute" -> direction = AudioManager.ADJUST_UNMUTE
            "toggle_mute" -> direction = AudioManager.ADJUST_TOGGLE_MUTE
            "up" -> direction = AudioManager.ADJUST_RAISE
            "down" -> direction = AudioManager.ADJUST_LOWER
        }

        val audioManager: AudioManager =
            context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Unlike the absolute branch, this adjusts the stream the platform deems most relevant and
        // does not name STREAM_MUSIC.
        audioManager.adjustVolume(direction, AudioManager.FLAG_PLAY_SOUND)
        call.resolve()
    }

    @PluginMethod
    fun areNotificationsEnabled(call: PluginCall) {
        // From Android 8.0 the platform NotificationManager answers directly. Older versions use
        // the compat helper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

            call.resolve(JSObject().put("granted", notificationManager.areNotificationsEnabled()))
        } else {
            call.resolve(JSObject().put("granted", NotificationManagerCompat.from(context).areNotificationsEnabled()))
        }
    }

    @PluginMethod
    fun checkUpdate(call: PluginCall) {
        // The storage alias comes from the class annotation. The string storagePermsCallback must
        // match that method's name for the result to be routed there.
        if (getPermissionState("storage") != PermissionState.GRANTED) {
            requestPermissionForAlias("storage", call, "storagePermsCallback")
        } else {
            downloadFile(call)
        }
    }

    @PluginMethod
    fun exitApp(call: PluginCall) {
        unsetAppListeners()

        // The call is resolved before finish, so the web side gets the result while the activity
        // still exists.
        call.resolve()

        bridge.activity.finish()
    }

    @PluginMethod
    @SuppressLint("WebViewApiAvailability")
    fun getClientVersionInfo(call: PluginCall) {
        val osVersion = Build.VERSION.RELEASE

        // The WebView lookups run on the UI thread, and the call is resolved from inside that
        // block. If no version can be read, the value stays Unknown.
        activity.runOnUiThread {
            //  WebView版本信息
            var webviewVersion = "Unknown"
            //  8.0及以上可直接获取系统WebView包信息
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val webviewPackageInfo = WebView.getCurrentWebViewPackage()
                if (webviewPackageInfo != null) {
                    if (webviewPackageInfo.versionName != null)
                        webviewVersion = webviewPackageInfo.versionName
                }
            } else {
                //  读取WebView包的版本号
                val packagename = "com.google.android.webview"
                try {
                    val pi =
                        context.packageManager.getPackageInfo(packagename, 0)
                    webviewVersion = pi.versionName!!
                } catch (e: PackageManager.NameNotFoundException) {
                }
            }

            call.resolve(JSObject().put("osVersion", osVersion).put("webviewVersion", webviewVersion))
        }
    }

    @SuppressLint("HardwareIds")
    @PluginMethod
    fun getDeviceId(call: PluginCall) {
        var deviceId = ""
        // From Android 11 the id is a 13-digit string with one digit per Build field: that field's
        // length modulo 10. For example, a seven-character BRAND contributes 7 and a
        // twelve-character MODEL contributes 2. Devices whose field lengths match get the same id.
        // Earlier versions return ANDROID_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            //  android 11的生成方式
            deviceId = "" + Build.BOARD.length % 10 + Build.BRAND.length % 10 +
                    Build.SUPPORTED_ABIS[0].length % 10 + Build.DEVICE.length % 10 +
                    Build.DISPLAY.length % 10 + Build.HOST.length % 10 +
                    Build.ID.length % 10 + Build.MANUFACTURER.length % 10 +
                    Build.MODEL.length % 10 + Build.PRODUCT.length % 10 +
                    Build.TAGS.length % 10 + Build.TYPE.length % 10 +
                    Build.USER.length % 10 //13 位

            //  android 10及以下的生成方式
        } else {
            deviceId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )
        }

        call.resolve(JSObject().put("deviceId", deviceId))
    }

    @PluginMethod
    fun getInfo(call: PluginCall) {
        val ret = JSObject()
        try {
            val pm = context.packageManager
            val pInfo = pm.getPackageInfo(context.packageName, 0)
            val appInfo = context.applicationInfo
            val stringId = appInfo.labelRes
            // A labelRes of 0 means the label is a literal in nonLocalizedLabel and not a string
            // resource.
            val appName = if (stringId == 0) appInfo.nonLocalizedLabel.toString() else context.getString(stringId)

            ret.put("name", appName)
            ret.put("id", pInfo.packageName)
            // The long version code is narrowed to Int before conversion, so only its low 32 bits
            // appear in build.
            ret.put("build", PackageInfoCompat.getLongVersionCode(pInfo).toInt().toString())
            ret.put("version", pInfo.versionName)

            //  sign
            val packageName: String = context.getPackageName()
            // Android 9 and later read signers from signingInfo. Older versions use the legacy
            // signatures field.
            val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo!!.apkContentsSigners
            } else {
                pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
            }

            if (signatures != null && signatures.isNotEmpty()) {
                var sign = ""

                // Each signer's bytes are hashed with SHA-1, and sign is overwritten on every
                // pass. The reported value is therefore the 40-character hex of the last signer in
                // the array.
                for (signature in signatures) { //  For SHA1 byte.
                    val md = MessageDigest.getInstance("SHA1")
                    md.update(signature.toByteArray())
                    val digest = md.digest()

                    sign = byteToHexString(digest)
                }

                ret.put("sign", sign)
                call.resolve(ret)
            } else {
                // An empty or missing signer list rejects the call, and any exception in the block
                // rejects it with a generic message.
                call.reject("获取签名失败")
            }
        } catch (e: Exception) {
            call.reject("Unable to get App Info")
        }
    }

    @PluginMethod
    fun getStreamMaxVolume(call: PluginCall) {
        val audioManager: AudioManager =
            context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // This is the same STREAM_MUSIC stream that adjustVolume sets absolutely, so the value is
        // the upper bound for its volume argument.
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

        call.resolve(JSObject().put("volume", maxVolume))
    }

    @PluginMethod
    fun getVolume(call: PluginCall) {
        val audioManager: AudioManager =
            context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

        call.resolve(JSObject().put("volume", currentVolume))
    }

    @PluginMethod
    fun hideSoftKeyboard(call: PluginCall) {
        activity.runOnUiThread {
            // FLAG_ALT_FOCUSABLE_IM changes how the window interacts with the input method. This
            // class never clears it, so it stays set on the window.
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)

            call.resolve()
        }
    }

    @PluginMethod
    fun installApp(call: PluginCall) {
        // Only downloadFile fills updateApkPath, so installing requires a successful checkUpdate
        // beforehand.
        if (TextUtils.isEmpty(updateApkPath)) {
            call.reject("更新安装包地址为空！")
            return
        }

        ApkInstaller.install(context, updateApkPath)

        call.resolve()
    }

    @PluginMethod
    fun openNotificationSettings(call: PluginCall) {
        // Android 8.0 and later open this app's notification settings page. Older versions fall
        // back to the app details page, identified by a package URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val intent = Intent()

            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            context.startActivity(intent)
        } else {
            val intent = Intent()

            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.setData(Uri.parse("package:${context.packageName}"))
            context.startActivity(intent)
        }

        call.resolve()
    }

    @PluginMethod
    fun powerOff(call: PluginCall) {
        call.resolve()
    }

    @PluginMethod
    fun restartApp(call: PluginCall) {
        unsetAppListeners()

        // The launch intent with clear-task flags starts a fresh task for the app, and then the
        // process is killed so the restart begins in a new process. The call itself is never
        // resolved.
        val intent = activity.packageManager.getLaunchIntentForPackage(activity.packageName)!!
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        activity.startActivity(intent)

        android.os.Process.killProcess(android.os.Process.myPid())

        exitProcess(0)
    }

    @PluginMethod
    fun toast(call: PluginCall) {
        // Without a message the call resolves and no toast is shown. duration defaults to
        // Toast.LENGTH_LONG, and any other integer is passed through unchanged.
        val message = call.getString("message") ?: return call.resolve()
        val duration = call.getInt("duration", Toast.LENGTH_LONG)

        Toast.makeText(
            context,
            message,
            duration
        ).show()

        call.resolve()
    }
}
