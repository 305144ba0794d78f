/*
 * Runs queued StateAction objects one at a time, oldest first, on a background thread. getInstance
 * starts a new thread whenever there is none yet or the current one has stopped running. The loop
 * drains the queue, then sleeps for 100 ms whenever the queue is empty.
 */
package unnamed;

public final class TaskRunner extends Thread
{
    private volatile boolean running = true;
    private final FileList queue = new FileList();

    private static TaskRunner instance;

    public static synchronized TaskRunner getInstance()
    {
        if ((instance == null) || (!instance.running))
        {
            instance = new TaskRunner();
        }
        return instance;
    }

    private TaskRunner() {
        start();
    }

    public final void enqueue(StateAction action)
    {
        // New actions are dropped silently once more than ten are waiting, so at most eleven can
        // be pending.
        if (this.queue.count > 10) {
            return;
        }
        this.queue.add(action);
    }

    public final void run()
    {
        while (true)
        {
            if (!this.running)
            {
                return;
            }

            // drain the queue, then pause once it is empty
            while (true)
            {
                if (this.queue.count <= 0)
                {
                    try
                    {
                        Thread.sleep(100L);
                    }
                    catch (InterruptedException e)
                    {
                    }
                    break;
                }

                try
                {
                    // Reading index 0 and then removing it keeps the order first in, first out.
                    StateAction action = (StateAction)this.queue.get(0);
                    this.queue.remove(0);
                    action.perform();
                }
                catch (Exception e)
                {
                    // A failing action is only printed, and the loop goes on to the next one.
                    e.printStackTrace();
                }
            }
        }
    }
}
