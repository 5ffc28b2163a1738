package com.capacitorjs.plugins

import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.capacitorjs.plugins.sunmi.SunmiVirtualPrinterPlugin
import com.capacitorjs.plugins.tools.ToolsPlugin
import com.getcapacitor.BridgeActivity
import com.getcapacitor.CapConfig
import com.getcapacitor.MessageHandler
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The host, as an app's MainActivity: Capacitor's BridgeActivity with both plugins registered. */
class TestBridgeActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(ToolsPlugin::class.java)
        registerPlugin(SunmiVirtualPrinterPlugin::class.java)
        // Robolectric has no WebView provider, so ServiceWorkerController.getInstance() would throw
        config = CapConfig.Builder(this).setResolveServiceWorkerRequests(false).create()
        super.onCreate(savedInstanceState)
    }
}

/** Keeps every script handed to the WebView, not just the last (robolectric.properties). */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) = super.evaluateJavascript(script.also { scripts += it }, callback)
}

/** Starts the host, and calls plugins as the page's JavaScript does, through window.androidBridge. */
abstract class BridgeHost(private val pluginId: String) {
    lateinit var activity: TestBridgeActivity
    private val webView get() = shadowOf(activity.bridge.webView) as RecordingWebView

    @Before
    fun startApp() {
        // Robolectric reports no WebView package by default; Capacitor reads its version at startup
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "130.0.6723.58" })
        activity = Robolectric.buildActivity(TestBridgeActivity::class.java).setup().get()
    }

    fun send(method: String, options: String = "{}", callbackId: String = "42") {
        val androidBridge = webView.getJavascriptInterface("androidBridge") as MessageHandler
        androidBridge.postMessage("""{"callbackId":"$callbackId","pluginId":"$pluginId","methodName":"$method","options":$options,"type":"message"}""")
    }

    /** Sends the call, waits for Capacitor's plugin thread, then for the main looper; returns the JS handed to the WebView since the call. */
    fun call(method: String, options: String = "{}"): String {
        webView.scripts.clear()
        send(method, options)
        val done = CountDownLatch(1)
        activity.bridge.execute { done.countDown() }
        assertTrue(done.await(10, TimeUnit.SECONDS))
        return evaluated()
    }

    /** Calls the method and checks that the answer holds [part], such as `"success":true`. */
    fun expect(part: String, method: String, options: String = "{}") = call(method, options).let { assertTrue(it, it.contains(part)) }

    fun evaluated(): String {
        shadowOf(Looper.getMainLooper()).idle()
        return webView.scripts.joinToString("\n")
    }
}
