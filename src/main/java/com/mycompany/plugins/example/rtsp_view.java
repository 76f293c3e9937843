/*
 * Writes byte arrays to files and shows a decoded H.264 video surface underneath the app's
 * WebView. showOverlayView posts its view work to the main thread. There it finds the ViewGroup
 * that directly holds a WebView, inserts a FrameLayout with an OverlaySurfaceView at child index
 * 0, and passes on the video size. The view builds its H264Decoder only in surfaceCreated. Until
 * then, submitH264Data logs and drops frames, and setVideoResolution only stores the size for the
 * decoder to pick up later. closeOverlayView stops the decoder and detaches the container through
 * the same main-thread handler, so a show and a close queued in that order run in that order.
 */
package com.mycompany.plugins.example;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class rtsp_view {

    private static final String TAG = "RtspView";

    /**
     * Created and cleared only inside main-thread posts; cleared on close only when it was
     * actually attached to a parent.
     */
    private FrameLayout overlayContainer;
    /**
     * Flipped on the caller's thread before any work is posted, so a second show (or close)
     * arriving while the first is still queued returns at once instead of adding another
     * container.
     */
    private boolean isOverlayShowing = false;
    private OverlaySurfaceView overlaySurfaceView;
    /**
     * Created lazily on the first show or close and then reused, so every posted task goes to the
     * same main-looper queue in call order.
     */
    private Handler mainHandler;

    // 颜色循环相关
    private int currentColorIndex = 0;
    private String[] colorNames = {"红色", "绿色", "蓝色", "黄色", "品红", "青色"};
    private int[] colors = {
            Color.RED, Color.GREEN, Color.BLUE,
            Color.YELLOW, Color.MAGENTA, Color.CYAN
    };

    /**
     * Returns 1 when the bytes were written and 0 for bad arguments, a failed directory creation,
     * a refused overwrite or an IOException. Missing parent directories are created first.
     */
    public int writeBinaryChunkByJava(String url, byte[] data, int length, boolean isClear, boolean isAppend) {
        Log.i(TAG, "开始写入二进制数据块到: " + url + ", 数据长度: " + length + ", 是否覆盖: " + isClear + ", 是否追加: " + isAppend);
        if (url == null || url.isEmpty() || data == null || length <= 0) {
            Log.e(TAG, "参数无效: url=" + url + ", data=" + (data == null ? "null" : "not null") + ", length=" + length);
            return 0;
        }
        // The length is clipped to the array, so a request for 100 bytes with a 64-byte array
        // writes 64 bytes rather than throwing.
        int realLength = Math.min(length, data.length);
        File file = new File(url);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            boolean created = dir.mkdirs();
            if (!created) {
                Log.e(TAG, "创建目录失败: " + dir.getAbsolutePath());
                return 0;
            }
        }
        // 检查文件存在性
        if (!isAppend && file.exists() && !isClear) {
            // An existing file is left alone only when neither appending nor clearing; with
            // isAppend true the existence check is skipped and the file is extended.
            Log.i(TAG, "文件已存在且不需要覆盖: " + url);
            return 0;
        }
        FileOutputStream fos = null;
        try {
            // The append flag decides between extending the file and truncating it to zero before
            // writing; either way a missing file is created.
            fos = new FileOutputStream(file, isAppend);
            fos.write(data, 0, realLength);
            fos.flush();
            Log.i(TAG, "成功写入二进制数据块到: " + url + ", 实际数据长度: " + realLength + ", 是否追加模式: " + isAppend);
            return 1;
        } catch (IOException e) {
            Log.e(TAG, "写入文件时发生错误: " + e.getMessage(), e);
            return 0;
        } finally {
            // Closing in finally releases the stream even after a failed write; a close error is
            // only logged and does not change the already chosen return value.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(TAG, "关闭文件流时发生错误: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Behaves like writeBinaryChunkByJava with isAppend false: the same validation, clipping and
     * 1/0 result, and the file is always replaced from the start.
     */
    public int writeBinaryByJava(String url, byte[] data, int length, boolean isClear) {
        Log.i(TAG, "开始写入二进制数据到: " + url + ", 数据长度: " + length+", 是否覆盖: " + isClear);
        if (url == null || url.isEmpty() || data == null || length <= 0) {
            Log.e(TAG, "参数无效: url=" + url + ", data=" + (data == null ? "null" : "not null") + ", length=" + length);
            return 0;
        }
        int realLength = Math.min(length, data.length);
        File file = new File(url);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            boolean created = dir.mkdirs();
            if (!created) {
                Log.e(TAG, "创建目录失败: " + dir.getAbsolutePath());
                return 0;
            }
        }

        // 检查文件存在性
        if ( file.exists() && !isClear) {
            // Without isClear an existing file is never overwritten and the call reports 0, even
            // though nothing went wrong.
            Log.i(TAG, "文件已存在且不需要覆盖: " + url);
            return 0;
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file); // 不追加，总是覆盖
            fos.write(data, 0, realLength);
            fos.flush();
            Log.i(TAG, "成功写入二进制数据到: " + url + ", 实际数据长度: " + realLength);
            return 1;
        } catch (IOException e) {
            Log.e(TAG, "写入文件时发生错误: " + e.getMessage(), e);
            return 0;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(TAG, "关闭文件流时发生错误: " + e.getMessage(), e);
                }
            }
        }
    }


    /**
     * x and y become the container's left and top margins inside the found parent, and width and
     * height become its size; the video parameters are only forwarded to the surface view.
     */
    public void showOverlayView(Activity activity, int x, int y, int width, int height, int videoWidth, int videoHeight, int fps) {
        if (isOverlayShowing) {
            return;
        }
        isOverlayShowing = true;

        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }

        // Every view operation runs inside this post because views may only be touched on the UI
        // thread, while this method can be called from any thread.
        mainHandler.post(() -> {
            try {
                // 获取根视图和WebView父容器
                ViewGroup rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
                // When no WebView is found the activity's content root is used, so the overlay
                // still appears, just not necessarily beneath the web content.
                ViewGroup webViewParent = findWebViewParent(rootView);

                if (webViewParent == null) {
                    Log.w(TAG, "🔧 未找到WebView父容器，使用根视图作为备选");
                    webViewParent = rootView;
                } else {
                    Log.i(TAG, "🔧 RTSP找到WebView父容器: " + webViewParent.getClass().getSimpleName());
                }

                // Final copies are needed because the nested validation lambda captures them after
                // the outer locals have been reassigned.
                final ViewGroup finalWebViewParent = webViewParent;

                // 创建容器
                overlayContainer = new FrameLayout(activity);
                final FrameLayout finalContainer = overlayContainer;
                overlayContainer.setBackgroundColor(Color.TRANSPARENT);

                // 创建Surface视图
                overlaySurfaceView = new OverlaySurfaceView(activity);
                overlayContainer.addView(overlaySurfaceView);

                // 设置位置
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
                layoutParams.leftMargin = x;
                layoutParams.topMargin = y;
                overlayContainer.setLayoutParams(layoutParams);

                // 关键：始终添加到最底层（index=0），确保HTML在上层
                finalWebViewParent.addView(overlayContainer, 0);

                Log.i(TAG, "🔧 RTSP容器已添加到最底层（index=0），和相机预览完全一致");
                Log.i(TAG, "✅ RTSP SurfaceView在下层，HTML在上层");

                // 延迟验证位置
                mainHandler.post(() -> {
                    // 验证容器的绝对位置（相对于屏幕）
                    int[] location = new int[2];
                    // This nested post runs after the current message finishes, so the container
                    // is already attached. Layout may still be pending, in which case the reported
                    // size can be 0. The deviation compares screen position with the requested
                    // margins: a container at screen (0,124) requested at (0,100) logs Y=24.
                    finalContainer.getLocationOnScreen(location);

                    Log.i(TAG, "=== 🔧 RTSP容器层级验证 ===");
                    Log.i(TAG, String.format("屏幕绝对位置: (%d, %d)", location[0], location[1]));
                    Log.i(TAG, String.format("容器实际尺寸: %dx%d", finalContainer.getWidth(), finalContainer.getHeight()));
                    Log.i(TAG, String.format("预期位置: (%d, %d)", x, y));
                    Log.i(TAG, String.format("位置偏差: X轴=%d, Y轴=%d", location[0] - x, location[1] - y));
                    Log.i(TAG, String.format("视频参数: %dx%d@%dfps", videoWidth, videoHeight, fps));
                    Log.i(TAG, String.format("父容器子视图数量: %d", finalWebViewParent.getChildCount()));

                    int rtspContainerIndex = finalWebViewParent.indexOfChild(finalContainer);
                    Log.i(TAG, String.format("RTSP容器在父容器中的索引: %d", rtspContainerIndex));

                    // SurfaceView层级验证
                    Log.i(TAG, "=== 🔧 SurfaceView层级详细验证 ===");
                    if (overlaySurfaceView != null) {
                        Log.i(TAG, "SurfaceView类型: " + overlaySurfaceView.getClass().getSimpleName());
                        Log.i(TAG, "SurfaceHolder格式: " + overlaySurfaceView.getHolder().getSurfaceFrame());
                        Log.i(TAG, "父容器类型: " + finalWebViewParent.getClass().getSimpleName());

                        // 验证层级顺序
                        int childCount = finalWebViewParent.getChildCount();
                        // Lists the parent's children in drawing order so the log shows where the
                        // container sits relative to the WebView.
                        for (int i = 0; i < childCount; i++) {
                            View child = finalWebViewParent.getChildAt(i);
                            String childType = child.getClass().getSimpleName();
                            boolean isRtspContainer = (child == finalContainer);
                            Log.i(TAG, String.format("子视图[%d]: %s %s", i, childType, isRtspContainer ? "(RTSP容器)" : ""));
                        }

                        // 验证ZOrder设置
                        try {
                            // 无法直接获取ZOrder值，但可以通过预期行为验证
                            Log.i(TAG, "✅ SurfaceView ZOrder验证: 应该在下层，HTML在上层");
                        } catch (Exception e) {
                            Log.w(TAG, "无法验证ZOrder设置: " + e.getMessage());
                        }
                    }

                    Log.i(TAG, "=== 🔧 RTSP层级验证结束 ===");
                });

                Log.i(TAG, "✅ RTSP背景层显示完成，层级已修复");

            } catch (Exception e) {
                Log.e(TAG, "显示RTSP背景层失败", e);
            }

            // 设置视频分辨率和帧率
            setVideoResolution(videoWidth, videoHeight, fps);
        });
    }

    // 查找WebView父容器的辅助方法
    private ViewGroup findWebViewParent(ViewGroup root) {
        // Depth-first search that returns the ViewGroup whose direct child has a simple class name
        // containing "WebView", taking the first match in child order. It returns null when none
        // exists. The name test comes before recursion, so the search never descends into the
        // WebView itself.
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child.getClass().getSimpleName().contains("WebView")) {
                Log.i(TAG, "🔍 找到WebView: " + child.getClass().getSimpleName());
                return root;
            }
            if (child instanceof ViewGroup) {
                ViewGroup result = findWebViewParent((ViewGroup) child);
                if (result != null) return result;
            }
        }
        return null;
    }

    public void closeOverlayView(Activity activity) {
        if (!isOverlayShowing) {
            return;
        }
        isOverlayShowing = false;

        // 确保在主线程执行
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }

        mainHandler.post(() -> {
            try {
                if (overlaySurfaceView != null) {
                    // Stopping the decoder first ends decoding before the surface goes away;
                    // stopDecoder nulls the field, so a later surfaceDestroyed call does nothing.
                    overlaySurfaceView.stopDecoder();
                }

                if (overlayContainer != null && overlayContainer.getParent() != null) {
                    // 从父容器中移除
                    ((ViewGroup) overlayContainer.getParent()).removeView(overlayContainer);
                    // The container is cleared only when it had a parent; a container that was
                    // never attached keeps its reference.
                    overlayContainer = null;
                }

                overlaySurfaceView = null;

                Log.i(TAG, "原生覆盖层已关闭");
            } catch (Exception e) {
                Log.e(TAG, "关闭原生覆盖层失败", e);
            }
        });
    }

    /**
     * Frames are dropped with a log line whenever no overlay exists, for example before show or
     * after close.
     */
    public void submitH264Data(byte[] h264Data) {
        if (overlaySurfaceView != null) {
            overlaySurfaceView.submitH264Data(h264Data);
        } else {
            Log.e(TAG, "无法提交H.264数据，SurfaceView未初始化");
        }
    }

    public void setVideoResolution(int width, int height, int fps) {
        if (overlaySurfaceView != null) {
            overlaySurfaceView.setVideoSize(width, height, fps);
            Log.i(TAG, "视频分辨率已设置: " + width + "x" + height);
        } else {
            Log.e(TAG, "无法设置视频分辨率，SurfaceView未初始化");
        }
    }

    // 内部SurfaceView类
    private class OverlaySurfaceView extends SurfaceView implements SurfaceHolder.Callback, H264Decoder.DecoderCallback {

        /**
         * Owned by this view: assigned only in surfaceCreated and released in stopDecoder, so it
         * is null whenever no valid surface is attached.
         */
        private H264Decoder mDecoder;
        private Paint mPaint;
        private Rect mDstRect;
        /**
         * These defaults reach the decoder only if surfaceCreated fires before any setVideoSize
         * call.
         */
        private int mVideoWidth = 3840;  // 默认4K分辨率宽度
        private int mVideoHeight = 2160; // 默认4K分辨率高度
        private int mFps = 30;   // 默认30fps

        public OverlaySurfaceView(Context context) {
            super(context);
            init();
        }

        private void init() {
            SurfaceHolder holder = getHolder();
            holder.addCallback(this);

            // 确保HTML在上层，RTSP在下层
            setZOrderOnTop(false);          // 确保不在顶层
            // A media-overlay surface is placed above other SurfaceViews of the window but still
            // behind the window's own views, which lets the WebView draw on top.
            setZOrderMediaOverlay(true);   // 在媒体层叠加

            // 使用不透明的Surface格式
            holder.setFormat(PixelFormat.OPAQUE);

            Log.i(TAG, "🔧 RTSP SurfaceView修复: setZOrderOnTop(false) + setZOrderMediaOverlay(true)");
            Log.i(TAG, "🎨 RTSP层级设置: Native在下层，HTML在上层，允许透明穿透");

            // 设置布局参数，填满容器
            setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mDstRect = new Rect();

            Log.i(TAG, "✅ RTSP OverlaySurfaceView层级修复完成，与相机预览完全一致");
        }

        /**
         * Non-positive sizes are rejected as a whole, leaving the previous values; fps is stored
         * unchecked. A live decoder is updated at once, otherwise surfaceCreated applies the
         * stored values.
         */
        public void setVideoSize(int width, int height, int fps) {
            if (width > 0 && height > 0) {
                Log.i(TAG, "设置视频尺寸: " + width + "x" + height);
                mVideoWidth = width;
                mVideoHeight = height;
                mFps = fps;

                if (mDecoder != null) {
                    mDecoder.setVideoSize(width, height, fps);
                }
                updateDestinationRect();
            } else {
                Log.e(TAG, "无效的视频尺寸: " + width + "x" + height);
            }
        }

        /**
         * Returns before the view has been laid out. Otherwise the rectangle is always the full
         * view bounds, whatever the video size, e.g. (0,0,800,450) for an 800x450 view.
         */
        private void updateDestinationRect() {
            if (getWidth() == 0 || getHeight() == 0) {
                return;
            }

            int containerWidth = getWidth();
            int containerHeight = getHeight();

            // 显示区域完全填满容器，不做额外的坐标偏移
            // 严格对齐：左上角(0,0)，右下角(width,height)
            mDstRect.set(0, 0, containerWidth, containerHeight);

            // 添加详细的坐标对齐信息
            Log.i(TAG, "=== 📺 RTSP视频严格坐标对齐 ===");
            Log.i(TAG, "容器尺寸: " + containerWidth + "x" + containerHeight);
            Log.i(TAG, "视频显示区域: " + mDstRect.toString());
            Log.i(TAG, "原始视频尺寸: " + mVideoWidth + "x" + mVideoHeight);
            Log.i(TAG, "填充模式: 完全填满容器，严格坐标对齐");
            Log.i(TAG, "=== 📺 坐标对齐信息结束 ===");
        }

        // 提交H.264数据到解码器
        public void submitH264Data(byte[] h264Data) {
            // Forwards the buffer unchanged; without a decoder (no surface yet, or already
            // destroyed) the data is lost.
            if (mDecoder != null) {
                mDecoder.queueH264Data(h264Data);
            } else {
                Log.e(TAG, "无法提交H.264数据，解码器未初始化");
            }
        }

        @Override
        public void surfaceCreated(@NonNull SurfaceHolder holder) {
            Log.i(TAG, "SurfaceView创建");

            try {
                // 确保Surface有效
                Surface surface = holder.getSurface();
                if (surface != null && surface.isValid()) {
                    Log.i(TAG, "Surface已创建并有效: " + surface);

                    // Any previous decoder is stopped before a new one is made, so at most one
                    // decoder renders into the surface at a time.
                    if (mDecoder != null) {
                        mDecoder.stop(); // 停止并释放之前的解码器
                        mDecoder = null;
                    }

                    // 直接使用Surface创建解码器
                    mDecoder = new H264Decoder(surface);
                    mDecoder.setCallback(this);
                    mDecoder.setVideoSize(mVideoWidth, mVideoHeight, mFps);
                    
                    // 启用异步模式
                    mDecoder.setAsyncMode(true);
                    mDecoder.start();
                    Log.i(TAG, "解码器已创建并启动，使用异步模式，Surface: " + surface);

                    // 验证Surface状态
                    if (!surface.isValid()) {
                        Log.e(TAG, "解码器启动后Surface变为无效，尝试重新创建");
                        stopDecoder();
                        surface = holder.getSurface();
                        if (surface != null && surface.isValid()) {
                            mDecoder = new H264Decoder(surface);
                            mDecoder.setCallback(this);
                            mDecoder.setVideoSize(mVideoWidth, mVideoHeight, mFps);
                            mDecoder.setAsyncMode(true);
                            mDecoder.start();
                            Log.i(TAG, "解码器已重新创建并启动");
                        }
                    }
                } else if (surface == null) {
                    Log.e(TAG, "Surface为null，无法创建解码器");
                } else {
                    Log.e(TAG, "Surface无效，无法创建解码器");
                }
            } catch (Exception e) {
                // A failure here is only logged; mDecoder is left as it was when the exception
                // occurred.
                Log.e(TAG, "创建解码器失败: " + e.getMessage(), e);
            }
        }

        @Override
        public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
            Log.i(TAG, "SurfaceView改变: " + width + "x" + height);
            // Recalculated from the view's own width and height, not from the width and height
            // parameters of this callback.
            updateDestinationRect();
        }

        @Override
        public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
            // The decoder renders into this surface, so it is released here; the next
            // surfaceCreated builds a fresh one from the stored size.
            Log.i(TAG, "SurfaceView销毁");

            // 释放解码器
            stopDecoder();
        }

        // 提供停止解码器的公共方法
        public void stopDecoder() {
            // Safe to call repeatedly: after the first call the field is null and later calls do
            // nothing.
            if (mDecoder != null) {
                mDecoder.stop();
                mDecoder = null;
            }
        }

        // 获取当前帧率
        public float getCurrentFps() {
            // Reports 0 when no decoder exists, so callers cannot tell that case from a stalled
            // stream.
            return mDecoder != null ? mDecoder.getCurrentFps() : 0;
        }

        public float getCurrentDynamicFps() {
            return mDecoder != null ? mDecoder.getCurrentDynamicFps() : 0;
        }

        // H264Decoder.DecoderCallback接口实现
        @Override
        public void onFrameRateUpdate(float fps) {
            Log.d(TAG, "帧率更新回调: " + fps + " fps");
        }

        @Override
        public void onVideoSizeChanged(int width, int height) {
            // 视频尺寸变化时更新显示区域
            if (width != mVideoWidth || height != mVideoHeight) {
                mVideoWidth = width;
                mVideoHeight = height;
                updateDestinationRect();
                Log.i(TAG, "视频尺寸变化回调: " + width + "x" + height);
            }
        }

    }

    /**
     * Returns 0 when no overlay is showing; otherwise delegates to the decoder through the view.
     */
    public float getCurrentFrameRate() {
        if (overlaySurfaceView != null) {
            return overlaySurfaceView.getCurrentFps();
        }
        return 0;
    }

    public float getCurrentDynamicFrameRate() {
        if (overlaySurfaceView != null) {
            return overlaySurfaceView.getCurrentDynamicFps();
        }
        return 0;
    }
    
    /**
     * The outer class reads the inner view's private decoder field directly to tell "no decoder"
     * apart from a real rate. The dynamic rate is labelled as the target and getCurrentFps as the
     * actual rate.
     */
    public String getBufferStatus() {
        if (overlaySurfaceView != null && overlaySurfaceView.mDecoder != null) {
            return "目标帧率: " + overlaySurfaceView.getCurrentDynamicFps() + " fps, " +
                   "实际帧率: " + overlaySurfaceView.getCurrentFps() + " fps";
        }
        return "解码器未初始化";
    }
    
}
