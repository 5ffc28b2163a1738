/*
 * Sends raw bytes from JavaScript to a bonded Bluetooth device over an RFCOMM socket. connect
 * finds the bonded device whose address equals deviceId, opens a socket for serviceUUID and keeps
 * it in socket. print writes the data array to that socket, and disconnect closes it and clears
 * the field. Results come back as a success flag in the resolved object, and the call is not
 * rejected.
 */
package com.capacitorjs.plugins.sunmi

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.util.Log

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod

import java.util.UUID

import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(
        name = "SunmiVirtualPrinter",
)
class SunmiVirtualPrinterPlugin : Plugin() {
    /**
     * Shared across calls and non-null only after a successful connect, so print needs connect to
     * have run first.
     */
    private var socket: BluetoothSocket? = null

    /**
     * Kotlin toByte keeps the low 8 bits of each Int, so 200 becomes the signed byte -56 (0xC8)
     * and 256 becomes 0.
     */
    private fun toByteArray(array: JSArray): ByteArray {
        val bytes = ByteArray(array.length())
        for (i in 0 until array.length()) {
            bytes[i] = array.getInt(i).toByte()
        }
        return bytes
    }

    @PluginMethod
    fun connect(call: PluginCall) {
        // If a socket is already open, the call reports success without comparing the requested
        // deviceId or serviceUUID.
        socket?.let {
            call.resolve(JSObject().put("success", true))
            return
        }

        val serviceUUID = call.getString("serviceUUID")
        val bluetoothManager =
            context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bluetoothManager.adapter

        val devices = bluetoothAdapter.bondedDevices
        Log.i("SunmiVirtualPrinterPlugin", "devices: $devices")

        var device: BluetoothDevice? = null
        // Only paired devices are searched, and the first one whose MAC address equals deviceId is
        // used.
        for (d in devices) {
            if (d?.address == call.getString("deviceId")) {
                device = d
                break
            }
        }
        if (device == null) {
            Log.i("SunmiVirtualPrinterPlugin", "device not found")
            call.resolve(JSObject().put("success", false))
            return
        }
        Log.i("SunmiVirtualPrinterPlugin", "device found, device: $device")

        socket = device.createRfcommSocketToServiceRecord(UUID.fromString(serviceUUID))
        try {
            socket?.connect()
        } catch (e: Exception) {
            Log.i("SunmiVirtualPrinterPlugin", "connect error: $e")
            // On failure the socket is closed and cleared, so a later connect tries again and does
            // not short-circuit.
            socket?.close()
            socket = null
            call.resolve(JSObject().put("success", false))
            return
        }
        Log.i("SunmiVirtualPrinterPlugin", "connect success")
        call.resolve(JSObject().put("success", true))
    }

    @PluginMethod
    fun disconnect(call: PluginCall) {
        socket?.close()
        socket = null

        call.resolve()
    }

    @PluginMethod
    fun print(call: PluginCall) {
        if (socket == null) {
            Log.i("SunmiVirtualPrinterPlugin", "socket is null")
            call.resolve(JSObject().put("success", false))
            return
        }

        val array = call.getArray("data", JSArray())
        // A missing data key falls back to an empty array, so both missing and empty data report
        // failure.
        if (array.length() == 0) {
            Log.i("SunmiVirtualPrinterPlugin", "data is null")
            call.resolve(JSObject().put("success", false))
            return
        }

        try {
            val data = toByteArray(array)

            Log.i("SunmiVirtualPrinterPlugin", "print: $data")

            val outputStream = socket?.outputStream
            outputStream?.write(data, 0, data.size)
            outputStream?.flush()

            call.resolve(JSObject().put("success", true))
        } catch (e: Exception) {
            Log.i("SunmiVirtualPrinterPlugin", "print error: $e")
            call.resolve(JSObject().put("success", false))
        }
    }
}
