/*
 * Decides when a consumer may take the next queued frame, using only a count of queued frames.
 * Callers report arrivals with onFrameReceived and removals with onFrameConsumed, and they poll
 * shouldProcessNextFrame. Playback begins once the count reaches the target rate and pauses while
 * no frame has arrived for 3 seconds. A full buffer lets every poll pass; a partial one makes each
 * frame wait until a deadline stretched in proportion to how empty the queue is. The test methods
 * compare the summed waits with a 3000 ms coverage target.
 */
package com.mycompany.plugins.example;

import android.util.Log;

public class FrameRateController {
    private static final String TAG = "FrameRateController";
    
    // 目标帧率 - 可被动态目标帧率覆盖
    private int targetFrameRate;
    
    // 视频帧率 - 视频的原始帧率
    private int videoFps;
    
    // 起播兜底时间（毫秒）
    private final int initialBufferMs = 1000;
    
    // 卡顿重连兜底时间（毫秒）
    private final int reconnectTimeoutMs = 3000;
    
    // 缓冲覆盖目标时长（毫秒）
    private final int targetBufferCoverageMs = 3000;
    
    // 当前队列中的帧数
    private int queuedFrames;
    
    // 上一帧的时间戳
    private long lastFrameTime;
    
    // 上一次处理帧的时间戳
    private long lastProcessTime;
    
    // 是否已开始播放
    private boolean isPlaying;
    
    // 当前帧应该完成的目标时间
    private long targetFrameCompleteTime = 0;
    
    public FrameRateController() {
        this.targetFrameRate = 30; // 默认30fps
        this.videoFps = 30;        // 默认视频帧率也是30fps
        this.queuedFrames = 0;
        // Both timestamps start at construction, so the 3-second stall check counts from here
        // until the first frame arrives.
        this.lastFrameTime = System.currentTimeMillis();
        this.lastProcessTime = System.currentTimeMillis();
        this.isPlaying = false;
        this.targetFrameCompleteTime = 0;
    }
    
    /**
     * 设置目标帧率和视频原始帧率
     * @param frameRate 目标帧率
     * @param videoFps 视频原始帧率
     */
    public void setTargetFrameRate(int frameRate, int videoFps) {
        this.targetFrameRate = frameRate;
        this.videoFps = videoFps;
        Log.d(TAG, "设置目标帧率: " + frameRate + ",视频帧率:" + videoFps);
    }
    
    /**
     * 动态更新目标帧率（由CalculateTargetFps计算得出）
     * @param dynamicFrameRate 动态计算的目标帧率
     */
    public void setDynamicTargetFrameRate(int dynamicFrameRate) {
        // Non-positive rates are ignored so the target stays positive, and an unchanged rate is
        // skipped so nothing is logged. videoFps is left as it is.
        if (dynamicFrameRate > 0 && this.targetFrameRate != dynamicFrameRate) {
            Log.d(TAG, "更新动态目标帧率: " + dynamicFrameRate + " (原帧率: " + this.targetFrameRate + ")");
            this.targetFrameRate = dynamicFrameRate;
        }
    }
    
    /**
     * 当收到新帧时调用
     */
    public void onFrameReceived() {
        // Each arrival refreshes lastFrameTime, which restarts the 3-second stall check in
        // shouldProcessNextFrame.
        queuedFrames++;
        lastFrameTime = System.currentTimeMillis();
        
        // 当队列达到目标缓冲区大小时，开始播放
        if (!isPlaying && queuedFrames >= targetFrameRate) {
            // Starts once a target rate's worth of frames is buffered, for example 30 frames at 30
            // fps. Only reset sets it back to false.
            isPlaying = true;
            Log.d(TAG, "初始缓冲完成，开始播放，当前队列帧数: " + queuedFrames);
        }
    }
    
    /**
     * 当处理完一帧时调用
     */
    public void onFrameConsumed() {
        // Guarded so that an extra call leaves the count at zero instead of going negative.
        if (queuedFrames > 0) {
            queuedFrames--;
        }
    }
    
    /**
     * 判断是否应该处理下一帧
     * @return true如果应该处理下一帧，false如果应该等待
     */
    public boolean shouldProcessNextFrame() {
        if (!isPlaying) {
            return false;
        }
        
        // 如果长时间没有收到新帧，则等待
        long currentTime = System.currentTimeMillis();
        // More than 3000 ms since the last arrival pauses processing without clearing isPlaying,
        // so processing resumes as soon as a new frame arrives.
        if (currentTime - lastFrameTime > reconnectTimeoutMs) {
            return false;
        }
        
        // 如果队列中帧数大于等于目标帧率，正常处理
        if (queuedFrames >= targetFrameRate) {
            // 重置目标处理时间
            targetFrameCompleteTime = 0;
            // A full buffer discards any pending deadline and advances lastProcessTime, so a later
            // shortfall measures its first deadline from this frame.
            lastProcessTime = currentTime;
            return true;
        }
        
        // 否则，根据队列帧数与目标帧率的比例延长帧间隔，额外等待时间最多300ms
        
        if (targetFrameCompleteTime == 0) {
            // 计算正常的帧间隔时间（毫秒）
            float normalFrameIntervalMs = 1000.0f / targetFrameRate;
            
            // 计算额外的等待时间（根据队列帧数与目标帧率的比例）
            float maxWaitTimeMs = (6000.0f / targetFrameRate);
            // The queue's emptiness, from 1 when the queue is empty down to 1/target when one
            // frame short.
            float waitRatio = 1.0f - ((float)queuedFrames / targetFrameRate);
            // The extra wait is (1 - q/target) * 6000/target; for example, 15 of 30 queued gives
            // 0.5 * 200 = 100 ms. Summed over q from 0 to target-1 this is 3000*(target+1)/target:
            // 3100 ms at 30 fps and 3050 at 60. The 300 ms cap only applies when the target is
            // below 20.
            long additionalWaitTimeMs = Math.round(waitRatio * maxWaitTimeMs);
            
            // 确保额外等待时间不超过300ms
            additionalWaitTimeMs = Math.min(additionalWaitTimeMs, 300L);
            
            // 计算目标完成时间：基于上次处理时间 + 正常帧间隔 + 额外等待时间
            targetFrameCompleteTime = lastProcessTime + (long)normalFrameIntervalMs + additionalWaitTimeMs;

            
            // 检查是否达到目标完成时间
            if (currentTime >= targetFrameCompleteTime) {
                // 已经到了处理下一帧的时间
                lastProcessTime = currentTime;

                // The deadline is lastProcessTime plus the truncated normal interval plus the
                // extra wait, for example 33 + 100 = 133 ms. It is checked in the same call, so a
                // poll already past it proceeds at once.
                targetFrameCompleteTime = 0; // 重置目标时间，准备下一帧
                return true;
            }
            
            // 未达到目标完成时间，继续等待
            return false;
        } else {
            // 已经计算了目标完成时间，检查是否到达
            if (currentTime >= targetFrameCompleteTime) {
                // 已经可以处理下一帧了
                lastProcessTime = currentTime;
                // Once set, the deadline stays fixed. Later arrivals or a new target do not move
                // it; only reaching it, a full buffer or reset clears it.
                targetFrameCompleteTime = 0; // 重置目标时间，准备下一帧

                return true;
            }
            
            // 未到达目标完成时间，继续等待
            return false;
        }
    }
    

    
    /**
     * 获取当前队列中的帧数
     * @return 队列中的帧数
     */
    public int getQueuedFrames() {
        return queuedFrames;
    }
    
    /**
     * 重置控制器状态
     */
    public void reset() {
        // Returns to buffering, so playback waits for a full target's worth of frames again; both
        // rates are kept.
        queuedFrames = 0;
        isPlaying = false;
        lastFrameTime = System.currentTimeMillis();
        lastProcessTime = System.currentTimeMillis();
        targetFrameCompleteTime = 0; // 确保重置目标完成时间
        Log.d(TAG, "帧率控制器已重置");
    }
    
    /**
     * 测试方法：模拟30帧和60帧情况下的累积等待时间
     * @param testFrameRates 要测试的帧率数组
     */
    public static void testWaitTimeAccumulation(int[] testFrameRates) {
        Log.d(TAG, "开始测试30帧和60帧下的累积等待时间...");
        
        // 测试不同帧率
        for (int frameRate : testFrameRates) {
            // Uses the same formula as shouldProcessNextFrame without rounding, so the totals are
            // 3000*(rate+1)/rate. The logged error divides the difference by 30, which expresses
            // it as a percent of 3000 ms; 3100 gives 3.33%.
            float maxWaitTimeMs = (6000.0f / frameRate);
            float totalWaitTimeMs = 0;
            
            // 测试关键点的等待时间
            int[] keyPoints = {
                0,                    // 队列空
                frameRate / 4,        // 1/4 队列
                frameRate / 2,        // 1/2 队列
                frameRate * 3 / 4,    // 3/4 队列
                frameRate - 1         // 满队列-1
            };
            
            // 计算完整队列填充过程中的累积等待时间
            for (int queueSize = 0; queueSize < frameRate; queueSize++) {
                float waitRatio = 1.0f - ((float)queueSize / frameRate);
                float additionalWaitTimeMs = waitRatio * maxWaitTimeMs;
                additionalWaitTimeMs = Math.min(additionalWaitTimeMs, 300.0f);
                totalWaitTimeMs += additionalWaitTimeMs;
                
                // 在关键点记录信息
                boolean isKeyPoint = false;
                // Integer division sets the quarter points, for example 7, 15 and 22 at 30 fps.
                for (int point : keyPoints) {
                    if (queueSize == point) {
                        isKeyPoint = true;
                        break;
                    }
                }
                
                if (isKeyPoint) {
                    Log.d(TAG, String.format("帧率=%d, 队列=%d, 等待时间=%.2fms", 
                        frameRate, queueSize, additionalWaitTimeMs));
                }
            }
            
            // 记录总累积等待时间
            Log.d(TAG, String.format("帧率=%d, 累积等待时间=%.2fms (目标=3000ms), 误差=%.2f%%", 
                frameRate, 
                totalWaitTimeMs, 
                (totalWaitTimeMs - 3000.0f) / 30.0f));
        }
    }
    
    /**
     * 计算当前状态下的额外等待时间
     * @return 额外等待时间（毫秒）
     */
    public float calculateAdditionalWaitTime() {
        // The unrounded extra wait alone, without the normal interval, and zero once the buffer
        // reaches the target.
        if (queuedFrames >= targetFrameRate) {
            return 0;
        }
        
        float maxWaitTimeMs = (6000.0f / targetFrameRate);
        float waitRatio = 1.0f - ((float)queuedFrames / targetFrameRate);
        float additionalWaitTime = waitRatio * maxWaitTimeMs;
        
        // 确保额外等待时间不超过300ms
        return Math.min(additionalWaitTime, 300.0f);
    }
    
    /**
     * 启动简单测试
     * 测试30fps和60fps下的累积等待时间
     */
    public void startSimpleTest() {
        // Runs on a separate thread because each tested rate polls in 1 ms steps for up to 5
        // seconds.
        new Thread(() -> {
            Log.d(TAG, "开始简单测试...");
            
            // 测试的帧率
            int[] testFrameRates = {30, 60};
            
            // 对每个帧率进行快速测试
            for (int frameRate : testFrameRates) {
                testFrameRate(frameRate);
            }
            
            Log.d(TAG, "简单测试完成");
        }).start();
    }
    
    /**
     * 测试单个帧率的累积等待时间
     * @param frameRate 要测试的帧率
     */
    private void testFrameRate(int frameRate) {
        Log.d(TAG, "测试帧率: " + frameRate);
        reset();
        setTargetFrameRate(frameRate, frameRate);
        
        // 计算理论值
        float maxWaitTimeMs = (6000.0f / frameRate);
        float totalWaitTimeMs = 0;
        
        // 快速计算完整队列填充过程中的累积等待时间
        for (int queueSize = 0; queueSize < frameRate; queueSize++) {
            float waitRatio = 1.0f - ((float)queueSize / frameRate);
            float additionalWaitTimeMs = waitRatio * maxWaitTimeMs;
            additionalWaitTimeMs = Math.min(additionalWaitTimeMs, 300.0f);
            totalWaitTimeMs += additionalWaitTimeMs;
        }
        
        // The same theoretical total as testWaitTimeAccumulation, measured against
        // targetBufferCoverageMs.
        Log.d(TAG, String.format("理论计算: 帧率=%d, 累积等待时间=%.2fms (目标=3000ms), 误差=%.2f%%", 
            frameRate, 
            totalWaitTimeMs, 
            (totalWaitTimeMs - targetBufferCoverageMs) / 30.0f));
        
        // 模拟实际播放过程
        reset();
        setTargetFrameRate(frameRate, frameRate);
        
        // 先填满队列
        // Exactly frameRate frames are queued, which starts playback.
        for (int i = 0; i < frameRate; i++) {
            onFrameReceived();
        }
        
        // 模拟播放过程
        long startTime = System.currentTimeMillis();
        int callCount = 0;
        int frameProcessed = 0;
        
        // 使用实际的播放逻辑
        while (getQueuedFrames() > 0) {
            callCount++;
            
            if (shouldProcessNextFrame()) {
                onFrameConsumed();
                frameProcessed++;
                // This stands in for arrivals; without it, the 3-second stall check would block
                // processing partway through a drain that lasts about that long.
                lastFrameTime = System.currentTimeMillis();
                
                // 减少日志输出频率
                if (getQueuedFrames() < 5) {
                    // 队列快空了，输出详细信息
                    Log.d(TAG, String.format("处理帧：队列=%d/%d, 已处理=%d/%d", 
                        getQueuedFrames(), targetFrameRate, frameProcessed, frameRate));
                } else if (frameProcessed % 5 == 0) {
                    // 每5帧输出一次
                    Log.d(TAG, String.format("处理帧：队列=%d/%d, 已处理=%d/%d", 
                        getQueuedFrames(), targetFrameRate, frameProcessed, frameRate));
                }
            }
            
            // 添加微小延迟防止CPU占用过高
            try {
                // The 1 ms sleep sets the polling resolution, so each frame can pass its deadline
                // late by the sleep plus scheduling delay.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            
            // 防止无限循环
            if (System.currentTimeMillis() - startTime > 5000) {
                // The 5-second limit ends a run that stalls and logs how many frames were left.
                Log.e(TAG, "测试超时！已处理" + frameProcessed + "帧，剩余" + getQueuedFrames() + "帧");
                break;
            }
        }
        
        long endTime = System.currentTimeMillis();
        // Covers the whole drain, including the first frame that is not stretched, and is compared
        // with the same 3000 ms target.
        long actualTimeMs = endTime - startTime;
        
        Log.d(TAG, String.format("实际模拟: 帧率=%d, 总用时=%dms, 理论目标=3000ms, 误差=%.2f%%, 总调用次数=%d", 
            frameRate,
            actualTimeMs,
            (actualTimeMs - targetBufferCoverageMs) / 30.0f,
            callCount));
        
        // 最后打印一次状态
        Log.d(TAG, String.format("最终状态: 已处理%d帧, 剩余队列=%d", frameProcessed, getQueuedFrames()));
    }
}
