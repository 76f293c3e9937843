/*
 * Estimates a target frame rate from observed frame intervals. onNewFrame records each interval,
 * either passed in or measured from the wall clock, in a sliding window sized to one minute of
 * frames at the default rate, and it tracks the largest interval in that window. A larger maximum
 * is adopted at once. A smaller one is reached through a 30-second transition that each onNewFrame
 * call advances. getTargetFps scales the default rate by one plus that maximum in seconds, capped
 * at three times the default, and runTest drives the whole cycle on a background thread.
 */
package com.mycompany.plugins.example;

import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

public class CalculateTargetFps {
    private static final String TAG = "CalculateTargetFps";
    
    // 配置参数
    private int mDefaultFps;       // 默认帧率
    /**
     * Always 60 times the default rate, because the constructor and setDefaultFps both compute it
     * that way; once the window is full, the oldest intervals are dropped.
     */
    private int mQueueCapacity;    // 队列容量
    /**
     * Zero means no timed frame has been seen since construction or the last reset, so the next
     * timed call only stores its time. This is updated only when onNewFrame measures the interval
     * itself.
     */
    private long mLastFrameTimestamp;  // 上一帧的时间戳
    
    // 帧间隔队列（容量为默认帧率下1分钟的帧数）
    private final Queue<Long> mIntervalQueue;
    
    // 当前最大帧间隔（毫秒）
    private long mCurrentMaxInterval;
    
    // 目标最大帧间隔（毫秒）
    private long mTargetMaxInterval;
    
    // 过渡开始时间
    private long mTransitionStartTime;
    
    // 平滑过渡周期（毫秒）
    private static final long TRANSITION_DURATION_MS = 30000; // 30秒
    
    // 最小帧间隔阈值（毫秒），用于过滤异常的极小间隔
    private static final long MIN_VALID_INTERVAL_MS = 5;
    
    public CalculateTargetFps(int defaultFps) {
        this.mLastFrameTimestamp = 0;
        this.mIntervalQueue = new LinkedList<>();
        this.mCurrentMaxInterval = 0;
        this.mTargetMaxInterval = 0;
        this.mTransitionStartTime = 0;
        
        // 设置默认帧率和队列容量
        this.mDefaultFps = defaultFps;
        // For example, a default of 30 fps gives a window of 1800 intervals.
        this.mQueueCapacity = defaultFps * 60;
        
        Log.d(TAG, "初始化帧率计算器，默认帧率: " + defaultFps + ", 队列容量: " + mQueueCapacity);
    }
    
    /**
     * 设置默认帧率
     * @param fps 帧率
     */
    public void setDefaultFps(int fps) {
        // Non-positive rates are rejected with no state change, which keeps the window capacity
        // and the default rate positive.
        if (fps <= 0) {
            Log.e(TAG, "无效的帧率设置: " + fps);
            return;
        }
        
        this.mDefaultFps = fps;
        // 根据帧率设置队列容量（1分钟的帧数）
        this.mQueueCapacity = 60 * fps;
        
        // 重置队列和状态
        synchronized (mIntervalQueue) {
            // Intervals gathered at the old rate are discarded along with the transition state, so
            // getTargetFps returns the new default until ten fresh intervals arrive.
            mIntervalQueue.clear();
            mLastFrameTimestamp = 0;
            mCurrentMaxInterval = 0;
            mTargetMaxInterval = 0;
            mTransitionStartTime = 0;
        }
        
        Log.d(TAG, "更新默认帧率: " + fps + ", 新队列容量: " + mQueueCapacity);
    }
    
    /**
     * 获取上一帧时间戳
     * @return 上一帧时间戳
     */
    public long getLastFrameTs() {
        return mLastFrameTimestamp;
    }
    
    /**
     * 添加新帧并计算帧间隔
     * @param setInterval 帧间隔（毫秒），如果小于0则使用系统时间计算
     */
    public void onNewFrame(long setInterval) {
        // The clock is read before taking the lock, so a call that waits on the lock still uses
        // its arrival time for both the interval and the transition progress.
        long currentTime = System.currentTimeMillis();
        
        synchronized (mIntervalQueue) {
            // 如果传入的间隔小于0，使用系统时间计算
            long interval = setInterval;
            // A non-negative argument is used directly as the interval and leaves
            // mLastFrameTimestamp untouched. Only a negative argument measures from the previous
            // timed call; for example, calls at 1000 and 1033 ms yield 33.
            if (setInterval < 0) {
                if (mLastFrameTimestamp == 0) {
                    // 首帧不计算间隔
                    mLastFrameTimestamp = currentTime;
                    // The first timed frame has nothing to measure against, so it only records its
                    // time.
                    return;
                }
                interval = currentTime - mLastFrameTimestamp;
                mLastFrameTimestamp = currentTime;
            }
            
            // 过滤异常的极小间隔
            if (interval < MIN_VALID_INTERVAL_MS) {
                // Intervals under 5 ms are dropped without touching the window, including the zero
                // from two calls in the same millisecond. The timestamp has already advanced, so
                // the next interval is measured from this call.
                return;
            }
            
            // 添加到队列
            mIntervalQueue.offer(interval);
            
            // 如果队列超过容量，移除最早的元素
            while (mIntervalQueue.size() > mQueueCapacity) {
                // Keeps at most mQueueCapacity entries, so a long stall ages out of the maximum
                // after a window's worth of later frames.
                mIntervalQueue.poll();
            }
            
            // 计算当前队列中的最大帧间隔
            long queueMaxInterval = 0;
            // Scans the whole window on every call, because no running maximum is kept and
            // evicting the old maximum must expose the next-largest one.
            for (Long i : mIntervalQueue) {
                queueMaxInterval = Math.max(queueMaxInterval, i);
            }
            
            // 处理最大帧间隔的变化
            if (queueMaxInterval > mCurrentMaxInterval) {
                // 帧间隔变大，立即更新
                mCurrentMaxInterval = queueMaxInterval;
                // Setting the target equal to the current value means no transition is pending.
                // For example, a 300 ms stall gives a multiplier of 1.3, which is 39 fps at a
                // default of 30.
                mTargetMaxInterval = queueMaxInterval;
                mTransitionStartTime = 0; // 取消任何进行中的过渡
                float multiplier = 1.0f + (mCurrentMaxInterval / 1000.0f);
                Log.d(TAG, String.format("检测到帧间隔突增: %dms, 乘数: %.2f (1 + %d/1000), 新目标帧率: %d fps", 
                    mCurrentMaxInterval, multiplier, mCurrentMaxInterval, 
                    Math.round(mDefaultFps * multiplier)));
            } else if (queueMaxInterval < mCurrentMaxInterval) {
                // 帧间隔变小，需要平滑过渡
                if (mTransitionStartTime == 0 || mTargetMaxInterval != queueMaxInterval) {
                    // 开始新的过渡
                    mTargetMaxInterval = queueMaxInterval;
                    // Any drop of the window maximum to a new value restarts the 30-second clock
                    // from the current value. A transition therefore only runs its full course if
                    // the maximum stays put.
                    mTransitionStartTime = currentTime;
                    float currentMultiplier = 1.0f + (mCurrentMaxInterval / 1000.0f);
                    float targetMultiplier = 1.0f + (mTargetMaxInterval / 1000.0f);
                    Log.d(TAG, String.format("开始平滑过渡，当前间隔: %dms (乘数: %.2f), 目标间隔: %dms (乘数: %.2f), 过渡时间: %ds", 
                        mCurrentMaxInterval, currentMultiplier, 
                        mTargetMaxInterval, targetMultiplier, 
                        TRANSITION_DURATION_MS / 1000));
                }
            }
            
            // 处理平滑过渡
            if (mTransitionStartTime > 0) {
                // Elapsed time since the transition began, divided by 30 s; for example, 15 s in
                // gives 0.5.
                float progress = (float)(currentTime - mTransitionStartTime) / TRANSITION_DURATION_MS;
                progress = Math.max(0, Math.min(1, progress)); // 限制在0-1范围内
                
                // 按过渡进度向目标值插值
                long oldValue = mCurrentMaxInterval;
                // Each call closes the fraction "progress" of the remaining gap, not of the
                // original one, so frequent calls approach the target well before 30 s. For
                // example, current 300, target 33 and progress 0.1 give round(300 - 26.7) = 273.
                mCurrentMaxInterval = Math.round(mCurrentMaxInterval - (mCurrentMaxInterval - mTargetMaxInterval) * progress);
                
                // 避免日志过多
                if (Math.abs(oldValue - mCurrentMaxInterval) > 10) { // 只有间隔变化超过10ms时才记录
                    Log.d(TAG, String.format("平滑过渡中: 进度=%.2f, 当前间隔=%dms, 目标间隔=%dms, 已下降=%.1f%%", 
                        progress, mCurrentMaxInterval, mTargetMaxInterval, progress * 100));
                }
                
                // 如果过渡完成
                if (progress >= 1.0f) {
                    // Fixes the value at the target and clears the start time, so later calls stop
                    // interpolating until the maximum drops again.
                    mCurrentMaxInterval = mTargetMaxInterval;
                    mTransitionStartTime = 0;
                    Log.d(TAG, "平滑过渡完成，最大间隔已更新为: " + mCurrentMaxInterval + "ms");
                }
            }
        }
    }
    
    /**
     * 获取目标帧率（动态计算）
     * @return 目标帧率
     */
    public int getTargetFps() {
        synchronized (mIntervalQueue) {
            // 如果队列中没有足够的数据，返回默认帧率
            if (mIntervalQueue.size() < 10 || mCurrentMaxInterval <= 0) {
                // Returned while fewer than 10 intervals are stored or no maximum has been
                // recorded, so the first frames after a reset or a rate change never scale the
                // default.
                return mDefaultFps;
            }
            
            // 计算动态比例：1 + 当前帧间隔 / 1000
            // 例如，如果当前最大间隔是1200ms，则比例是2.2，目标帧率会是默认帧率的2.2倍
            float multiplier = 1.0f + (mCurrentMaxInterval / 1000.0f);
            // E.g. default 30 with a 100 ms maximum gives 33 fps, and 1000 ms gives 60. The next
            // step caps the result at 3x the default.
            int calculatedFps = Math.round(mDefaultFps * multiplier);
            
            // 设置上限，避免帧率过高
            calculatedFps = Math.min(calculatedFps, mDefaultFps * 3);
            
            return calculatedFps;
        }
    }
    
    /**
     * 获取当前最大帧间隔（毫秒）
     * @return 当前最大帧间隔
     */
    public long getCurrentMaxInterval() {
        synchronized (mIntervalQueue) {
            return mCurrentMaxInterval;
        }
    }
    
    /**
     * 获取当前队列大小
     * @return 队列大小
     */
    public int getQueueSize() {
        synchronized (mIntervalQueue) {
            return mIntervalQueue.size();
        }
    }
    
    /**
     * 重置计算器
     */
    public void reset() {
        // Clears the same state as setDefaultFps but keeps the default rate and the window
        // capacity.
        synchronized (mIntervalQueue) {
            mIntervalQueue.clear();
            mLastFrameTimestamp = 0;
            mCurrentMaxInterval = 0;
            mTargetMaxInterval = 0;
            mTransitionStartTime = 0;
        }
        Log.d(TAG, "帧率计算器已重置");
    }
    
    /**
     * 测试方法，用于验证帧率计算器的功能
     */
    public void runTest() {
        // Runs on its own thread because the phases sleep for well over 80 seconds in total. Every
        // phase passes -1 so intervals come from the wall clock, and later phases keep the state
        // built by earlier ones.
        new Thread(() -> {
            Log.d(TAG, "开始测试帧率计算器...");
            Log.d(TAG, "默认帧率: " + mDefaultFps + ", 正常帧间隔: " + (1000.0f / mDefaultFps) + "ms");
            
            // 重置状态
            reset();
            
            try {
                // 阶段1：模拟正常帧率 (每帧间隔约33ms，相当于30fps)
                Log.d(TAG, "===== 阶段1: 正常帧率 (33ms间隔，约30fps) =====");
                for (int i = 0; i < 60; i++) {
                    // 使用系统时间计算间隔 (传入-1)
                    onNewFrame(-1);
                    
                    int fps = getTargetFps();
                    
                    // 每10帧输出一次状态
                    if (i % 10 == 0) {
                        float multiplier = 1.0f + (getCurrentMaxInterval() / 1000.0f);
                        Log.d(TAG, String.format("正常帧率阶段: 帧 #%d, 目标帧率=%d fps, 最大间隔=%d ms, 乘数=%.2f", 
                            i, fps, getCurrentMaxInterval(), multiplier));
                    }
                    
                    // 模拟帧率
                    Thread.sleep(33);
                }
                
                // 阶段2：突然变慢的帧率 (每帧间隔约300ms，相当于3fps)
                Log.d(TAG, "===== 阶段2: 突然变慢 (300ms间隔，约3fps) - 应该迅速提高目标帧率 =====");
                for (int i = 0; i < 10; i++) {
                    // 使用系统时间计算间隔 (传入-1)
                    onNewFrame(-1);
                    
                    int fps = getTargetFps();
                    float multiplier = 1.0f + (getCurrentMaxInterval() / 1000.0f);
                    Log.d(TAG, String.format("变慢阶段: 帧 #%d, 目标帧率=%d fps, 最大间隔=%d ms, 乘数=%.2f", 
                        i, fps, getCurrentMaxInterval(), multiplier));
                    
                    // 模拟慢帧率
                    Thread.sleep(300);
                }
                
                // 阶段3：恢复正常帧率，但会有平滑过渡
                Log.d(TAG, "===== 阶段3: 恢复正常 (33ms间隔，约30fps) - 应该缓慢降低目标帧率 =====");
                
                // 恢复正常频率30fps
                for (int i = 0; i < 1200; i++) {
                    // 使用系统时间计算间隔 (传入-1)
                    onNewFrame(-1);
                    
                    int fps = getTargetFps();
                    float multiplier = 1.0f + (getCurrentMaxInterval() / 1000.0f);
                    
                    if (i < 10 || i % 10 == 0 || i > 900 && i % 30 == 0) { // 前10帧每帧输出，之后每10帧输出
                        // The seconds figure is i times 33 ms, which ignores time spent in
                        // onNewFrame and logging, so it lags the wall clock.
                        Log.d(TAG, String.format("恢复阶段: 帧 #%d (%.1f秒), 目标帧率=%d fps, 最大间隔=%d ms, 乘数=%.2f", 
                            i, (i * 0.033f), fps, getCurrentMaxInterval(), multiplier));
                    }
                    
                    // 模拟正常帧率
                    Thread.sleep(33);
                }
                
                // 阶段4：模拟几帧突然卡顿然后恢复
                Log.d(TAG, "===== 阶段4: 突发卡顿后恢复 (2000ms卡顿) =====");
                // 不再重置状态，保持当前的状态，测试在已有状态下的恢复能力
                
                // 模拟一帧长时间卡顿
                onNewFrame(-1);
                Thread.sleep(2000); // 2秒卡顿
                // This second call measures the roughly 2000 ms sleep, which exceeds the current
                // maximum and is adopted at once. The multiplier becomes 3.0, so a default of 30
                // gives 90 fps, exactly the 3x cap.
                onNewFrame(-1);
                
                int fps = getTargetFps();
                float multiplier = 1.0f + (getCurrentMaxInterval() / 1000.0f);
                Log.d(TAG, String.format("卡顿后: 目标帧率=%d fps, 最大间隔=%d ms, 乘数=%.2f", 
                    fps, getCurrentMaxInterval(), multiplier));
                
                // 恢复正常帧率，测试恢复能力
                Log.d(TAG, "===== 阶段4.2: 卡顿后恢复正常 =====");
                for (int i = 0; i < 1200; i++) {
                    // 使用系统时间计算间隔 (传入-1)
                    onNewFrame(-1);
                    
                    fps = getTargetFps();
                    multiplier = 1.0f + (getCurrentMaxInterval() / 1000.0f);
                    
                    if (i < 10 || i % 10 == 0 || i > 900 && i % 30 == 0) { // 前10帧每帧输出，之后每10帧输出
                        Log.d(TAG, String.format("卡顿恢复阶段: 帧 #%d (%.1f秒), 目标帧率=%d fps, 最大间隔=%d ms, 乘数=%.2f", 
                            i, (i * 0.033f), fps, getCurrentMaxInterval(), multiplier));
                    }
                    
                    // 模拟正常帧率
                    Thread.sleep(33);
                }
                
                Log.d(TAG, "帧率计算器测试完成");
                
            } catch (InterruptedException e) {
                // An interruption during any sleep ends all remaining phases.
                Log.e(TAG, "测试被中断", e);
            }
        }).start();
    }
    
}
