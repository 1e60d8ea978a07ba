package com.norritec.dvs

import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppRunner::class)
class SmokeTest {
    @Test fun starts() {
        val c = Harness.launch()
        Harness.waitFor(15_000)
        println("TEXTS: " + Harness.texts(c.get()))
    }
}
