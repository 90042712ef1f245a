/*
 * Base for update jobs that run on their own thread. It tracks a four-state status (unstarted,
 * running, paused, finished) and calls hook methods that subclasses override. start spawns a
 * thread whose run calls onRunning and then stop, so returning from onRunning finishes the task.
 * pause and resume only change the status and call hooks; they do not suspend the thread.
 */
package com.eltavan.update;

import android.util.Log;

import com.eltavan.update.util.DesUtils;

/**
 * 抽象升级任务，具体升级方式基于这个类实现。
 */
public abstract class UpdateTasks implements Runnable {
    
    /** 未开始运行状态 **/
    public static final int RUNNING_STATUS_UNSTART = 0;
    
    /** 运行态 **/
    public static final int RUNNING_STATUS_RUNNING = 1;

    /** 暂停态 **/
    public static final int RUNNING_STATUS_PAUSE = 2;

    /**运行结束**/
    public static final int RUNNING_STATUS_FINISH = 3;

    /** 一切正常 **/
    public static final int NO_ERROR = 0;
    
    /**
     * Instance flag that gates the Log.d traces in start and resume.
     */
    private boolean DEBUG = true;

    /**
     * 运行线程
     */
    protected Thread mThread;
    
    /** 存储进度 **/
    protected int mProgress = 0;
    
    /** 任务运行的结果对象 **/
    protected Object mResult;
    
    /** 当前任务异常状态码 **/
    protected int mErrorCode = NO_ERROR;
    
    /** 当前任务运行状态码 **/
    protected int mRunningStatus = RUNNING_STATUS_UNSTART;

    /**
     * 任务启动
     */
    protected void onStart(){}

    /**
     * 任务结束
     */
    protected void onStop(){}

    /**
     * 运行中
     */
    protected void onRunning(){}

    /**
     * 暂停回调
     */
    protected void onPause(){}

    /**
     * 恢复回调
     */
    protected void onResume(){}

    /**
     * 重置回调
     */
    protected void onReset(){}
    /**
     * 任务启动
     */
    public void start() {
        if(DEBUG){
        	Log.d("Upgrade", "Upgrade:start");
        }
        // When the chip check fails, the task goes straight to FINISH without a thread, onStart or
        // onStop.
        if(!DesUtils.isAmlogicChip()){
            Log.d("warn","Sorry, just for amlogic cpu!");
            mRunningStatus = RUNNING_STATUS_FINISH;
            return;
        }
        // A running task is not restarted, while a paused, finished or unstarted one gets a new
        // thread. onStart runs on the caller's thread before that thread starts.
        if (mRunningStatus != RUNNING_STATUS_RUNNING) {
        	mRunningStatus = RUNNING_STATUS_RUNNING;
            mThread = new Thread(this);
            onStart();
            mThread.start();
        }
    }
    
    /**
     * 线程运行执行体
     */
    @Override
    public void run() {
        onRunning();
        stop();
    }

    /**
     * 任务暂停
     */
    public void pause() {
    	mRunningStatus = RUNNING_STATUS_PAUSE;
        onPause();
    }
    
    /**
     * 任务恢复
     */
    public void resume() {
        if(null != mThread) {
            if(DEBUG){
                Log.d("Upgrade", "Upgrade:resume" + mThread.isAlive() + " mRunningStatus:" + mRunningStatus);
            }
        }else{
            if(DEBUG){
                Log.d("Upgrade", "Upgrade:resume mThread *= null");
            }
        }
    	// If the paused thread is still alive, only the status flips back. If the thread has ended
    	// or never existed, start launches a new one, so onRunning begins again from its start.
    	if(mRunningStatus == RUNNING_STATUS_PAUSE) {
    		if(mThread != null && mThread.isAlive()) {
    			mRunningStatus = RUNNING_STATUS_RUNNING;
            	onResume();
    		} else {
    			start();
    		}
    	}
    }

    /**
     * 任务停止
     */
    public void stop() {
    	// Unstarted tasks stay unstarted. Any other status calls onStop, including the call made
    	// by run after onRunning.
    	if(mRunningStatus != RUNNING_STATUS_UNSTART) {
	        onStop();
        	mRunningStatus = RUNNING_STATUS_FINISH;
    	}
    }

    /**
     * 重置
     */
    public boolean reset() {
    	// Returns false only for an unstarted task. mErrorCode and mResult keep their values.
    	if(mRunningStatus == RUNNING_STATUS_FINISH
    			|| mRunningStatus == RUNNING_STATUS_PAUSE
    			|| mRunningStatus == RUNNING_STATUS_RUNNING) {
	    	onReset();
	    	mProgress = 0;
            mRunningStatus = RUNNING_STATUS_UNSTART;
            return true;
    	}
    	return false;
    }

    /**
     * 获取任务异常码
     * @return 任务异常码
     */
    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * 获取任务状态
     * @return 任务状态
     */
    public int getRunningStatus() {
        return mRunningStatus;
    }

    /**
     * 升级进度
     */
    public int getProgress() {
    	return mProgress;
    }

    /**
     * 获取异步任务结果
     * @return 任务结果对象
     */
    public Object getResult() {
        return mResult;
    }

}
