/*
 * Checks WalkRecorder's climb and elapsed-time arithmetic, passing explicit millisecond timestamps
 * instead of reading a clock.
 */
package com.draratra.app

import com.draratra.app.walk.WalkRecorder
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class WalkRecorderTest {
    @Before fun setUp() = WalkRecorder.reset()

    @Test fun ascentIgnoresNoiseAndCountsFromTheLowPoint() {
        WalkRecorder.start(null, 0)
        for (ele in listOf(100.0, 102.0, 104.0, 101.0, 103.0, 105.0)) WalkRecorder.addLocation(52.0, -1.0, ele, 0)
        // 100→104 and 101→105 each rise 4 m, giving 8 m in all; the 3 m dip between them is not
        // subtracted.
        assertEquals(8.0, WalkRecorder.state.value.ascentM, 1e-9)
    }

    @Test fun pausedTimeIsLeftOutOfTheElapsedTime() {
        WalkRecorder.start(null, 1_000)
        WalkRecorder.pause(61_000)
        assertEquals(60, WalkRecorder.elapsedSeconds(WalkRecorder.state.value, 91_000))
        WalkRecorder.resume(121_000)
        val stopped = WalkRecorder.stop(181_000)
        // Recording runs from 1 s to 61 s and from 121 s to 181 s, giving 120 s; the 60 s paused
        // gap is left out.
        assertEquals(120, WalkRecorder.elapsedSeconds(stopped, stopped.stoppedAtMs))
    }
}
