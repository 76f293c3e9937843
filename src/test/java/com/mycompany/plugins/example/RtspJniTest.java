/*
 * Checks that rtsp_jni delivers H.264 units to its callback. ffmpeg encodes a 1 s, 30 fps clip,
 * the test pulls until the status drops to 0 or 10 s pass, and each unit must carry an Annex-B
 * start code, with at least one SPS and one IDR among them.
 */
package com.mycompany.plugins.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RtspJniTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Units arrive while the test thread sleeps, so the list is synchronized.
     */
    private final List<byte[]> units = Collections.synchronizedList(new ArrayList<>());

    @Test
    public void pullDeliversH264UnitsToCallback() throws Exception {
        File clip = new File(tmp.getRoot(), "clip.h264");
        // -g 30 puts a keyframe at the start of the 1 s clip, and -f h264 writes a raw Annex-B
        // stream.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi",
                "-i", "testsrc=size=320x240:rate=30", "-t", "1", "-c:v", "libx264", "-g", "30",
                "-pix_fmt", "yuv420p", "-f", "h264", clip.getPath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());

        rtsp_jni jni = new rtsp_jni();
        jni.setH264DataCallback(units::add);
        jni.initJNICallback();
        assertEquals(0, jni.startPull(clip.getPath()));
        assertEquals(1, jni.getStatus());

        long end = System.currentTimeMillis() + 10000;
        while (jni.getStatus() == 1 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        jni.stopPull();
        assertEquals(0, jni.getStatus());

        // 30 frames must give at least 30 units.
        assertTrue(units.size() >= 30);
        boolean sps = false;
        boolean idr = false;
        for (byte[] unit : units) {
            // Trace: 00 00 01 xx has unit[2]==1, so the header is at 3; 00 00 00 01 xx has
            // unit[2]==0, so it is at 4. Either way the byte before it must be 1. The low 5 bits
            // give the type: 7 is SPS, 5 is IDR.
            int header = unit[2] == 1 ? 3 : 4;
            assertEquals(1, unit[header - 1]);
            sps |= (unit[header] & 0x1f) == 7;
            idr |= (unit[header] & 0x1f) == 5;
        }
        assertTrue(sps && idr);
    }

    @Test
    public void emptyUnitsOrMissingCallbackReachNoCallback() {
        rtsp_jni jni = new rtsp_jni();
        jni.setH264DataCallback(units::add);
        // Null data, empty data, and data sent after the callback is cleared must all leave the
        // list empty.
        jni.onH264DataReceived(null);
        jni.onH264DataReceived(new byte[0]);
        jni.setH264DataCallback(null);
        jni.onH264DataReceived(new byte[]{0, 0, 0, 1, 0x65});
        assertEquals(0, units.size());
    }
}
