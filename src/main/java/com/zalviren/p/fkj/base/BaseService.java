/*
 * Base for app-wide services. Each instance registers itself with BaseApplication when it is
 * constructed, keeps a deduplicated list of TaskListener objects and broadcasts every finished
 * request to all of them on the main thread. Subclasses implement runTask to start work for a
 * TaskEvent. It also offers a small pipeline: Link objects chain TaskRunnable steps, each posted
 * to this service's handler or to the application's work thread, and each step's output becomes
 * the next step's input.
 */
package com.zalviren.p.fkj.base;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.zalviren.p.fkj.service.LocalDataService;
import com.zalviren.p.fkj.utils.ASSERTS;

import java.util.LinkedList;
import java.util.List;

public abstract class BaseService {
    public final BaseApplication baseApplication;
    private LocalDataService dataService;
    private List<TaskListener> listeners = new LinkedList<>();
    private final Handler handlerOnUiThread;

    public BaseService(@NonNull BaseApplication baseApplication) {
        Log.d("zzh", "----load-----> " + getClass().getSimpleName());
        this.baseApplication = baseApplication;
        // Registering here means getService finds this instance from now on, even when the service
        // was created directly rather than through getService.
        baseApplication.registerService(this);
        // Binds to the looper of the constructing thread, so runOnUiThread reaches the UI thread
        // only when the service was created there.
        handlerOnUiThread = new Handler();
    }

    protected <T extends BaseService> T getService(Class<T> serviceClass) {
        return baseApplication.getService(serviceClass);
    }

    protected LocalDataService getLocalDataService() {
        // Resolved once and then kept, so later calls skip the cache lookup.
        if (dataService == null) {
            ASSERTS.isOnMain();
            dataService = getService(LocalDataService.class);
        }
        return dataService;
    }

    public void addListener(TaskListener listener) {
        ASSERTS.isOnMain();
        if (listener != null) {
            // The contains check keeps a listener from being notified twice when it binds the same
            // service more than once.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(TaskListener listener) {
        ASSERTS.isOnMain();
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    protected void sendEvent(@NonNull BaseReq req, @NonNull BaseResp resp) {
        ASSERTS.isOnMain();
        // Every listener receives every event, whichever listener started the request.
        for (TaskListener listener : listeners) {
            listener.onServiceEvent(req, resp);
        }
    }

    public abstract BaseReq runTask(@NonNull TaskEvent taskEvent, @NonNull BaseParam baseParam);


    /**
     * Takes the event from the parameters themselves.
     */
    public BaseReq runTask(@NonNull BaseParam baseParam) {
        ASSERTS.notNull(baseParam);
        return runTask(baseParam.eventType, baseParam);
    }

    public static abstract class TaskRunnable<Input, Output> {
        public TaskRunnable(String name) {
            this.name = name;
        }

        public abstract Output to(Input input);

        /**
         * Link.doTask sets input and next just before posting, so a TaskRunnable shared between
         * runs holds only the latest values.
         */
        Input input;
        Link next;
        // Runs this step, then hands its output to the next link in the chain
        private Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Output output = to(input);
                if (next != null) {
                    next.doTask(output);
                }
            }
        };
        String name;
    }

    static class Task<Output> {
        final boolean isRunOnUiThread;
        final TaskRunnable<Output, ?> runnable;

        public Task(boolean isRunOnUiThread, TaskRunnable<Output, ?> runnable) {
            this.isRunOnUiThread = isRunOnUiThread;
            this.runnable = runnable;
        }
    }


    public void runOnUiThread(Runnable runnable) {
        handlerOnUiThread.post(runnable);
    }

    public void runOnWorkThread(Runnable runnable) {
        baseApplication.runOnWorkThread(runnable);
    }

    /**
     * Starts a chain with a step run on the UI handler. Add steps by calling linkOnUiThread or
     * linkOnWorkThread on the returned Link, then call startRun on any link.
     */
    public <Input, Output> Link<?, Input> linkOnUiThread(TaskRunnable<Input, Output> runnable) {
        return new Link<>(null, true, runnable);
    }

    public <Input, Output> Link<?, Input> linkOnWorkThread(TaskRunnable<Input, Output> runnable) {
        return new Link<>(null, false, runnable);
    }

    public class Link<Input, Output> {
        Link pre;
        Link next;

        Task task;

        /**
         * As well as storing pre, the constructor sets itself as pre's next, so the chain is
         * linked both ways.
         */
        private Link(Link pre, boolean isRunOnUiThread, TaskRunnable<Input, ?> runnable) {
            this.pre = pre;
            if (this.pre != null) {
                this.pre.next = this;
            }
            task = new Task<>(isRunOnUiThread, runnable);
            next = null;
        }

        public <T, S> Link<?, T> linkOnUiThread(TaskRunnable<T, S> runnable) {
            next = new Link<>(this, true, runnable);
            return next;
        }

        public <T, S> Link<?, T> linkOnWorkThread(TaskRunnable<T, S> runnable) {
            next = new Link<>(this, false, runnable);
            return next;
        }

        /**
         * Sets the step's input and successor before posting. The step's runnable then calls
         * doTask on that successor with its output, until a link with no next ends the chain.
         */
        private <T> void doTask(T input) {
            task.runnable.input = input;
            task.runnable.next = next;
            if (task.isRunOnUiThread) {
                runOnUiThread(task.runnable.runnable);
            } else {
                runOnWorkThread(task.runnable.runnable);
            }
        }

        /**
         * Walks back through pre to the first link and starts there, so startRun on the last link
         * still runs the whole chain. Example:
         * linkOnWorkThread(load).linkOnUiThread(show).startRun(id) runs load(id) on the work
         * thread, then runs show with load's output on the UI handler.
         */
        public <StartType> void startRun(StartType input) {
            if (pre == null) {
                doTask(input);
            } else {
                pre.startRun(input);
            }
        }
    }
}
