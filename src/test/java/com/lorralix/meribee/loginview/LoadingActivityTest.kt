package com.lorralix.meribee.loginview

import com.lorralix.meribee.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LoadingActivityTest : AppTest() {
    @Test
    fun withoutTokenStartOpensSignIn() {
        val activity = Robolectric.buildActivity(LoadingActivity::class.java).setup().get()
        assertEquals(LoginPreActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
