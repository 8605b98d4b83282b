/*
 * A Thread with its own Looper that accepts runnables from other threads, keeping those posted
 * before run has created the handler and replaying them once it has. post and postDelayed share
 * the object's lock with the setup block in run, so each task either lands in pendingTasks before
 * the replay or goes straight to the handler after it. quit drops queued work and asks the looper
 * to stop from its own thread.
 */
package app.worker;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LooperThread extends Thread  {

    public Handler handler;
    public boolean quitting = false;
    public final List<PendingTask> pendingTasks = new ArrayList<>();

    // 停止特定线程并释放资源
    public void quit() {
        this.quitting = true;
        if (this.handler != null) {

            // A null token removes every queued callback and message on this handler.
            this.handler.removeCallbacksAndMessages(null);
            // 在工作线程中退出其Looper
            this.handler.post(new Runnable(){
                @Override
                public void run(){
                    try {
                        Looper.myLooper().quit();
                    } catch (Throwable ignored) {
                    }
                }
            });
        }
    }

    public void post(Runnable task)
    {
        this.postDelayed(task, 0L);
    }

    public void postDelayed(Runnable task, long delayMS)
    {
        synchronized (this) {
            if (task == null) {
                return;
            }

            if (this.handler != null) {
                if (delayMS > 0) {
                    this.handler.postDelayed(task, delayMS);
                } else {
                    this.handler.post(task);
                }
            } else {
                // 线程尚未就绪, 暂存任务及其执行时刻
                this.pendingTasks.add(
                        new PendingTask(task, delayMS > 0
                                ? SystemClock.elapsedRealtime() + delayMS
                                : 0));
            }
        }
    }

    @Override
    public void run() {

        try {
            // 首先需要初始化一个Looper
            Looper.prepare();

            synchronized (this) {
                if (this.quitting) {
                    // 非常快速调用quit的情况
                    return;
                }

                // 在调用线程run()时创建Handler对象
                this.handler = new Handler(Looper.myLooper());

                // 投递暂存的任务
                PendingTask pendingTask;
                for (Iterator<PendingTask> it = this.pendingTasks.iterator(); it.hasNext(); ) {
                    pendingTask = it.next();
                    // A task posted with 500 ms at time 1000 has runAt 1500; replayed at 1200 it
                    // waits 300 ms, and replayed after 1500 it is posted at once.
                    long delayMS = pendingTask.runAt > 0
                            ? pendingTask.runAt - SystemClock.elapsedRealtime()
                            : 0;
                    if (delayMS > 0) {
                        this.handler.postDelayed(pendingTask.task, delayMS);
                    } else {
                        this.handler.post(pendingTask.task);
                    }
                }
            }

            // 启动Looper来处理消息
            Looper.loop();

        } catch (Throwable e) {

            Logger.error(e);
        }
    }

    public class PendingTask {

        public Runnable task;
        public long runAt;

        public PendingTask(Runnable task, long runAt) {
            this.task = task;
            this.runAt = runAt;
        }
    }
}
