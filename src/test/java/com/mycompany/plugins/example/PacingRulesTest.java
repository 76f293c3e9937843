/*
 * Checks the pacing rules of FrameRateController and CalculateTargetFps by feeding them counted
 * frames and frame intervals and comparing the results with exact numbers.
 */
package com.mycompany.plugins.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PacingRulesTest {

    @Test
    public void selfCheckLogsAccumulatedWaits() {
        // The self-check writes one log line per rate; the joined log text is passed as the
        // assertion message, so a failure shows what was logged.
        FrameRateController.testWaitTimeAccumulation(new int[]{30, 60});
        StringBuilder logs = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FrameRateController")) {
            logs.append(item.msg).append('\n');
        }
        assertTrue(logs.toString(), logs.indexOf("帧率=30, 累积等待时间=3100.00ms") >= 0);
        assertTrue(logs.toString(), logs.indexOf("帧率=60, 累积等待时间=3050.00ms") >= 0);
    }

    @Test
    public void controllerHoldsFramesUntilTargetIsBuffered() {
        FrameRateController controller = new FrameRateController();
        controller.setTargetFrameRate(30, 30);
        // With a target of 30, each of the first 29 buffered frames is still held back. The 30th
        // releases processing, and a second query stays true.
        for (int i = 0; i < 29; i++) {
            controller.onFrameReceived();
            assertFalse(controller.shouldProcessNextFrame());
        }
        controller.onFrameReceived();
        assertTrue(controller.shouldProcessNextFrame());
        assertTrue(controller.shouldProcessNextFrame());
    }

    @Test
    public void controllerExtraWaitGrowsAsQueueEmptiesAndIsCapped() {
        FrameRateController controller = new FrameRateController();
        controller.setTargetFrameRate(30, 30);
        for (int i = 0; i < 15; i++) {
            controller.onFrameReceived();
        }
        // 15 of 30 frames buffered gives 100 ms of extra wait. The separate 10 fps controller,
        // with nothing buffered, gives 300 ms.
        assertEquals(100f, controller.calculateAdditionalWaitTime(), 0.01f);

        // 0 和负数被忽略
        controller.setDynamicTargetFrameRate(0);
        controller.setDynamicTargetFrameRate(-5);
        assertEquals(100f, controller.calculateAdditionalWaitTime(), 0.01f);

        FrameRateController slow = new FrameRateController();
        slow.setTargetFrameRate(10, 10);
        assertEquals(300f, slow.calculateAdditionalWaitTime(), 0.01f);
    }

    @Test
    public void targetFpsFollowsLargestIntervalOnceTenAreStored() {
        CalculateTargetFps calculator = new CalculateTargetFps(30);
        // Nine 100 ms intervals are stored and the 4 ms one is not, so fewer than ten are held and
        // the default of 30 stays.
        for (int i = 0; i < 9; i++) {
            calculator.onNewFrame(100);
        }
        // 小于5ms的间隔不存储
        calculator.onNewFrame(4);
        assertEquals(30, calculator.getTargetFps());

        // The tenth stored interval switches to the computed target, 33. A later 5000 ms interval
        // raises it to 90.
        calculator.onNewFrame(100);
        assertEquals(33, calculator.getTargetFps());

        calculator.onNewFrame(5000);
        assertEquals(90, calculator.getTargetFps());
    }

    @Test
    public void setDefaultFpsIgnoresInvalidAndEmptiesWindow() {
        CalculateTargetFps calculator = new CalculateTargetFps(30);
        for (int i = 0; i < 10; i++) {
            calculator.onNewFrame(100);
        }
        // Zero and -1 are ignored, so the computed 33 remains. A valid 25 replaces it and empties
        // the window, so 25 is reported.
        calculator.setDefaultFps(0);
        calculator.setDefaultFps(-1);
        assertEquals(33, calculator.getTargetFps());

        calculator.setDefaultFps(25);
        assertEquals(25, calculator.getTargetFps());
    }
}
