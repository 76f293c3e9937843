package com.mycompany.plugins.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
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

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RtspViewTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final rtsp_view view = new rtsp_view();

    private static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void writeBinaryCreatesFolderKeepsOrReplacesFile() throws Exception {
        File file = new File(tmp.getRoot(), "a/b/out.bin");
        String url = file.getPath();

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
        assertEquals(0, view.writeBinaryByJava("", new byte[]{1}, 1, true));
        assertEquals(0, view.writeBinaryByJava(file.getPath(), null, 1, true));
        assertEquals(0, view.writeBinaryByJava(file.getPath(), new byte[]{1}, 0, true));
        assertFalse(file.getParentFile().exists());
    }

    @Test
    public void writeChunkAppendsOrKeepsExistingFile() throws Exception {
        File file = new File(tmp.getRoot(), "c/chunks.bin");
        String url = file.getPath();

        assertEquals(1, view.writeBinaryChunkByJava(url, new byte[]{1, 2}, 2, true, false));
        assertEquals(1, view.writeBinaryChunkByJava(url, new byte[]{3, 4, 5}, 3, false, true));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, read(file));

        // 既不追加也不覆盖时，已有文件保持原样
        assertEquals(0, view.writeBinaryChunkByJava(url, new byte[]{6}, 1, false, false));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, read(file));
    }

    @Test
    public void overlayGoesUnderWebViewAndIsRemovedOnClose() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout page = new FrameLayout(activity);
        WebView webView = new WebView(activity);
        page.addView(webView);
        activity.setContentView(page);

        view.showOverlayView(activity, 10, 20, 640, 360, 320, 240, 30);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, page.getChildCount());
        FrameLayout container = (FrameLayout) page.getChildAt(0);
        assertSame(webView, page.getChildAt(1));
        assertTrue(container.getChildAt(0) instanceof SurfaceView);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
        assertEquals(640, params.width);
        assertEquals(360, params.height);
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);

        view.closeOverlayView(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, page.getChildCount());
        assertSame(webView, page.getChildAt(0));
    }

    @Test
    public void overlayGoesIntoContentViewWithoutWebView() {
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
}
