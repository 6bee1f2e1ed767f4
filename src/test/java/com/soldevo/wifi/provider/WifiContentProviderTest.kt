/*
 * Exercises the content provider end to end under Robolectric: each test writes the
 * "configuration" preferences, installs fake packages with chosen signing certificates, then calls
 * the provider as a named calling package. The helpers must run in order: configure and install
 * set up what the provider reads, call sets the caller and extras, and success unpacks the result.
 * Access depends on both the configured package names and the certificate hashes, including past
 * certificates. Reloading is driven by a broadcast whose action carries the process id, handled on
 * the configuration holder's own looper.
 */
package com.soldevo.wifi.provider

import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Process
import b.ConfigurationHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContentProvider
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowSigningInfo

/**
 * Calls the manifest's provider through ContentResolver.call, as a client app does.
 */
@RunWith(RobolectricTestRunner::class)
class WifiContentProviderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val uri = Uri.parse("content://com.soldevo.wifi.provider")

    // SHA-256 of the certificates "0c0c", "0d0d" and "0e0e".
    private val hashC = "2d28a42c900eeacb5cc7c2ffaf74e92c6b8cd8280e23df0f660f15a630cbd31d"
    private val hashD = "c58e84df002982290f5a978b15d3301a8265db2ed4b34fa532ec593e4ae511b8"
    private val hashE = "8234e2e802ec9a919936a6f2e3eec91a4ed93c73e927de6630c7542d26bb3051"

    @Before
    fun setUp() {
        // Clears the shared holder so this test's preferences are loaded into a fresh holder
        // rather than one left over from an earlier test.
        ConfigurationHolder.instance = null
        configure("com.example.a")
        install("com.example.a", "0d0d")
        install("com.example.b", "0d0d")
    }

    private fun configure(packageA: String) {
        app.getSharedPreferences("configuration", Context.MODE_PRIVATE).edit()
            .putString("allowed_package_a", packageA)
            .putString("allowed_package_b", "com.example.b")
            .putString("certificate_hash_c", hashC)
            .putString("certificate_hash_d", hashD)
            .putString("certificate_hash_e", hashE)
            .commit()
    }

    /**
     * Registers [packageName] whose current signature is [current] and whose signing history is
     * [past], when any is given.
     */
    private fun install(packageName: String, current: String, vararg past: String) {
        val signingInfo = SigningInfo()
        val shadow = Shadow.extract<ShadowSigningInfo>(signingInfo)
        shadow.setSignatures(arrayOf(Signature(current)))
        if (past.isNotEmpty()) shadow.setPastSigningCertificates(past.map(::Signature).toTypedArray())
        shadowOf(app.packageManager).installPackage(
            PackageInfo().also { it.packageName = packageName; it.signingInfo = signingInfo }
        )
    }

    /**
     * Sets [caller] as the calling package the provider sees; a null [enabled] sends no extras
     * bundle at all.
     */
    private fun call(caller: String, method: String, enabled: Boolean?): Bundle? {
        val provider = ShadowContentResolver.getProvider(uri)
        Shadow.extract<ShadowContentProvider>(provider).setCallingPackage(caller)
        val extras = enabled?.let {
            Bundle().apply { putBoolean("com.soldevo.wifi.extra.BOOLEAN_IS_WIFI_ENABLED", it) }
        }
        return app.contentResolver.call(uri, method, null, extras)
    }

    /**
     * A null result makes the double-bang throw, failing the test instead of reading false.
     */
    private fun success(result: Bundle?): Boolean =
        result!!.getBoolean("com.soldevo.wifi.extra.BOOLEAN_IS_SUCCESS")

    @Test
    fun setWifiStateSwitchesWifi() {
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        for (enabled in listOf(false, true)) {
            // Each pass must both report success and leave WifiManager in the requested state.
            assertEquals(true, success(call("com.example.a", "set_wifi_state", enabled)))
            assertEquals(enabled, wifi.isWifiEnabled)
        }
    }

    @Test
    fun setBluetoothStateSwitchesBluetooth() {
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        for (enabled in listOf(true, false)) {
            assertEquals(true, success(call("com.example.a", "set_bluetooth_state", enabled)))
            assertEquals(enabled, adapter.isEnabled)
        }
    }

    @Test
    fun whitelistChecksPackageAndCertificateHistory() {
        // Its certificate is one of the listed hashes, but the package name is not configured, so
        // the call is refused.
        install("com.example.unlisted", "0c0c")
        assertNull(call("com.example.unlisted", "set_wifi_state", true))
        // 0d0d is listed for package a only.
        assertNull(call("com.example.b", "set_wifi_state", true))
        // Package b now signs with 0f0f but has 0c0c in its history, and that past certificate is
        // enough to be accepted.
        install("com.example.b", "0f0f", "0c0c", "0f0f")
        assertEquals(true, success(call("com.example.b", "set_wifi_state", true)))
    }

    @Test
    fun nullExtrasAndUnknownMethodGiveNull() {
        // A missing extras bundle and an unrecognised method name both return null rather than a
        // failure bundle.
        assertNull(call("com.example.a", "set_wifi_state", null))
        assertNull(call("com.example.a", "set_bluetooth_state", null))
        assertNull(call("com.example.a", "unknown", true))
    }

    @Test
    fun broadcastReloadsConfiguration() {
        assertEquals(true, success(call("com.example.a", "set_wifi_state", true)))
        install("com.example.new", "0e0e")
        // Package a's entry now names com.example.new, so com.example.a drops out once the
        // configuration is reloaded.
        configure("com.example.new")
        app.sendBroadcast(
            Intent("com.soldevo.wifi.intent.action.CONFIGURATION_CHANGED.${Process.myPid()}")
        )
        // The reload receiver was registered on the holder's handler, so its looper must be idled
        // for the new configuration to load before the next calls.
        shadowOf(ConfigurationHolder.instance!!.handler.looper).idle()
        assertNull(call("com.example.a", "set_wifi_state", true))
        assertEquals(true, success(call("com.example.new", "set_wifi_state", true)))
    }
}
