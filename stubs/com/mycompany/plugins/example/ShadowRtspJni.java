/*
 * 原生库 librtsp_jni 的替身（stand-in）：在 Robolectric 下作为 rtsp_jni 的 shadow 实现它的九个
 * native 方法，拉流、JPEG 截图和 MP4 录像都交给 Debian 的 ffmpeg 完成。
 */
package com.mycompany.plugins.example;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@Implements(rtsp_jni.class)
public class ShadowRtspJni {

    private static final String TAG = "RtspJNI";

    @RealObject
    private rtsp_jni realObject;

    // 原生层回调的对象
    private rtsp_jni mReceiver;
    private Process mPullProcess;
    private Thread mReaderThread;
    private File mSaveDir;

    // 最近的关键帧
    private byte[] mLastSps;
    private byte[] mLastPps;
    private final ByteArrayOutputStream mLastIdr = new ByteArrayOutputStream();
    private int mLastType = -1;

    // 录像
    private Process mRecordProcess;
    private boolean mWaitingIdr;

    @Implementation
    protected void initJNICallback() {
        mReceiver = realObject;
        Log.i(TAG, "JNI回调已初始化");
    }

    @Implementation
    protected int startPull(String rtspUrl) {
        if (rtspUrl == null || rtspUrl.isEmpty() || mReceiver == null || getStatus() == 1) {
            Log.e(TAG, "无法开始拉流: " + rtspUrl);
            return -1;
        }
        try {
            mPullProcess = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-nostdin", "-re",
                    "-i", rtspUrl, "-an", "-c:v", "copy", "-f", "h264", "-").start();
        } catch (IOException e) {
            Log.e(TAG, "ffmpeg启动失败: " + e.getMessage());
            return -1;
        }
        Process process = mPullProcess;
        mReaderThread = new Thread(() -> {
            try {
                readUnits(process.getInputStream());
            } catch (IOException e) {
                Log.w(TAG, "读取码流结束: " + e.getMessage());
            }
            logErrors(process);
        });
        mReaderThread.start();
        Log.i(TAG, "开始拉流: " + rtspUrl);
        return 0;
    }

    @Implementation
    protected int stopPull() {
        if (mPullProcess == null) {
            return -1;
        }
        mPullProcess.destroy();
        try {
            mReaderThread.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mPullProcess = null;
        stopRecordMp4();
        Log.i(TAG, "拉流已停止");
        return 0;
    }

    @Implementation
    protected int getStatus() {
        return mPullProcess != null && mPullProcess.isAlive() ? 1 : 0;
    }

    @Implementation
    protected int setSaveDir(String saveDir) {
        if (saveDir == null || saveDir.isEmpty()) {
            return -1;
        }
        File dir = new File(saveDir);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "创建保存目录失败: " + saveDir);
            return -1;
        }
        mSaveDir = dir;
        return 0;
    }

    @Implementation
    protected int saveJpg(String outFilePath) {
        byte[] keyframe;
        synchronized (this) {
            if (mLastSps == null || mLastPps == null || mLastIdr.size() == 0) {
                Log.e(TAG, "尚未收到关键帧，无法截图");
                return -1;
            }
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            all.writeBytes(mLastSps);
            all.writeBytes(mLastPps);
            all.writeBytes(mLastIdr.toByteArray());
            keyframe = all.toByteArray();
        }
        try {
            Process process = ffmpegFromStdin(outFilePath, "-frames:v", "1");
            try (OutputStream in = process.getOutputStream()) {
                in.write(keyframe);
            }
            return finish(process);
        } catch (IOException e) {
            Log.e(TAG, "截图失败: " + e.getMessage());
            return -1;
        }
    }

    @Implementation
    protected synchronized int saveMp4(String outFilePath) {
        if (mRecordProcess != null) {
            return -1;
        }
        try {
            mRecordProcess = ffmpegFromStdin(outFilePath, "-c", "copy");
        } catch (IOException e) {
            Log.e(TAG, "录像启动失败: " + e.getMessage());
            return -1;
        }
        mWaitingIdr = true;
        Log.i(TAG, "开始录像: " + outFilePath);
        return 0;
    }

    @Implementation
    protected int stopRecordMp4() {
        Process process;
        synchronized (this) {
            if (mRecordProcess == null) {
                return -1;
            }
            process = mRecordProcess;
            mRecordProcess = null;
            try {
                process.getOutputStream().close();
            } catch (IOException e) {
                Log.w(TAG, "关闭录像输入失败: " + e.getMessage());
            }
        }
        return finish(process);
    }

    @Implementation
    protected synchronized int isRecording() {
        return mRecordProcess != null ? 1 : 0;
    }

    private Process ffmpegFromStdin(String outFilePath, String... options) throws IOException {
        File out = new File(outFilePath);
        if (!out.isAbsolute() && mSaveDir != null) {
            out = new File(mSaveDir, outFilePath);
        }
        String[] head = {"ffmpeg", "-loglevel", "error", "-y", "-f", "h264", "-i", "-"};
        String[] command = Arrays.copyOf(head, head.length + options.length + 1);
        System.arraycopy(options, 0, command, head.length, options.length);
        command[command.length - 1] = out.getPath();
        return new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }

    // 等待ffmpeg写完文件，成功返回0
    private int finish(Process process) {
        try {
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroy();
                Log.e(TAG, "ffmpeg超时");
                return -1;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
        logErrors(process);
        return process.exitValue() == 0 ? 0 : -1;
    }

    private void logErrors(Process process) {
        try {
            String errors = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (!errors.isEmpty()) {
                Log.e(TAG, "ffmpeg: " + errors);
            }
        } catch (IOException e) {
            Log.w(TAG, "读取ffmpeg输出失败: " + e.getMessage());
        }
    }

    // 按Annex-B起始码切分NAL单元（含起始码）
    private void readUnits(InputStream in) throws IOException {
        byte[] buf = new byte[1 << 16];
        int len = 0;
        int start = -1;
        int scan = 0;
        int n;
        while ((n = in.read(buf, len, buf.length - len)) > 0) {
            len += n;
            for (; scan + 3 <= len; scan++) {
                if (buf[scan] == 0 && buf[scan + 1] == 0 && buf[scan + 2] == 1) {
                    int codeStart = scan > 0 && buf[scan - 1] == 0 ? scan - 1 : scan;
                    if (start >= 0) {
                        onUnit(Arrays.copyOfRange(buf, start, codeStart));
                    }
                    start = codeStart;
                    scan += 2;
                }
            }
            if (start > 0) {
                System.arraycopy(buf, start, buf, 0, len - start);
                len -= start;
                scan -= start;
                start = 0;
            }
            if (len == buf.length) {
                buf = Arrays.copyOf(buf, buf.length * 2);
            }
        }
        if (start >= 0 && len > start) {
            onUnit(Arrays.copyOfRange(buf, start, len));
        }
    }

    private void onUnit(byte[] unit) {
        int header = unit[2] == 1 ? 3 : 4;
        if (unit.length <= header) {
            return;
        }
        int type = unit[header] & 0x1f;
        synchronized (this) {
            if (type == 7) {
                mLastSps = unit;
            } else if (type == 8) {
                mLastPps = unit;
            } else if (type == 5) {
                if (mLastType != 5) {
                    mLastIdr.reset();
                }
                mLastIdr.writeBytes(unit);
            }
            mLastType = type;
            if (mRecordProcess != null) {
                record(mRecordProcess.getOutputStream(), unit, type);
            }
        }
        mReceiver.onH264DataReceived(unit);
    }

    private void record(OutputStream input, byte[] unit, int type) {
        try {
            if (mWaitingIdr) {
                if (type != 5 || mLastSps == null || mLastPps == null) {
                    return;
                }
                mWaitingIdr = false;
                input.write(mLastSps);
                input.write(mLastPps);
            }
            input.write(unit);
        } catch (IOException e) {
            Log.e(TAG, "写入录像失败: " + e.getMessage());
        }
    }
}
