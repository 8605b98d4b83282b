/*
 * Runs process() on a new thread and, when delayMillis is positive, posts a one-shot timeout
 * through AppUtils. The timeout runs doWork() only if process() has not finished and the timeout
 * has not already fired. Subclasses read isStarted() to tell whether it fired.
 */
package app.util;

/**
 * 延迟执行任务
 */
public abstract class DelayedTask implements Runnable
{
    /**
     * started marks that the timeout path ran, not that process() began; finished is set only
     * after process() returns normally.
     */
    public boolean started = false, finished = false;
    public long delayMillis = 0;

    public DelayedTask(long delayMillis)
    {
        this.delayMillis = delayMillis;
    }

    public static void runTask(DelayedTask task)
    {
        task.runOnce();
    }

    private void runOnce()
    {
        try
        {
            if(finished)
                return;
            if(started)
                return;
            started = true;
            doWork();
        }
        catch(Throwable e)
        {
            Logger.error(e);
        }
    }

    public boolean isStarted()
    {
        return started;
    }

    /**
     * 超时后执行一次（任务尚未完成时）
     */
    public abstract void doWork();

    public void scheduleTimeout()
    {
        // With a delay of zero or less no timeout is posted, so doWork() never runs for that task.
        if(delayMillis > 0)
        {
            AppUtils.runOnMainThreadDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    runTask(DelayedTask.this);
                }
            }, delayMillis);
        }
    }

    /**
     * 启线程执行任务，同时根据需要计划一个延迟任务
     */
    public void start()
    {
        try
        {
            scheduleTimeout();
            new Thread(this).start();
        }
        catch(Throwable e)
        {
            Logger.error(e);
        }
    }

    /**
     * 任务的一部分（在线程中执行）
     */
    public abstract void process();

    @Override
    public void run()
    {
        try
        {
            process();
            finished = true;
        }
        catch(Throwable e)
        {
            Logger.error(e);
        }
    }
}
