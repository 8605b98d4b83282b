/*
 * Runs a Runnable on the main thread after a delay and optionally every period milliseconds, with
 * the timing done on a private worker thread that has its own Looper. start spawns that thread;
 * startLooper builds the handler and posts loopTask, which hands the task to the main looper and
 * reschedules itself while period is positive. schedule and cancel called before the handler
 * exists only record or reset the delay that startLooper will use, and stop quits the worker
 * looper.
 */
package app.worker;

import android.os.Handler;
import android.os.Looper;

public class DelayedTask {

    public boolean started = false;
    public Handler handler;
    public Runnable task;
    public long delay = -1L;
    public long period = -1L;
    /**
     * Checked in startLooper so a stop that comes before the worker thread is set up keeps the
     * looper from being created.
     */
    private boolean stopped = false;

    private void startLooper()
    {
        try {
            synchronized (this) {
                if (this.stopped) {
                    return;
                }
                Looper.prepare();
                this.handler = new Handler(Looper.myLooper());
                if (this.delay >= 0L) {
                    this.schedule(this.delay);
                }
            }
            // 启动Looper来处理消息
            Looper.loop();

        } catch (Throwable e) {
        }
    }

    /**
     * Runs on the worker thread; with start(task, 0, 1000) the task is posted to the main thread
     * at once and then again every 1000 ms.
     */
    public Runnable loopTask = new Runnable(){
        @Override
        public void run(){
            if (task != null){
                // 执行任务
                new Handler(Looper.getMainLooper()).post(task);
            }
            if (period > 0L){
                // 重复调度
                schedule(period);
            }
        }
    };

    public void cancel(){

        try {
            synchronized (this) {
                if (this.handler == null){
                    this.delay = -1L;
                    return;
                }
                // 从队列中移除
                this.handler.removeCallbacks(this.loopTask);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Clears any pending run, including a task already queued on the main thread, before posting
     * again; a negative delay therefore only cancels.
     */
    public void schedule(long delay){

        try {
            synchronized (this) {
                if (this.handler == null){
                    this.delay = delay;
                    return;
                }
                if (this.task != null){
                    new Handler(Looper.getMainLooper()).removeCallbacks(this.task);
                }
                // 首先移除定时事件
                this.handler.removeCallbacks(this.loopTask);
                // 执行事件
                if (delay > 0L){
                    this.handler.postDelayed(this.loopTask, delay);
                } else if (delay == 0L) {
                    this.handler.post(this.loopTask);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    public void start(Runnable task) {
        this.start(task, -1L, -1L);
    }

    public void start(Runnable task, long delay, long period) {

        try {
            // started is set even when task is null, so a later start call on this object does
            // nothing.
            if (this.started) {
                return;
            }
            this.started = true;
            if (task == null) {
                return;
            }
            // 转存任务
            this.task = task;
            this.delay = delay;
            this.period = period;

            // 创建新工作线程
            Thread threadToStart = new Thread(new Runnable() {
                @Override
                public void run() {
                    DelayedTask.this.startLooper();
                }
            });
            // 启动线程
            threadToStart.start();

        } catch (Throwable e) {
        }
    }

    public void stop(){

        Handler oldHandler;
        try {
            synchronized (this) {
                oldHandler = this.handler;
                this.handler = null;
                this.stopped = true;
            }
            if (oldHandler != null) {
                oldHandler.getLooper().quit();
            }
        } catch (Throwable e) {
        }
    }
}
