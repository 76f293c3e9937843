/*
 * Decodes H.264 data that a caller pushes in, using an Android MediaCodec decoder that renders
 * straight to a Surface, in either a callback-driven (async) mode or a thread-polled (sync) mode.
 * queueH264Data copies each frame into a bounded queue, and the codec side drains it, asking
 * FrameRateController.shouldProcessNextFrame before each submission and calling onFrameConsumed
 * after it. Every rendered frame passes through updateFrameStats. About once a second, that method
 * measures the fps, notifies the DecoderCallback and pushes the CalculateTargetFps target back
 * into the controller. Setup runs start, then initDecoder, then configureAsyncDecoder or
 * configureSyncDecoder. stop empties the queue, releases the codec and zeroes the counters. The
 * caller thread, the codec callback thread and the helper threads all share these fields, and only
 * the queue and mIsRunning are thread-safe types.
 */
package com.mycompany.plugins.example;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * H.264硬件解码器类
 * 使用Android MediaCodec API实现硬件H.264解码
 * 支持动态帧率调整、帧间隔控制和丢帧机制
 */
public class H264Decoder {
    private static final String TAG = "H264Decoder";

    /**
     * Codec currently in use, or null between a release and the next initDecoder. The decode and
     * monitor threads compare it against the codec they captured, so that they exit once it is
     * replaced or cleared.
     */
    private MediaCodec mDecoder;
    /**
     * Rebuilt by every initDecoder from the current width and height. configureAsyncDecoder raises
     * its max input size before configure reads it.
     */
    private MediaFormat mFormat;
    /**
     * Render target passed to configure. start and both configure methods refuse to continue while
     * it is null or invalid.
     */
    private Surface mSurface;

    // 视频参数
    private int mVideoWidth = 1920; // 默认分辨率，会根据实际视频流更新
    /**
     * Width and height go into the MediaFormat on the next initDecoder. onOutputFormatChanged
     * overwrites them with the size the codec reports.
     */
    private int mVideoHeight = 1080;
    /**
     * Source frame rate. init seeds both pacing helpers with it, setVideoSize replaces it, and
     * updateDynamicFrameRate compares the current target against it for logging.
     */
    private int mFps = 30; // 视频帧率

    /**
     * Set to true only after configure and start succeed, and cleared by releaseDecoder.
     * setVideoSize and setAsyncMode read it to decide whether a codec must be torn down, and the
     * monitor thread loops only while it is true.
     */
    private boolean mIsDecoderConfigured = false;
    /**
     * Serves as both the queue capacity and the overflow threshold in queueH264Data. The queue's
     * field initializer reads it, so it must stay declared above that initializer.
     */
    private int buf_queue_num = 360;

    // 解码队列
    private final LinkedBlockingQueue<byte[]> mDataQueue = new LinkedBlockingQueue<>(
            buf_queue_num);

    // 解码线程控制
    private volatile boolean mIsRunning = false;
    /**
     * Selects the mode that the next initDecoder configures. It defaults to false, so start uses
     * the sync decode thread unless setAsyncMode(true) ran first.
     */
    private boolean mIsAsync = false;

    // 帧率控制器
    private FrameRateController mFrameRateController;
    // 帧间隔计算器
    private CalculateTargetFps mFpsCalculator;

    // 统计信息
    private long mLastStatTime = 0;
    /**
     * Number of frames rendered since mLastStatTime. updateFrameStats zeroes both once a window of
     * at least 1000 ms closes.
     */
    private int mFrameCount = 0;
    /**
     * Rate from the last completed window. It stays 0 until the first window closes and again
     * after reset.
     */
    private float mCurrentFps = 0.0f;

    // 帧间隔过大检测
    private long mLastFrameTimestamp = 0; // 最后一帧的时间戳
    /**
     * Limit in milliseconds used by the async callbacks and the monitor thread, and only to decide
     * when to log a warning. Nothing is dropped or reset because of it.
     */
    private long mFrameIntervalThreshold = 300; // 帧间隔阈值, 默认300ms
    // 统计字段
    private long mTotalFramesReceived = 0;
    /**
     * Counts frames evicted on queue overflow. Together with mTotalFramesReceived it gives the
     * drop percentage in the overflow warning.
     */
    private long mTotalFramesDropped = 0;
    private long mLastQueueLogTime = 0;
    /**
     * Time of the last async input callback that actually submitted data. Callbacks that submit
     * empty buffers leave it unchanged, so the monitor reports a quiet source as an input delay.
     */
    private long mLastInputLogTime = 0;
    /**
     * Time at which the most recent async output callback started. The monitor thread measures
     * output staleness from this value.
     */
    private long mLastOutputLogTime = 0;

    // 回调接口
    private DecoderCallback mCallback;

    /**
     * 解码器回调接口
     */
    public interface DecoderCallback {
        /**
         * Invoked from the async onOutputFormatChanged handler on the codec callback thread, and
         * only when the reported size differs from the stored one.
         */
        void onVideoSizeChanged(int width, int height);

        /**
         * Invoked from updateFrameStats at most once per window of at least one second. It runs on
         * the codec callback thread in async mode and on the decode thread in sync mode.
         */
        void onFrameRateUpdate(float fps);
    }

    /**
     * 构造函数
     * 
     * @param surface 用于渲染视频的Surface
     */
    public H264Decoder(Surface surface) {
        this.mSurface = surface;
        // surface may be null here. start then logs and returns without creating a codec.
        init();
    }

    /**
     * 初始化
     */
    private void init() {
        // 重置统计数据
        mLastStatTime = System.currentTimeMillis();
        mFrameCount = 0;
        mCurrentFps = 0.0f;
        mLastFrameTimestamp = 0;
        mTotalFramesReceived = 0;
        mTotalFramesDropped = 0;
        mLastQueueLogTime = 0;

        // 初始化帧率控制器
        mFrameRateController = new FrameRateController();
        // Source rate and render rate both start at mFps, which is 30 unless changed. setVideoSize
        // later updates only the calculator, so the controller's rate afterwards changes only
        // through updateDynamicFrameRate.
        mFrameRateController.setTargetFrameRate(mFps, mFps); // 使用视频源帧率和渲染帧率

        // 初始化帧间隔计算器
        mFpsCalculator = new CalculateTargetFps(mFps); // 使用视频源帧率作为默认帧率

        Log.i(TAG, "H264Decoder初始化完成");
    }

    /**
     * 重置解码器
     */
    public void reset() {
        // Leaves the codec and the queue untouched and only restarts pacing and statistics. stop
        // calls stopDecoder before this to empty the queue.
        if (mFrameRateController != null) {
            mFrameRateController.reset();
        }
        if (mFpsCalculator != null) {
            mFpsCalculator.reset();
        }
        mLastStatTime = System.currentTimeMillis();
        mFrameCount = 0;
        mCurrentFps = 0.0f;
        mLastFrameTimestamp = 0;
        mTotalFramesReceived = 0;
        mTotalFramesDropped = 0;
        mLastQueueLogTime = 0;

        Log.i(TAG, "H264Decoder已重置");
    }

    /**
     * 设置回调
     */
    public void setCallback(DecoderCallback callback) {
        mCallback = callback;
    }

    /**
     * 设置视频尺寸
     * 
     * @param width  视频宽度
     * @param height 视频高度
     */
    public void setVideoSize(int width, int height, int fps) {
        // The whole call is ignored if either dimension is not positive. fps is not checked and
        // goes straight into mFps and the calculator.
        if (width > 0 && height > 0) {
            Log.i(TAG, "设置视频尺寸: " + width + "x" + height + ",fps:" + fps);

            // 更新视频参数
            mVideoWidth = width;
            mVideoHeight = height;
            mFps = fps;

            if (mFpsCalculator != null) {
                mFpsCalculator.setDefaultFps(fps);
            }

            // 如果解码器已经配置，需要重新配置
            if (mIsDecoderConfigured) {
                // A configured codec is rebuilt so that the new size reaches the format. Because
                // releaseDecoder empties the queue, frames queued before the change are discarded.
                releaseDecoder();
                initDecoder();
            }
        } else {
            Log.e(TAG, "无效的视频尺寸: " + width + "x" + height);
        }
    }

    /**
     * 设置帧间隔阈值
     * 
     * @param threshold 帧间隔阈值(毫秒)
     */
    public void setFrameIntervalThreshold(long threshold) {
        // Changes only when warnings are logged. A value of 0 or less makes every measured
        // interval exceed it.
        this.mFrameIntervalThreshold = threshold;
    }

    /**
     * 添加H.264视频数据
     * 
     * @param data H.264数据
     */
    public void queueH264Data(byte[] data) {
        // Empty input returns before it is counted, so it affects neither the statistics nor the
        // pacing helpers.
        if (data == null || data.length == 0) {
            return;
        }

        // 记录接收帧数
        mTotalFramesReceived++;

        // 通知帧率控制器帧已接收
        if (mFrameRateController != null) {
            // Both helpers are notified before the overflow check, so a frame that later causes an
            // eviction still counts as received.
            mFrameRateController.onFrameReceived();
        }

        // 记录帧到达，用于动态帧间隔计算
        if (mFpsCalculator != null) {
            // 我们没有精确的间隔信息，但可以记录帧的到达
            mFpsCalculator.onNewFrame(-1);
        }

        // 如果队列已满，丢弃最旧的帧
        if (mDataQueue.size() >= buf_queue_num) {
            // Evicts the oldest frame. For example, with 360 frames waiting, a new arrival polls
            // the head, raises the dropped count to 1 and is then offered, so the queue holds 360
            // again.
            mDataQueue.poll();
            mTotalFramesDropped++;

            // 每丢弃10帧记录一次日志
            if (mTotalFramesDropped % 10 == 0) {
                // Logs on every tenth drop. For example, 10 dropped out of 400 received prints
                // 2.50%. The received count was incremented above, so the divisor is at least 1.
                Log.w(TAG, String.format("解码队列溢出: 已丢弃 %d 帧，总接收 %d 帧，丢帧率 %.2f%%",
                        mTotalFramesDropped, mTotalFramesReceived,
                        mTotalFramesDropped * 100.0f / mTotalFramesReceived));
            }
        }

        // 每5秒更新一次队列日志时间
        long now = System.currentTimeMillis();
        if (now - mLastQueueLogTime > 5000) {
            mLastQueueLogTime = now;
        }

        // 复制数据，避免外部修改
        byte[] dataCopy = new byte[data.length];
        // Private copy, so the caller may reuse its array as soon as this returns.
        System.arraycopy(data, 0, dataCopy, 0, data.length);

        try {
            // offer does not block. If another producer fills the queue first, it returns false
            // and this frame is not queued.
            mDataQueue.offer(dataCopy);
        } catch (Exception e) {
            Log.e(TAG, "添加数据到队列失败", e);
        }
    }

    /**
     * 开始解码
     */
    public void start() {
        // Does not check whether a codec is already running. A second call rebuilds the codec,
        // because initDecoder releases any existing one first.
        if (mSurface == null) {
            Log.e(TAG, "Surface未初始化，无法启动解码器");
            return;
        }

        initDecoder();
    }

    /**
     * 停止解码
     */
    public void stop() {
        // Order matters. stopDecoder ends the sync loop and empties the queue, releaseDecoder
        // stops and frees the codec and ends the monitor loop, and reset then zeroes the counters.
        stopDecoder();
        releaseDecoder();
        reset();
    }

    /**
     * 获取当前帧率
     * 
     * @return 当前帧率
     */
    public float getCurrentFps() {
        // Measured over rendered frames only, so empty and end-of-stream outputs do not count
        // toward it.
        return mCurrentFps;
    }

    /**
     * 获取当前动态计算的帧率
     * 
     * @return 动态计算的帧率
     */
    public float getCurrentDynamicFps() {
        if (mFpsCalculator != null) {
            // The calculator returns an int, widened to float here. init always creates the
            // calculator, so the mFps fallback applies only if it were null.
            return mFpsCalculator.getTargetFps(); // 使用getTargetFps()方法
        }
        return mFps; // 默认返回视频源帧率
    }

    /**
     * 初始化解码器
     */
    private void initDecoder() {
        // Releases any current codec, creates a new AVC decoder, builds a format from the stored
        // size and hands off to the mode-specific configuration. Only the IOException from
        // createDecoderByType is caught here, and in that case mDecoder stays null.
        try {
            Log.i(TAG, "开始初始化H.264解码器, 目标分辨率: " + mVideoWidth + "x" + mVideoHeight);

            // 创建H.264解码器，先释放之前的解码器
            if (mDecoder != null) {
                releaseDecoder();
            }
            mDecoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);

            // 配置解码器
            mFormat = MediaFormat.createVideoFormat(
                    MediaFormat.MIMETYPE_VIDEO_AVC, mVideoWidth, mVideoHeight);

            // 添加视频格式优化
            mFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1024 * 1024);

            // 添加解码器优化
            mFormat.setInteger(MediaFormat.KEY_PRIORITY, 0); // 实时优先级
            try {
                mFormat.setInteger(MediaFormat.KEY_OPERATING_RATE, Short.MAX_VALUE); // 使用最大可能值
            } catch (Exception e) {
                Log.w(TAG, "不支持设置最大处理速率: " + e.getMessage());
            }

            // The timing covers only the configure step, not codec creation.
            long startTime = System.currentTimeMillis();

            // The async path takes buffers through codec callbacks; the sync path runs its own
            // decode thread.
            if (mIsAsync) {
                // 使用异步模式解码
                configureAsyncDecoder();
            } else {
                // 使用同步模式解码
                configureSyncDecoder();
            }

            long endTime = System.currentTimeMillis();
            Log.i(TAG, "解码器初始化成功，耗时: " + (endTime - startTime) + " ms, 分辨率: " + mVideoWidth + "x"
                    + mVideoHeight + ", 模式: " + (mIsAsync ? "异步" : "同步"));

        } catch (IOException e) {
            Log.e(TAG, "初始化解码器失败", e);
        }
    }

    /**
     * Expects initDecoder to have created mDecoder and built mFormat. MediaCodec enters async mode
     * only if setCallback is called before configure, which this method does.
     */
    private void configureAsyncDecoder() {
        try {
            if (mSurface == null) {
                Log.e(TAG, "Surface为null，无法配置解码器");
                return;
            }

            if (!mSurface.isValid()) {
                Log.e(TAG, "Surface无效，无法配置解码器");
                return;
            }

            // 如果解码器已经配置，可能需要重新配置
            if (mIsDecoderConfigured) {
                // initDecoder releases before calling this method, which clears the flag. This
                // branch therefore runs only if the flag was set some other way, and it re-enters
                // initDecoder with the flag cleared.
                Log.w(TAG, "解码器已经配置，先释放再重新配置");
                releaseDecoder();
                initDecoder(); // 重新初始化
                return;
            }

            Log.d(TAG, "开始配置异步解码器，Surface: " + mSurface + ", 有效: " + mSurface.isValid());

            // 用于跟踪计时和状态
            final long[] lastOutputTime = { 0 };
            // Single-element arrays act as mutable counters that the anonymous callback can
            // capture, since captured locals must be effectively final. Each configured codec gets
            // a fresh set.
            final int[] consecutiveDelays = { 0 };
            final int[] outputBufferCount = { 0 };
            final int[] inputBufferCount = { 0 };
            final int[] tryAgainCount = { 0 };
            final long[] lastInputCallTime = { 0 };

            mDecoder.setCallback(new MediaCodec.Callback() {
                @Override
                public void onInputBufferAvailable(MediaCodec codec, int index) {
                    // Every available input index has to go back through queueInputBuffer. This
                    // handler submits either a queued frame or a zero-length buffer so that the
                    // codec keeps offering the index.
                    try {
                        long startTime = System.currentTimeMillis();
                        long currentTime = System.currentTimeMillis();
                        long interval = currentTime - lastInputCallTime[0];
                        lastInputCallTime[0] = currentTime;

                        // 获取输入缓冲区
                        ByteBuffer inputBuffer = codec.getInputBuffer(index);
                        // On a null buffer the handler returns without queueing, so this index is
                        // not handed back to the codec.
                        if (inputBuffer == null) {
                            Log.e(TAG, "获取输入缓冲区失败，索引: " + index);
                            return;
                        }

                        // 检查是否应该处理下一帧
                        if (mFrameRateController != null && !mFrameRateController.shouldProcessNextFrame()) {
                            // 跳过当前帧，提交空缓冲区
                            try {
                                // While the controller says to wait, the buffer goes back empty
                                // and the callback thread sleeps 2 ms. That sleep also delays
                                // output callbacks delivered on the same thread.
                                codec.queueInputBuffer(index, 0, 0, 0,
                                        0);
                                Thread.sleep(2);
                            } catch (IllegalStateException e) {
                                Log.e(TAG, "提交空缓冲区失败，解码器可能处于无效状态", e);
                            }
                            return;
                        }

                        // 检查是否有帧间隔过大
                        byte[] data = mDataQueue.poll();
                        if (data != null) {

                            // 计算帧间隔
                            long currentTimestamp = System.currentTimeMillis();

                            // 记录帧处理时间
                            mLastInputLogTime = startTime;

                            // The first frame after a reset has no previous timestamp, so no
                            // interval is measured. With a 300 ms threshold, two frames submitted
                            // 450 ms apart are logged.
                            if (mLastFrameTimestamp > 0) {
                                long frameInterval = currentTimestamp - mLastFrameTimestamp;
                                // 如果帧间隔过大，记录日志
                                if (frameInterval > mFrameIntervalThreshold) {
                                    Log.i(TAG, "解码帧间隔过大: " + frameInterval + " ms，当前时间戳: " + currentTimestamp);
                                }
                            }
                            mLastFrameTimestamp = currentTimestamp;

                            // 获取输入缓冲区并填充数据
                            inputBuffer.clear();
                            // put throws BufferOverflowException for a frame larger than the
                            // buffer. The outer catch logs it, and the index is not queued.
                            inputBuffer.put(data);

                            // 使用系统时间作为时间戳
                            long presentationTimeUs = System.nanoTime() / 1000;

                            // The presentation time is System.nanoTime in microseconds at
                            // submission, not a timestamp from the stream, so output timing
                            // follows when each frame was submitted.
                            try {
                                // 提交数据
                                codec.queueInputBuffer(index, 0, data.length,
                                        presentationTimeUs, 0);
                                // Counts only submissions that carried data, never the empty
                                // buffers.
                                inputBufferCount[0]++;

                                // 通知帧率控制器帧已处理
                                if (mFrameRateController != null) {
                                    mFrameRateController.onFrameConsumed();
                                }

                                // 如果成功处理了帧，重置tryAgain计数
                                tryAgainCount[0] = 0;
                            } catch (IllegalStateException e) {
                                Log.e(TAG, "提交输入缓冲区失败，解码器可能处于无效状态", e);
                                // The codec is rebuilt from inside its own callback, and the frame
                                // polled above is lost.
                                releaseDecoder();
                                initDecoder();
                            }
                        } else {
                            try {
                                // 队列为空，提交空缓冲区
                                codec.queueInputBuffer(index, 0, 0, 0,
                                        0);
                                // With nothing queued, the callback thread sleeps 33 ms, roughly
                                // one frame period at 30 fps, before the next callback can run.
                                Thread.sleep(33);
                            } catch (IllegalStateException e) {
                                Log.e(TAG, "提交空缓冲区失败，解码器可能处于无效状态", e);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "处理输入缓冲区失败: " + e.getMessage(), e);
                    }

                    // Runs after every input callback, including failed ones. If the calculator's
                    // last frame is over 500 ms old, the gap is reported as an interval, so a last
                    // frame 800 ms ago gives onNewFrame(800).
                    if (mFpsCalculator != null) {
                        long diff = System.currentTimeMillis() - mFpsCalculator.getLastFrameTs();
                        if (diff > 500) {
                            mFpsCalculator.onNewFrame(diff);
                        }

                    }
                }

                @Override
                public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                    // Each output index must be released exactly once, either rendered or not, or
                    // the codec runs out of output buffers.
                    try {
                        // 获取缓冲区时间信息
                        long startTime = System.currentTimeMillis();
                        mLastOutputLogTime = startTime;

                        // 检查Surface状态
                        if (mSurface == null || !mSurface.isValid()) {
                            // The buffer is released without rendering, so a lost surface does not
                            // hold up the codec's output buffers.
                            Log.e(TAG, "Surface无效，无法渲染输出缓冲区");
                            try {
                                codec.releaseOutputBuffer(index, false);
                            } catch (IllegalStateException e) {
                                Log.e(TAG, "释放输出缓冲区失败，解码器可能处于无效状态", e);
                            }
                            return;
                        }

                        if (mDataQueue.size() <= 0) {
                            Log.e(TAG, String.format("onOutputBufferAvailable mDataQueue: 0", mDataQueue.size()));
                        }

                        // 统计
                        outputBufferCount[0]++;

                        // 检查时间间隔
                        long now = System.currentTimeMillis();
                        // No previous output exists yet for a newly configured codec, so no delay
                        // is measured.
                        if (lastOutputTime[0] > 0) {
                            long delay = now - lastOutputTime[0];

                            // 检测异常延迟
                            if (delay > mFrameIntervalThreshold) {
                                Log.w(TAG, String.format(
                                        "异步输出缓冲区延迟: %d ms, 索引: %d, 大小: %d 字节,mDataQueue:%d",
                                        delay, index, info.size, mDataQueue.size()));
                            }
                        }
                        lastOutputTime[0] = now;
                        // 重置连续延迟计数
                        consecutiveDelays[0] = 0;

                        // 重置tryAgain计数
                        tryAgainCount[0] = 0;

                        // 检查是否为流结束标志
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            // End-of-stream and empty outputs are released unrendered and never
                            // reach updateFrameStats, although outputBufferCount has already
                            // counted them.
                            Log.i(TAG, "接收到流结束标志");
                            codec.releaseOutputBuffer(index, false);
                            return;
                        }

                        // 跳过空的输出缓冲区
                        if (info.size == 0) {
                            Log.d(TAG, "接收到空输出缓冲区，不渲染");
                            codec.releaseOutputBuffer(index, false);
                            return;
                        }

                        // 渲染输出缓冲区
                        try {
                            // Rendering releases the buffer to the surface. Stats are updated only
                            // if that call did not throw.
                            codec.releaseOutputBuffer(index, true);

                            // 更新帧率统计
                            updateFrameStats();

                            // 检查解码器性能
                            if (inputBufferCount[0] - outputBufferCount[0] > 30) {
                            }
                        } catch (IllegalStateException e) {
                            Log.e(TAG, "渲染输出缓冲区失败，解码器可能处于无效状态", e);
                            // 释放缓冲区以避免资源泄漏
                            try {
                                // Tries to give the index back unrendered after rendering failed.
                                // If the index was already consumed, this throws too and is
                                // logged.
                                codec.releaseOutputBuffer(index, false);
                            } catch (Exception ex) {
                                Log.e(TAG, "释放输出缓冲区也失败", ex);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "处理输出缓冲区失败: " + e.getMessage(), e);
                    }
                }

                @Override
                public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                    // The codec is rebuilt from its own callback thread. releaseDecoder also
                    // empties the queue, so pending frames are lost.
                    Log.e(TAG, "解码器错误: " + e.getDiagnosticInfo(), e);
                    // 尝试重置解码器
                    try {
                        releaseDecoder();
                        initDecoder();
                    } catch (Exception ex) {
                        Log.e(TAG, "重置解码器失败", ex);
                    }
                }

                @Override
                public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                    Log.i(TAG, "输出格式已更改: " + format);
                    if (mDataQueue.size() <= 0) {
                        Log.w(TAG, String.format("onOutputFormatChanged", mDataQueue.size()));
                    }

                    // 检查分辨率是否变化
                    if (format.containsKey(MediaFormat.KEY_WIDTH) && format.containsKey(MediaFormat.KEY_HEIGHT)) {
                        int width = format.getInteger(MediaFormat.KEY_WIDTH);
                        int height = format.getInteger(MediaFormat.KEY_HEIGHT);

                        // Stored dimensions change only on a real size change. The new values also
                        // become the size used by the next initDecoder.
                        if (width != mVideoWidth || height != mVideoHeight) {
                            mVideoWidth = width;
                            mVideoHeight = height;

                            // 通知分辨率变化
                            if (mCallback != null) {
                                mCallback.onVideoSizeChanged(width, height);
                            }

                            Log.i(TAG, "更新视频尺寸: " + width + "x" + height);
                        }
                    }

                    // 检查帧率信息
                    if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                        // Frame rate and bit rate from the format are only logged and change no
                        // state.
                        float frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
                        Log.i(TAG, "解码器报告的帧率: " + frameRate);
                    }

                    // 检查比特率信息
                    if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
                        int bitRate = format.getInteger(MediaFormat.KEY_BIT_RATE);
                        Log.i(TAG, "解码器报告的码率: " + bitRate);
                    }
                }
            });

            // 智能配置解码器格式
            try {
                // 对于4K视频，需要更大的缓冲区
                mFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4 * 1024 * 1024);
                // 配置并启动解码器
                if (mSurface.isValid()) {
                    // Surface validity is checked again right before configure, since it may have
                    // changed earlier in this method. The monitor thread starts only after the
                    // flag is set, because its loop requires it.
                    mDecoder.configure(mFormat, mSurface, null, 0);
                    mDecoder.start();
                    mIsDecoderConfigured = true;
                    startMonitorThread();

                    Log.i(TAG, "异步解码器配置成功，优化了4K视频处理参数");
                } else {
                    Log.e(TAG, "配置解码器前Surface已变为无效");
                }
            } catch (IllegalArgumentException e) {
                // Nothing retries here. The created codec stays unconfigured until the next
                // initDecoder releases it.
                Log.e(TAG, "配置异步解码器失败: " + e.getMessage() + ", 尝试使用同步模式", e);
                // Clearing mIsAsync means a later initDecoder() call configures the codec in
                // sync mode.
                mIsAsync = false;

            } catch (Exception e) {
                Log.e(TAG, "配置异步解码器失败: " + e.getMessage(), e);
            }
        } catch (Exception e) {
            Log.e(TAG, "配置异步解码器过程中发生异常: " + e.getMessage(), e);
        }
    }

    /**
     * 配置同步解码器并启动解码线程
     */
    private void configureSyncDecoder() {
        // No callback is registered, so the codec runs in synchronous mode and its own thread
        // drives it with dequeue calls.
        if (mSurface == null || !mSurface.isValid()) {
            Log.e(TAG, "Surface无效，无法配置解码器");
            return;
        }
        // The captured reference lets the thread tell when releaseDecoder clears mDecoder or a new
        // initDecoder replaces it.
        final MediaCodec codec = mDecoder;
        try {
            codec.configure(mFormat, mSurface, null, 0);
            codec.start();
        } catch (Exception e) {
            Log.e(TAG, "配置同步解码器失败: " + e.getMessage(), e);
            return;
        }
        // Both flags are set only after start succeeded. mIsRunning is volatile because the decode
        // thread reads it.
        mIsDecoderConfigured = true;
        mIsRunning = true;

        // 解码线程在解码器被停止或替换后结束
        Thread decodeThread = new Thread(() -> {
            Log.i(TAG, "同步解码线程启动");
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // A new codec sets mIsRunning back to true, so the codec comparison is what stops a
            // thread left over from the previous codec.
            while (mIsRunning && mDecoder == codec) {
                try {
                    // 按帧率控制器的节奏提交一帧
                    if (!mDataQueue.isEmpty() && mFrameRateController.shouldProcessNextFrame()) {
                        int inIndex = codec.dequeueInputBuffer(10000);
                        if (inIndex >= 0) {
                            byte[] data = mDataQueue.poll();
                            ByteBuffer inputBuffer = codec.getInputBuffer(inIndex);
                            inputBuffer.clear();
                            inputBuffer.put(data);
                            codec.queueInputBuffer(inIndex, 0, data.length, System.nanoTime() / 1000, 0);
                            mFrameRateController.onFrameConsumed();
                        }
                    }

                    // 渲染输出缓冲区
                    int outIndex = codec.dequeueOutputBuffer(info, 10000);
                    if (outIndex >= 0) {
                        // Negative results such as try-again or format-changed are skipped. Only
                        // non-empty buffers are rendered and counted.
                        codec.releaseOutputBuffer(outIndex, info.size > 0);
                        if (info.size > 0) {
                            updateFrameStats();
                        }
                    }
                } catch (Exception e) {
                    // Errors are logged and the loop keeps going. After the codec is stopped,
                    // calls throw until the loop condition sees the change.
                    Log.e(TAG, "同步解码失败: " + e.getMessage(), e);
                }
            }
            Log.i(TAG, "同步解码线程结束");
        });
        // A daemon thread does not keep the process alive on its own.
        decodeThread.setDaemon(true);
        decodeThread.start();
    }

    /**
     * 优化解码器参数，专门针对高分辨率视频
     */
    private void optimizeDecoderForHighResolution() {
        // Writes extra keys into mFormat, each in its own try so that one failure does not skip
        // the rest. They take effect only if written before configure reads the format.
        try {
            // 1. 提高解码器优先级
            try {
                // 尝试启用厂商低延迟解码
                mFormat.setInteger("vendor.qti-ext-dec-low-latency.enable", 1);
            } catch (Exception e) {
            }
            try {
                mFormat.setInteger(MediaFormat.KEY_PRIORITY, 0); // 0 = 最高优先级（实时优先级），1 = 次优先级
            } catch (Exception e) {
                Log.w(TAG, "不支持设置解码器优先级: " + e.getMessage());
            }

            // 2. 设置操作频率
            try {
                // initDecoder sets KEY_OPERATING_RATE to Short.MAX_VALUE. Whichever value is
                // written last before configure is the one used.
                mFormat.setInteger(MediaFormat.KEY_OPERATING_RATE, 120);
            } catch (Exception e) {
                Log.w(TAG, "不支持设置操作速率: " + e.getMessage());
            }

            // 3. 如果支持，尝试设置低延迟模式
            try {
                mFormat.setInteger("latency", 0);
            } catch (Exception e) {
                Log.w(TAG, "不支持设置延迟模式: " + e.getMessage());
            }

            Log.i(TAG, "已应用高分辨率视频解码优化参数");
        } catch (Exception e) {
            Log.e(TAG, "应用解码器优化参数失败: " + e.getMessage());
        }
    }

    /**
     * 停止解码器
     */
    private void stopDecoder() {
        // Touches neither codec nor surface. It only ends the sync loop and discards every queued
        // frame.
        mIsRunning = false;

        // 清空队列
        mDataQueue.clear();
    }

    /**
     * 释放解码器资源
     */
    private void releaseDecoder() {
        // The queue is emptied first, then the codec is detached, stopped and released.
        stopDecoder();

        if (mDecoder != null) {
            try {
                MediaCodec codec = mDecoder;
                mDecoder = null; // 先将引用置空，避免在停止过程中被其他线程使用

                try {
                    // stop and release each have their own try, so release still runs when stop
                    // fails on a codec that was never started.
                    codec.stop();
                } catch (IllegalStateException e) {
                    Log.w(TAG, "停止解码器失败，可能已经停止: " + e.getMessage());
                } catch (Exception e) {
                    Log.e(TAG, "停止解码器时发生异常: " + e.getMessage());
                }

                try {
                    codec.release();
                } catch (Exception e) {
                    Log.e(TAG, "释放解码器资源时发生异常: " + e.getMessage());
                }

                Log.i(TAG, "解码器已释放");
            } catch (Exception e) {
                Log.e(TAG, "释放解码器过程中发生异常", e);
            } finally {
                mDecoder = null;
                // Clearing this flag ends the monitor thread's loop.
                mIsDecoderConfigured = false;
            }
        } else {
            // The flag is cleared even with no codec, so a later configure is not treated as a
            // reconfiguration.
            mIsDecoderConfigured = false;
            Log.i(TAG, "解码器已为null，无需释放");
        }
    }

    /**
     * Counts a rendered frame. Once at least 1000 ms have passed since the window began, the rate
     * is count × 1000 / elapsed, so 45 frames over 1500 ms gives 30.0 fps.
     */
    private void updateFrameStats() {
        mFrameCount++;
        long now = System.currentTimeMillis();
        long diff = now - mLastStatTime;

        if (diff >= 1000) {
            float previousFps = mCurrentFps;
            mCurrentFps = mFrameCount * 1000f / diff;

            // 记录详细的帧率统计信息
            Log.d(TAG, String.format("帧率统计: 当前帧率: %.2f fps (上一次: %.2f fps), 累计帧数: %d, 间隔: %d ms,mIsAsync:%b",
                    mCurrentFps, previousFps, mFrameCount, diff, mIsAsync));

            // 检测帧率异常
            if (mCurrentFps < 15 && mFrameCount > 5) {
                // Warns only when the window held more than 5 frames. For example, 10 frames in
                // 1000 ms warns at 10 fps, while 4 frames in 2000 ms gives 2 fps but does not
                // warn.
                Log.w(TAG, String.format("帧率异常低: %.2f fps，可能存在性能问题", mCurrentFps));
            }

            // 通知回调
            if (mCallback != null) {
                mCallback.onFrameRateUpdate(mCurrentFps);
            }

            // 更新动态帧率调整
            updateDynamicFrameRate();

            // The next window starts at the current time however long the previous one lasted, so
            // a stall shows up as one long, low-rate window.
            mFrameCount = 0;
            mLastStatTime = now;
        }
    }

    /**
     * 更新动态帧率调整
     */
    private void updateDynamicFrameRate() {
        // Reads the calculator's target and passes it to the controller, which paces
        // shouldProcessNextFrame from then on. This runs at most once per stats window.
        if (mFpsCalculator != null && mFrameRateController != null) {
            // 确保获取的是整数帧率值
            int targetFps = mFpsCalculator.getTargetFps();

            // 动态调整渲染帧率
            mFrameRateController.setDynamicTargetFrameRate(targetFps);

            // 记录帧率变化
            long maxInterval = mFpsCalculator.getCurrentMaxInterval();
            int queueSize = mFpsCalculator.getQueueSize();

            // 仅当目标帧率与默认帧率不同时记录日志
            if (targetFps != mFps) {
                Log.d(TAG, String.format("动态帧率更新: %d/%d fps (默认: %d fps), 最大间隔: %d ms, 队列大小: %d",
                        mDataQueue.size(), targetFps, mFps, maxInterval, queueSize));
            }
        }
    }

    /**
     * 获取解码器输出缓冲区状态的字符串表示
     * 
     * @param index 输出缓冲区索引或状态码
     * @return 状态的字符串表示
     */
    private String getOutputBufferStatusString(int index) {
        // Turns a dequeueOutputBuffer result into text. Non-negative values are buffer indices,
        // and negative codes other than the three named ones fall through to unknown.
        switch (index) {
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                return "需要重试 (INFO_TRY_AGAIN_LATER)";
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                return "输出格式变化 (INFO_OUTPUT_FORMAT_CHANGED)";
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                return "输出缓冲区变化 (INFO_OUTPUT_BUFFERS_CHANGED)";
            default:
                if (index >= 0) {
                    return "有效缓冲区索引: " + index;
                } else {
                    return "未知状态: " + index;
                }
        }
    }

    /**
     * 设置异步解码模式
     * 
     * @param async 是否使用异步模式
     */
    public void setAsyncMode(boolean async) {
        // Returns early if the mode is unchanged, so nothing is released. Otherwise a configured
        // codec is released and the queue emptied, but nothing is rebuilt until start runs again.
        if (mIsAsync == async) {
            return; // 没有变化，不需要重置
        }
        if (mIsDecoderConfigured) {
            releaseDecoder();
        }
        mIsAsync = async;
        Log.i(TAG, "设置解码模式: " + (async ? "异步" : "同步"));
    }

    /**
     * 启动解码器监控线程
     * 监控解码器状态，检测异常情况
     */
    private void startMonitorThread() {
        // The loop ends when the codec is released, async mode is turned off or a different codec
        // is installed.
        final MediaCodec codec = mDecoder;
        Thread monitorThread = new Thread(() -> {
            Log.i(TAG, "解码器监控线程启动");

            long lastLogTime = 0;
            int tryAgainCount = 0;
            int totalFrames = 0;
            int consecutiveTryAgainCount = 0;
            long lastTryAgainTime = 0;

            // The loop polls every 100 ms while this codec is the configured one in async mode.
            // It only logs, warning when the last input or output callback is older than
            // mFrameIntervalThreshold.
            while (mIsDecoderConfigured && mIsAsync && mDecoder == codec) {
                try {
                    Thread.sleep(100); // 每100ms检查一次

                    long now = System.currentTimeMillis();

                    // 每5秒重置一次计数周期
                    if (now - lastLogTime > 5000) {
                        lastLogTime = now;

                        // 重置计数
                        tryAgainCount = 0;
                    }

                    // 检查解码器响应是否正常
                    long delay = now - mLastInputLogTime;
                    // With a 300 ms threshold, if the last output was 450 ms ago the warning
                    // repeats about every 100 ms until output resumes.
                    if (delay > mFrameIntervalThreshold) {
                        Log.w(TAG, String.format("线程异步输入缓冲区延迟: %d ms,mDataQueue:%d",
                                delay, mDataQueue.size()));
                    }

                    delay = now - mLastOutputLogTime;
                    if (delay > mFrameIntervalThreshold) {
                        Log.w(TAG, String.format("线程异步输出缓冲区延迟: %d ms,mDataQueue:%d",
                                delay, mDataQueue.size()));
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the loop. Other exceptions are logged and polling
                    // continues.
                    Log.w(TAG, "解码器监控线程被中断");
                    break;
                } catch (Exception e) {
                    Log.e(TAG, "解码器监控线程异常: " + e.getMessage());
                }
            }

            Log.i(TAG, "解码器监控线程结束");
        });

        monitorThread.setDaemon(true);
        monitorThread.start();
    }

    // 用于跟踪解码器状态
    private final int[] mStatusCount = new int[4]; // 用于跟踪不同状态的出现次数
    /**
     * Spaces the reset suggestions from handleDecoderOutputStatus at least 10 s apart. It starts
     * at 0, so the first suggestion is not held back.
     */
    private long mLastResetTime = 0;
    /**
     * Consecutive INFO_TRY_AGAIN_LATER results. Any buffer index or format or buffer change resets
     * it.
     */
    private int mConsecutiveTryAgain = 0;

    // 解码器状态处理，返回是否需要重置解码器
    private boolean handleDecoderOutputStatus(int index) {
        // Counts each status in mStatusCount slots 0 to 3, in the order buffer, try-again, format
        // change and buffer change. A true result asks the caller to reset the codec.
        if (index >= 0) {
            // 有效的输出缓冲区
            mStatusCount[0]++;
            mConsecutiveTryAgain = 0;
            return false; // 不需要重置
        } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
            // 需要重试
            mStatusCount[1]++;
            mConsecutiveTryAgain++;

            // 如果连续出现20次以上需要重试，并且距离上次重置超过10秒，考虑重置解码器
            if (mConsecutiveTryAgain > 20) {
                // For example, if the 21st consecutive try-again comes 12 s after the last reset,
                // the method returns true and records the time. The counter is not cleared, so
                // later calls return true again only once another 10 s have passed.
                long now = System.currentTimeMillis();
                if (now - mLastResetTime > 10000) {

                    Log.w(TAG, String.format("连续%d次获取不到输出缓冲区，考虑重置解码器", mConsecutiveTryAgain));
                    mLastResetTime = now;
                    return true; // 需要重置
                }
            }

            // 添加短暂延迟，避免CPU占用过高
            if (mConsecutiveTryAgain > 5) {
                // Past 5 consecutive try-agains, each call sleeps 1 ms to slow a polling loop, and
                // an interrupt is ignored.
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    // 忽略
                }
            }
            return false; // 不需要重置
        } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // 输出格式变化
            mStatusCount[2]++;
            mConsecutiveTryAgain = 0;
            return false; // 不需要重置
        } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            // 输出缓冲区变化
            mStatusCount[3]++;
            mConsecutiveTryAgain = 0;
            return false; // 不需要重置
        }

        // Unlisted negative codes are neither counted nor allowed to change the try-again streak.
        return false; // 默认不需要重置
    }
}
