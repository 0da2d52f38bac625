/*
 * Smoke tests under Robolectric: the home screen shows its Customers tile, and each activity that
 * the manifest declares in the app's own package starts through TestHost.start without throwing.
 */
package com.syvovel.dailysalesrecord

import android.content.pm.PackageManager
import android.widget.Button
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Before
    fun setUp() = TestHost.setUp()

    @Test
    fun launcherShowsHomeTiles() {
        val home = TestHost.start(HomeActivity::class.java).get()
        assertEquals("Customers", home.findViewById<Button>(R.id.btnCustomers).text.toString())
    }

    @Test
    fun everyActivityOfTheManifestOpens() {
        val context = RuntimeEnvironment.getApplication()
        val activities = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES).activities!!
        // The package prefix skips activities that libraries add to the manifest.
        for (info in activities.filter { it.name.startsWith(context.packageName) }) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(info.name) as Class<android.app.Activity>
            TestHost.start(type).get()
        }
    }
}
