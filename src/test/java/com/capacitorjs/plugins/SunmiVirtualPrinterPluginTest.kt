/*
 * Drives the SunmiVirtualPrinter plugin through the bridge against a Robolectric-bonded device. It
 * checks which calls succeed in each connection state and that printed bytes reach the RFCOMM
 * socket. Each test starts with BLUETOOTH_CONNECT granted and one bonded device at address.
 */
package com.capacitorjs.plugins

import android.Manifest
import android.bluetooth.BluetoothManager
import org.junit.Assert.assertArrayEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class SunmiVirtualPrinterPluginTest : BridgeHost("SunmiVirtualPrinter") {
    private val address = "00:11:22:33:AA:BB"
    private val serviceUUID = "00001101-0000-1000-8000-00805F9B34FB"
    private val adapter get() = activity.getSystemService(BluetoothManager::class.java)!!.adapter
    private val failed = """"data":{"success":false}"""

    @Before
    fun bondPrinter() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice(address)))
    }

    @Test
    fun connectPrintDisconnect() {
        // Printing before any connect fails.
        expect(failed, "print", """{"data":[27,64]}""")
        expect(""""data":{"success":true}""", "connect", """{"deviceId":"$address","serviceUUID":"$serviceUUID"}""")
        // Even when connected, an empty payload still fails.
        expect(failed, "print", """{"data":[]}""")
        expect(""""data":{"success":true}""", "print", """{"data":[27,64,200]}""")
        // The test expects the socket for the same device and UUID to be the one the plugin wrote
        // to, so its output sink holds the printed bytes.
        val socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(UUID.fromString(serviceUUID))
        // 200 does not fit a signed byte: it arrives as -56, matched by 200.toByte().
        assertArrayEquals(byteArrayOf(27, 64, 200.toByte()), shadowOf(socket).outputStreamSink.readNBytes(3))

        expect(""""success":true""", "disconnect")
        expect(failed, "print", """{"data":[27,64]}""")
    }

    @Test
    fun connectToAnUnbondedOrUnreachablePrinterFails() {
        // This address is not in the bonded set.
        expect(failed, "connect", """{"deviceId":"00:11:22:33:AA:CC","serviceUUID":"$serviceUUID"}""")
        // printer off: the socket fails to connect, and is not kept
        adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(UUID.fromString(serviceUUID)).close()
        expect(failed, "connect", """{"deviceId":"$address","serviceUUID":"$serviceUUID"}""")
        // After the failed connect no socket is kept, so printing fails.
        expect(failed, "print", """{"data":[27,64]}""")
    }
}
