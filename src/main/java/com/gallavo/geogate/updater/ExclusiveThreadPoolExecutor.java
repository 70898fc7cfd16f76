/*
 * Runs at most one task and keeps at most one waiting; a submission made while one waits drops the
 * waiting task. isIdle means nothing is running or queued.
 */
package com.gallavo.geogate.updater;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 큐 사이즈 1 고정. 쓰레드 1개 고정.
 */
public class ExclusiveThreadPoolExecutor extends ThreadPoolExecutor {

	public ExclusiveThreadPoolExecutor() {
		super(1, 1, 1, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(
				1), new ThreadPoolExecutor.DiscardOldestPolicy());
	}

	public boolean isQueueEmpty() {
		return getQueue().isEmpty();
	}
	
	public boolean isIdle(){
		if(getActiveCount()<1 && isQueueEmpty()){
			return true;
		} else {
			return false;
		}
	}

}
