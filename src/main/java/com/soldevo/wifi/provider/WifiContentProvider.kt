/*
 * Exposes a ContentProvider whose only working entry point is call, which switches Wi-Fi or
 * Bluetooth on or off for a caller whose package is listed in a loaded configuration. On first
 * use, call creates a ConfigurationHolder shared by the whole process, and that holder's handler
 * loads the configuration. Every call then blocks until the load finishes before it checks the
 * caller. isCallerAllowed hashes each certificate in the caller's signing history with SHA-256 and
 * accepts the caller when any hash matches one listed for its package. The query, insert, update,
 * delete and getType overrides do nothing and return 0 or null.
 */
package com.soldevo.wifi.provider

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.database.Cursor
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.StrictMode
import android.os.SystemClock

import a.Assertions
import a.BundleScrubber

import b.Configuration
import b.ConfigurationHolder
import b.ConfigurationLoader

import e.DebugStrictMode

import g.ThreadPriorities

import i.ConfigurationEntry

import l.Utils

import java.io.UnsupportedEncodingException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.ArrayList
import java.util.Locale

class WifiContentProvider : ContentProvider() {
    companion object {
        /**
         * Method name for [call] to set the Bluetooth state.
         */
        private const val KEY_METHOD_SET_BLUETOOTH_STATE: String = "set_bluetooth_state"

        /**
         * Method name for [call] to set the Wifi state.
         */
        private const val KEY_METHOD_SET_WIFI_STATE: String = "set_wifi_state"

        /**
         * Determines whether the calling package is allowed to use this provider: one of the
         * SHA256 hashes of its signing certificates must be listed for that package in the
         * configuration.
         */
        private fun isCallerAllowed(
            context: Context,
            configuration: Configuration,
            callingPackage: String?
        ): Boolean {
            if (callingPackage == null) {
                return false
            }

            // The table maps each of two configured package names to the hashes accepted for it;
            // buildMap keeps the last put for a key, so if both names resolve to the same package
            // the second list wins.
            val callerWhitelistTable: Map<String, List<String>> = buildMap {
                put(
                    ConfigurationEntry.b.valueIn(configuration),
                    listOf(ConfigurationEntry.c.valueIn(configuration))
                )
                put(
                    ConfigurationEntry.a.valueIn(configuration),
                    listOf(
                        ConfigurationEntry.e.valueIn(configuration),
                        ConfigurationEntry.d.valueIn(configuration),
                        ConfigurationEntry.c.valueIn(configuration)
                    )
                )
            }

            // A package absent from the table is rejected before any package manager lookup is
            // made.
            val allowedHashes: List<String> = callerWhitelistTable[callingPackage] ?: return false

            Assertions.assertNotEmpty(callingPackage, "packageName")

            // getPackageInfo throws NameNotFoundException for a package that is not installed;
            // nothing here catches it, so it propagates out of call.
            val signingCertificateHistory: Array<Signature>? =
                context.packageManager
                    .getPackageInfo(
                        callingPackage,
                        PackageManager.GET_SIGNING_CERTIFICATES
                    )
                    .signingInfo!!.signingCertificateHistory

            // A null history yields an empty array, so no hashes are produced and the caller is
            // rejected.
            val signingCertificates: Array<String> =
                if (signingCertificateHistory == null) {
                    emptyArray()
                } else {
                    Array(signingCertificateHistory.size) { i: Int ->
                        signingCertificateHistory[i].toCharsString()
                    }
                }

            /*
             * `Signature` doesn't provide a nice way to compare signatures, so the best solution
             * is to use the sha256 hash of the signature for comparison.
             */
            val validSignatures: ArrayList<String> =
                ArrayList(signingCertificates.size)

            for (signatureString in signingCertificates) {
                Assertions.assertNotNull(signatureString, "toHash")
                try {
                    // Each hash covers the UTF-8 bytes of the hex string from toCharsString, not
                    // the raw certificate bytes, so configured hashes must be computed the same
                    // way to match.
                    val messageDigest = MessageDigest.getInstance("SHA256")

                    val signatureHash: String =
                        Utils.toHex(messageDigest.digest(signatureString.toByteArray(charset("UTF-8"))))

                    validSignatures.add(signatureHash)
                } catch (exception: UnsupportedEncodingException) {
                    // using UTF-8 -- this should never happen
                    throw RuntimeException(exception) /* propagate */
                } catch (exception: NoSuchAlgorithmException) {
                    // using SHA256 -- this should never happen
                    throw RuntimeException(exception) /* propagate */
                }
            }

            // Matching is exact string equality, so a configured hash must use the same hex
            // formatting that Utils.toHex produces.
            return allowedHashes.any { validSignatures.contains(it) }
        }
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val context = requireContext()
        val applicationContext = Utils.applicationContextOf(requireContext())

        // Lazily creates the shared configuration holder and starts loading the configuration.
        val configurationHolder = ConfigurationHolder.instance ?: synchronized(ConfigurationHolder.lock) {
            ConfigurationHolder.instance ?: run {
                Assertions.assertNotNull(applicationContext, "context")
                // For process id 1234 this yields the package name followed by
                // ".intent.action.CONFIGURATION_CHANGED.1234", so each process gets its own action
                // name.
                val actionName = String.format(
                    Locale.US,
                    "%s.intent.action.CONFIGURATION_CHANGED.%d",
                    applicationContext.packageName,
                    android.os.Process.myPid()
                )
                val holder = ConfigurationHolder(applicationContext, actionName)
                // The holder is published before any work is queued, so later callers reuse it;
                // the priority runnable is posted ahead of the load request and therefore runs
                // first on the handler's thread.
                ConfigurationHolder.instance = holder
                holder.handler.post(ThreadPriorities.LowerToBackground())
                holder.handler.sendMessage(
                    holder.handler.obtainMessage(
                        0,
                        ConfigurationLoader.LoadRequest(holder.handler, holder.loaded)
                    )
                )
                holder
            }
        }

        // The configuration read after this wait is only valid once loaded has been released by
        // the load request; an interrupt while waiting ends the call with a RuntimeException.
        StrictMode.noteSlowCall("Block until configuration loaded")
        try {
            configurationHolder.loaded.await()
        } catch (interrupted: InterruptedException) {
            throw RuntimeException(interrupted)
        }
        val config: Configuration = configurationHolder.loader.configuration

        /*
         * If the calling package is not white listed then nothing is done.
         */
        if (!isCallerAllowed(context, config, callingPackage)) {
            // A rejected caller gets the same null reply as an unrecognized method, so it cannot
            // tell the two apart.
            return null
        }

        if (KEY_METHOD_SET_WIFI_STATE == method) {
            if (extras == null) return null

            // Extras are scrubbed before any value is read from them.
            BundleScrubber.scrub(extras)

            val value: Boolean =
                extras.getBoolean("com.soldevo.wifi.extra.BOOLEAN_IS_WIFI_ENABLED")

            val wifiManager =
                requireContext().getSystemService(Context.WIFI_SERVICE) as WifiManager

            // success stays false if setWifiEnabled throws, so the reply reports failure instead
            // of the exception reaching the caller.
            var success: Boolean = false
            try {
                success = wifiManager.setWifiEnabled(value)
            } catch (ignored: Exception) {
            }

            return Bundle().apply {
                putBoolean(
                    "com.soldevo.wifi.extra.BOOLEAN_IS_SUCCESS",
                    success
                )
            }
        } else if (KEY_METHOD_SET_BLUETOOTH_STATE == method) {
            if (extras == null) return null

            BundleScrubber.scrub(extras)

            val value: Boolean =
                extras.getBoolean("com.soldevo.wifi.extra.BOOLEAN_IS_WIFI_ENABLED")

            val bluetoothManager =
                requireContext().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

            // getAdapter returns null on a device without Bluetooth; the !! below then throws, and
            // the catch leaves success false.
            val bluetoothAdapter: BluetoothAdapter? = bluetoothManager.getAdapter()

            var success = false
            try {
                success = if (value) bluetoothAdapter?.enable()!! else bluetoothAdapter?.disable()!!
            } catch (ignored: Exception) {
            }

            // Both branches reply with the same success key, so callers read the result the same
            // way for Wi-Fi and Bluetooth.
            return Bundle().apply {
                putBoolean(
                    "com.soldevo.wifi.extra.BOOLEAN_IS_SUCCESS",
                    success
                )
            }
        }


        //Otherwise if no recognized method was found
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String?>?): Int {
        return 0
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    /**
     * Returning true reports a successful start; the configuration is not loaded here but on the
     * first call.
     */
    override fun onCreate(): Boolean {
        DebugStrictMode.enable(requireContext())
        SystemClock.elapsedRealtime()

        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<String?>?,
        selection: String?,
        selectionArgs: Array<String?>?,
        sortOrder: String?
    ): Cursor? {
        return null
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String?>?
    ): Int {
        return 0
    }
}
