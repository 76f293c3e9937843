/*
 * Runs a full pull-decode-save cycle under Robolectric: it builds a page with a WebView, sends
 * every H.264 unit that rtsp_jni delivers both to rtsp_view for decoding and to example.h264, and
 * gives the overlay a codec and a Surface so it can render. It then pulls for up to 20 s, records
 * an MP4 and takes one JPEG about a second after data starts. Finally it stops, writes status.txt,
 * closes the overlay and prints the return codes, frame rates and file sizes. The callback is set
 * before initJNICallback, and the looper is idled before the overlay's SurfaceView is looked up.
 */
package com.mycompany.plugins.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 示例：App 把 rtsp_jni 拉到的 H.264 交给 rtsp_view 播放，同时截图、录像并写文件。
 * mvn -q test -Dtest=RtspExample -Durl=SOURCE [-Dout=FOLDER]
 */
@RunWith(RobolectricTestRunner.class)
public class RtspExample {

    @Test
    public void run() throws Exception {
        // The default is an empty source; if the pull is not running, the loop below ends at once,
        // because getStatus() is not 1.
        String url = System.getProperty("url", "");
        // A relative folder, resolved against the working directory; saveMp4 and saveJpg get bare
        // names, and the report at the end looks for those files here.
        String out = System.getProperty("out", "target/example");
        // Insertion order keeps the printed codes in call order; saveJpg only has an entry if a
        // screenshot was attempted.
        Map<String, Integer> codes = new LinkedHashMap<>();

        // 1. App的页面：FrameLayout中的WebView
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The WebView's parent; the overlay container is inserted into it at index 0, under the
        // WebView.
        FrameLayout page = new FrameLayout(activity);
        page.addView(new WebView(activity));
        activity.setContentView(page);

        // 2. 拉流数据交给视频层，并写入example.h264
        rtsp_view view = new rtsp_view();
        rtsp_jni jni = new rtsp_jni();
        String h264Path = new File(out, "example.h264").getPath();
        // Shared by the callback and the polling loop, which reads it to time the screenshot.
        AtomicInteger units = new AtomicInteger();
        jni.setH264DataCallback(data -> {
            // For the first unit the call is (overwrite=true, append=false), which replaces any
            // old example.h264; every later unit uses (false, true) and appends, so the file is
            // the whole stream in arrival order.
            boolean first = units.getAndIncrement() == 0;
            view.submitH264Data(data);
            view.writeBinaryChunkByJava(h264Path, data, data.length, first, !first);
        });
        // Called after the callback is set and before startPull, matching the order RtspJniTest
        // uses.
        jni.initJNICallback();
        codes.put("setSaveDir", jni.setSaveDir(out));

        // 3. 视频层，设备解码器（原样输出）和窗口系统（有效的Surface）
        view.showOverlayView(activity, 0, 0, 640, 360, 320, 240, 30);
        // Showing the overlay posts work to the main looper; idle() runs it so the container
        // exists before it is looked up below.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idle();
        // Registers an AVC decoder with 1 MiB input and output buffers that copies each input
        // buffer unchanged to its output.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1024 * 1024, 1024 * 1024, (in, o) -> o.put(in)));
        Surface surface = new Surface(new SurfaceTexture(0));
        // Index 0 is the overlay container; its first child is the SurfaceView, cast to
        // SurfaceHolder.Callback so surfaceCreated can be invoked directly with a holder that
        // returns the Surface above.
        FrameLayout container = (FrameLayout) page.getChildAt(0);
        ((SurfaceHolder.Callback) container.getChildAt(0)).surfaceCreated(
                new ShadowSurfaceView.FakeSurfaceHolder() {
                    @Override
                    public Surface getSurface() {
                        return surface;
                    }
                });

        // 4. 拉流并录像，收到数据约1秒后截图
        codes.put("startPull", jni.startPull(url));
        // Recording is requested right after the pull starts.
        codes.put("saveMp4", jni.saveMp4("example.mp4"));
        // Hard 20 s limit, in case the source never ends.
        long end = System.currentTimeMillis() + 20000;
        long firstUnitTime = 0;
        while (jni.getStatus() == 1 && System.currentTimeMillis() < end) {
            // Runs one queued main-looper task per pass, so the layer's posted UI and render work
            // progresses while units arrive.
            looper.runOneTask();
            // Records the wall-clock time of the first unit, once.
            if (firstUnitTime == 0 && units.get() > 0) {
                firstUnitTime = System.currentTimeMillis();
            }
            // Example: first unit at t=5000 ms gives one saveJpg at the first pass with t≥6000;
            // containsKey keeps it from firing again.
            if (firstUnitTime > 0 && !codes.containsKey("saveJpg")
                    && System.currentTimeMillis() - firstUnitTime >= 1000) {
                codes.put("saveJpg", jni.saveJpg("example.jpg"));
            }
        }

        // 5. 停止，写状态文件，关闭视频层
        codes.put("stopRecordMp4", jni.stopRecordMp4());
        codes.put("stopPull", jni.stopPull());
        // The rates and status are read after the pull has stopped and before the overlay is
        // closed.
        float fps = view.getCurrentFrameRate();
        float dynamicFps = view.getCurrentDynamicFrameRate();
        String status = view.getBufferStatus();
        byte[] statusBytes = status.getBytes(StandardCharsets.UTF_8);
        // overwrite=true replaces the file; RtspViewTest shows 1 means written.
        int statusWritten = view.writeBinaryByJava(new File(out, "status.txt").getPath(),
                statusBytes, statusBytes.length, true);
        view.closeOverlayView(activity);
        // Closing posts the removal; tasks run until only the WebView is left, up to 10000 steps.
        for (int i = 0; i < 10000 && page.getChildCount() > 1; i++) {
            looper.runOneTask();
        }
        // 窗口系统在视图移除后释放Surface
        surface.release();

        // 6. 输出结果
        for (Map.Entry<String, Integer> code : codes.entrySet()) {
            System.out.println(code.getKey() + ": " + code.getValue());
        }
        System.out.println("收到的H.264单元: " + units.get());
        System.out.println("getCurrentFrameRate: " + fps);
        System.out.println("getCurrentDynamicFrameRate: " + dynamicFps);
        System.out.println("getBufferStatus: " + status);
        String[] names = {"example.h264", "example.jpg", "example.mp4", "status.txt"};
        // A file is listed only if its step succeeded. Integer.valueOf(0).equals copes with the
        // null from a missing saveJpg entry. The stopRecordMp4 entry is always present, so
        // unboxing it is fine.
        boolean[] written = {units.get() > 0, Integer.valueOf(0).equals(codes.get("saveJpg")),
                codes.get("stopRecordMp4") == 0, statusWritten == 1};
        for (int i = 0; i < names.length; i++) {
            if (written[i]) {
                File file = new File(out, names[i]);
                System.out.println("文件 " + file.getPath() + ": " + file.length() + " 字节");
            }
        }
        // 1 is expected, meaning only the WebView remains.
        System.out.println("关闭后WebView父容器子视图数量: " + page.getChildCount());
    }
}
