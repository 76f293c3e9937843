/*
 * Tests rtsp_view's binary file writers, where its overlay is placed and how it is removed, quick
 * show/close sequences, and decoding with frame-rate reporting. Overlay changes are posted to the
 * main looper, so each test idles or steps the looper before inspecting the view tree. The
 * decoding test registers a codec that echoes its input and invokes surfaceCreated directly to
 * hand the layer a Surface.
 */
package com.mycompany.plugins.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RtspViewTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit makes a new test instance per method, so each test gets its own rtsp_view.
     */
    private final rtsp_view view = new rtsp_view();

    /**
     * Builds an activity whose content is a FrameLayout holding only a WebView; the one-element
     * array hands the WebView back to the caller.
     */
    private static Activity pageActivity(WebView[] webView) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout page = new FrameLayout(activity);
        webView[0] = new WebView(activity);
        page.addView(webView[0]);
        activity.setContentView(page);
        return activity;
    }

    private static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void writeBinaryCreatesFolderKeepsOrReplacesFile() throws Exception {
        File file = new File(tmp.getRoot(), "a/b/out.bin");
        String url = file.getPath();

        // Length 3 of a 4-byte array writes only the first 3 bytes. The missing folders a/b are
        // created, and 1 reports success.
        assertEquals(1, view.writeBinaryByJava(url, new byte[]{1, 2, 3, 4}, 3, false));
        assertArrayEquals(new byte[]{1, 2, 3}, read(file));

        // 不覆盖时文件保持原样
        assertEquals(0, view.writeBinaryByJava(url, new byte[]{9, 9}, 2, false));
        assertArrayEquals(new byte[]{1, 2, 3}, read(file));

        // 覆盖时替换
        assertEquals(1, view.writeBinaryByJava(url, new byte[]{7, 8}, 2, true));
        assertArrayEquals(new byte[]{7, 8}, read(file));
    }

    @Test
    public void writeBinaryRejectsInvalidArguments() {
        File file = new File(tmp.getRoot(), "none/out.bin");
        // An empty path, null data and zero length each return 0. The last assertion shows none of
        // them created the parent folder.
        assertEquals(0, view.writeBinaryByJava("", new byte[]{1}, 1, true));
        assertEquals(0, view.writeBinaryByJava(file.getPath(), null, 1, true));
        assertEquals(0, view.writeBinaryByJava(file.getPath(), new byte[]{1}, 0, true));
        assertFalse(file.getParentFile().exists());
    }

    @Test
    public void writeChunkAppendsOrKeepsExistingFile() throws Exception {
        File file = new File(tmp.getRoot(), "c/chunks.bin");
        String url = file.getPath();

        // The first chunk (overwrite=true, append=false) creates the file, and the second (false,
        // true) appends, giving 1..5.
        assertEquals(1, view.writeBinaryChunkByJava(url, new byte[]{1, 2}, 2, true, false));
        assertEquals(1, view.writeBinaryChunkByJava(url, new byte[]{3, 4, 5}, 3, false, true));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, read(file));

        // 既不追加也不覆盖时，已有文件保持原样
        assertEquals(0, view.writeBinaryChunkByJava(url, new byte[]{6}, 1, false, false));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, read(file));
    }

    @Test
    public void overlayGoesUnderWebViewAndIsRemovedOnClose() {
        WebView[] web = new WebView[1];
        Activity activity = pageActivity(web);
        WebView webView = web[0];
        FrameLayout page = (FrameLayout) webView.getParent();

        // x=10 and y=20 become the container's left and top margins, and 640×360 becomes its
        // layout size.
        view.showOverlayView(activity, 10, 20, 640, 360, 320, 240, 30);
        shadowOf(Looper.getMainLooper()).idle();

        // The container sits at index 0 and the WebView at index 1, so the WebView is drawn on top
        // of the video.
        assertEquals(2, page.getChildCount());
        FrameLayout container = (FrameLayout) page.getChildAt(0);
        assertSame(webView, page.getChildAt(1));
        assertTrue(container.getChildAt(0) instanceof SurfaceView);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
        assertEquals(640, params.width);
        assertEquals(360, params.height);
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);

        // The removal is posted, so the looper is idled before the WebView is checked to be the
        // only child.
        view.closeOverlayView(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, page.getChildCount());
        assertSame(webView, page.getChildAt(0));
    }

    @Test
    public void quickShowAndCloseCallsEndInTheLastCallsState() {
        WebView[] web = new WebView[1];
        Activity activity = pageActivity(web);
        FrameLayout page = (FrameLayout) web[0].getParent();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());

        // 连续两次显示只添加一个容器
        view.showOverlayView(activity, 0, 0, 100, 50, 320, 240, 30);
        view.showOverlayView(activity, 0, 0, 100, 50, 320, 240, 30);
        looper.idle();
        assertEquals(2, page.getChildCount());

        // 关闭后立即显示：容器重新出现；关闭的任务执行后，待显示期间再次显示不会重复添加
        view.closeOverlayView(activity);
        view.showOverlayView(activity, 0, 0, 100, 50, 320, 240, 30);
        // One task runs between the close-then-show and the next show. After the looper is idle
        // there is still exactly one container, with the WebView on top.
        looper.runOneTask();
        view.showOverlayView(activity, 0, 0, 100, 50, 320, 240, 30);
        looper.idle();
        assertEquals(2, page.getChildCount());
        assertSame(web[0], page.getChildAt(1));

        // 显示后立即关闭：容器被移除
        view.closeOverlayView(activity);
        looper.idle();
        // Show followed by close before any task runs must end with the container removed.
        view.showOverlayView(activity, 0, 0, 100, 50, 320, 240, 30);
        view.closeOverlayView(activity);
        looper.idle();
        assertEquals(1, page.getChildCount());
    }

    @Test
    public void overlayGoesIntoContentViewWithoutWebView() {
        // A TextView content with no WebView: the overlay goes into android.R.id.content at index
        // 0, below the TextView.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView text = new TextView(activity);
        activity.setContentView(text);

        view.showOverlayView(activity, 0, 0, 100, 50, 320, 240, 30);
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(2, content.getChildCount());
        assertTrue(((ViewGroup) content.getChildAt(0)).getChildAt(0) instanceof SurfaceView);
        assertSame(text, content.getChildAt(1));
    }

    @Test
    public void layerDecodesSubmittedH264AndReportsFrameRate() {
        // Before any overlay exists, submitting logs an error and the buffer status reports that
        // the decoder is not initialized; get(0) assumes this is the first RtspView log line.
        view.submitH264Data(new byte[]{0, 0, 0, 1, 0x65});
        assertEquals("无法提交H.264数据，SurfaceView未初始化", ShadowLog.getLogsForTag("RtspView").get(0).msg);
        assertEquals("解码器未初始化", view.getBufferStatus());

        WebView[] web = new WebView[1];
        Activity activity = pageActivity(web);
        view.showOverlayView(activity, 0, 0, 640, 360, 320, 240, 30);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idle();

        // 设备解码器：原样输出；窗口系统：有效的Surface
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
        Surface surface = new Surface(new SurfaceTexture(0));
        // The container is found as child 0 of the WebView's parent.
        FrameLayout container = (FrameLayout) ((ViewGroup) web[0].getParent()).getChildAt(0);
        ((SurfaceHolder.Callback) container.getChildAt(0)).surfaceCreated(
                new ShadowSurfaceView.FakeSurfaceHolder() {
                    @Override
                    public Surface getSurface() {
                        return surface;
                    }
                });

        // For 2.2 s it submits a unit and runs one looper task per pass. It then expects a
        // positive frame rate, a status of the form "target fps … actual fps", and a frame-rate
        // update log line.
        long end = System.currentTimeMillis() + 2200;
        while (System.currentTimeMillis() < end) {
            view.submitH264Data(new byte[]{0, 0, 0, 1, 0x65, 1, 2, 3});
            looper.runOneTask();
        }

        assertTrue(view.getCurrentFrameRate() > 0);
        assertTrue(view.getBufferStatus(), view.getBufferStatus().matches("目标帧率: .* fps, 实际帧率: .* fps"));
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RtspView")) {
            reported |= item.msg.startsWith("帧率更新回调");
        }
        assertTrue(reported);

        view.closeOverlayView(activity);
        // Up to 100 tasks run after close so the posted teardown can take place.
        for (int i = 0; i < 100; i++) {
            looper.runOneTask();
        }
    }
}
