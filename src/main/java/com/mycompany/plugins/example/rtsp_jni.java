/*
 * Loads the native rtsp_jni library when the class is first used, exposes native calls for RTSP
 * pulling, JPG and MP4 saving and status, and hands each H.264 byte array from native code to the
 * one registered callback.
 */
package com.mycompany.plugins.example;

import android.util.Log;

public class rtsp_jni {

    private static final String TAG = "RtspJNI";

    // 加载原生库
    static {
        try {
            System.loadLibrary("rtsp_jni");
            Log.i(TAG, "rtsp-lib库加载成功");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "rtsp-lib库加载失败: " + e.getMessage());
        }
    }

    // 回调接口
    public interface H264DataCallback {
        void onH264DataReceived(byte[] data);
    }

    // 回调实例
    private H264DataCallback mCallback;
    private long framecount = 0;
    // 设置回调
    public void setH264DataCallback(H264DataCallback callback) {
        // Replaces any earlier callback; passing null makes later frames be dropped.
        mCallback = callback;
        Log.i(TAG, "H264数据回调已设置");
    }

    // JNI回调方法（供原生层调用）
    public void onH264DataReceived(byte[] h264Data) {
        // Null or empty arrays never reach the callback.
        if (h264Data == null || h264Data.length == 0) {
            Log.e(TAG, "收到空的H.264数据");
            return;
        }

        if (mCallback != null) {
            mCallback.onH264DataReceived(h264Data);

        } else {
            Log.w(TAG, "H264数据回调未设置，丢弃数据");
        }
    }

    public native void initJNICallback();
    public native int startPull(String rtspUrl);
    public native int stopPull();
    public native int saveJpg(String outFilePath);
    public native int saveMp4(String outFilePath);
    public native int stopRecordMp4();
    public native int isRecording();
    public native int setSaveDir(String saveDir);
    public native int getStatus();
}
