/*
 * Checks where the launcher sends the user after the splash: to LogInActivity when no user_id is
 * saved, and to QRCodeLogInActivity when one is.
 */
package com.bribedor.floservice.bios

import com.bribedor.floservice.bios.Activity.LogInActivity
import com.bribedor.floservice.bios.Activity.QRCodeLogInActivity
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Before
    fun setUp() = StandIn.reset()

    @Test
    fun launcherOpensLogInWithoutSavedUser() {
        assertTrue(launch() is LogInActivity)
    }

    @Test
    fun launcherOpensQRCodeLogInForSavedUser() {
        // commit writes the value synchronously, so the launcher sees the saved user.
        prefs().edit().putString("user_id", "tech01").commit()
        assertTrue(launch() is QRCodeLogInActivity)
    }
}
