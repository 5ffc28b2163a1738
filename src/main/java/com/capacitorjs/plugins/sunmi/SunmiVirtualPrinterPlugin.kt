package com.capacitorjs.plugins.sunmi

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.util.Log

import com.getcapacitor.J_2
import com.getcapacitor.M_2
import com.getcapacitor.Y_2
import com.getcapacitor.Z_2
import com.getcapacitor.e0_2

import java.util.UUID

import v0.b_2

@b_2(
        name = "SunmiVirtualPrinter",
)
class SunmiVirtualPrinterPlugin : Y_2() {
    private var socket: BluetoothSocket? = null

    private fun toByteArray(array: J_2): ByteArray {
        val bytes = ByteArray(array.length())
        for (i in 0 until array.length()) {
            bytes[i] = array.getInt(i).toByte()
        }
        return bytes
    }

    @e0_2
    fun connect(call: Z_2) {
        socket?.let {
            call.z(M_2().put("success", true))
            return
        }

        val serviceUUID = call.p("serviceUUID")
        val bluetoothManager =
            context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bluetoothManager.adapter

        val devices = bluetoothAdapter.bondedDevices
        Log.i("SunmiVirtualPrinterPlugin", "devices: $devices")

        var device: android.bluetooth.BluetoothDevice? = null
        for (d in devices) {
            if (d?.address == call.p("deviceId")) {
                device = d
                break
            }
        }
        if (device == null) {
            Log.i("SunmiVirtualPrinterPlugin", "device not found")
            call.z(M_2().put("success", false))
            return
        }
        Log.i("SunmiVirtualPrinterPlugin", "device found, device: $device")

        socket = device.createRfcommSocketToServiceRecord(UUID.fromString(serviceUUID))
        socket?.connect()
        Log.i("SunmiVirtualPrinterPlugin", "connect success")
        call.z(M_2().put("success", true))
    }

    @e0_2
    fun disconnect(call: Z_2) {
        socket?.close()
        socket = null

        call.y()
    }

    @e0_2
    fun print(call: Z_2) {
        if (socket == null) {
            Log.i("SunmiVirtualPrinterPlugin", "socket is null")
            call.z(M_2().put("success", false))
            return
        }

        val array = call.c("data", J_2())
        if (array.length() == 0) {
            Log.i("SunmiVirtualPrinterPlugin", "data is null")
            call.z(M_2().put("success", false))
            return
        }

        try {
            val data = toByteArray(array)

            Log.i("SunmiVirtualPrinterPlugin", "print: $data")

            val outputStream = socket?.outputStream
            outputStream?.write(data, 0, data.size)
            outputStream?.flush()

            call.z(M_2().put("success", true))
        } catch (e: Exception) {
            Log.i("SunmiVirtualPrinterPlugin", "print error: $e")
            call.z(M_2().put("success", false))
            return
        }
    }
}
