/*
 * Tests H264Decoder's input queue, its size checks and its codec lifecycle under Robolectric,
 * observing drops and releases through the decoder's log lines captured by ShadowLog.
 */
package com.mycompany.plugins.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class H264DecoderTest {

    /**
     * Counts the overflow log lines written so far in the current test; the tests read this tally
     * after each batch.
     */
    private static int overflowLogs() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("H264Decoder")) {
            if (item.msg.startsWith("解码队列溢出")) {
                count++;
            }
        }
        return count;
    }

    /**
     * Each unit is 5 bytes: a 4-byte start code and the header byte 0x41.
     */
    private static void queue(H264Decoder decoder, int units) {
        for (int i = 0; i < units; i++) {
            decoder.queueH264Data(new byte[]{0, 0, 0, 1, 0x41});
        }
    }

    @Test
    public void queueIgnoresEmptyInputAndDropsOldestPastCapacity() {
        // A null Surface is enough, because this test only exercises the queue and never renders.
        H264Decoder decoder = new H264Decoder(null);
        // After 360 units, plus the null and empty inputs, there must be no overflow log, so those
        // inputs neither fill the queue nor overflow it.
        queue(decoder, 360);
        for (int i = 0; i < 10; i++) {
            decoder.queueH264Data(null);
            decoder.queueH264Data(new byte[0]);
        }
        assertEquals(0, overflowLogs());

        // 每丢弃10帧记录一次
        queue(decoder, 10);
        assertEquals(1, overflowLogs());
        queue(decoder, 9);
        assertEquals(1, overflowLogs());
        queue(decoder, 1);
        assertEquals(2, overflowLogs());
    }

    @Test
    public void setVideoSizeIgnoresZeroDimensions() {
        H264Decoder decoder = new H264Decoder(null);
        // A zero width or height is ignored, so the dynamic fps stays at its default of 30 until a
        // valid size arrives.
        decoder.setVideoSize(0, 240, 25);
        decoder.setVideoSize(320, 0, 25);
        assertEquals(30f, decoder.getCurrentDynamicFps(), 0f);

        decoder.setVideoSize(320, 240, 25);
        assertEquals(25f, decoder.getCurrentDynamicFps(), 0f);
    }

    @Test
    public void defaultSyncModeDecodesAndRestartReleasesTheCodec() throws Exception {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
        H264Decoder decoder = new H264Decoder(new Surface(new SurfaceTexture(0)));
        decoder.setVideoSize(320, 240, 30);
        // The second start must release the first codec, which is checked by looking for the
        // release message in the log.
        decoder.start();
        decoder.start();
        boolean released = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("H264Decoder")) {
            released |= item.msg.equals("解码器已释放");
        }
        assertTrue(released);

        // Feeds one unit every 10 ms for 2.2 s before expecting a positive measured fps.
        long end = System.currentTimeMillis() + 2200;
        while (System.currentTimeMillis() < end) {
            queue(decoder, 1);
            Thread.sleep(10);
        }
        assertTrue(decoder.getCurrentFps() > 0);
        decoder.stop();
    }
}
