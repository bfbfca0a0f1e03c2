/*
 * Runs publication downloads as a started Android service that keeps a queue of save tasks keyed
 * by publication id. onStartCommand checks the intent, skips ids whose task is still waiting or
 * working, and registers a broadcast receiver once. It then stores a new task, broadcasts a wait
 * notice and calls proceedQueue followed by checkForeground. Cancel and completion broadcasts
 * reach updateReceiver, which runs the same proceedQueue and checkForeground pair so the next
 * waiting task can start. checkForeground either promotes the service to the foreground with the
 * working task's notification or, when nothing is working, cleans outdated publications and stops
 * the service.
 */
package net.zalsarix.app.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.zalsarix.app.App;
import net.zalsarix.app.model.PublicationModel;
import net.zalsarix.app.task.TaskPublicationSave;
import net.zalsarix.app.util.Log;
import net.zalsarix.app.util.NinaRequest;

public class SrvPublicationDownload extends Service {

    private static final String TAG = "SrvPublicationDownload";
    private static final String ACTION_DOWNLOAD_PUBLICATION = "ACTION_DOWNLOAD_PUBLICATION";

    /**
     * Caps how many non-priority tasks run at once; with 1, ordinary downloads run one after
     * another, while priority tasks bypass this count.
     */
    private static final int MAX_RUNNING_TASKS = 1;

    private final IBinder mBinder = new LocalBinder();
    /**
     * Created lazily on the first valid start. LinkedHashMap iterates in insertion order, so
     * proceedQueue starts older waiting tasks first, and re-putting an existing key keeps its
     * original position. Entries are never removed here, so finished or cancelled tasks stay in
     * the map and are skipped by their state.
     */
    private LinkedHashMap<Long, TaskPublicationSave> taskQueue = null;
    /**
     * Publication id last used for startForeground; checkForeground compares against it so the
     * same working task is not promoted again on every pass. 0 means none, the same value
     * getOneWorkingId returns when nothing works.
     */
    private long lastNotificationId = 0;
    /**
     * Ensures the receiver is registered only once and lets onDestroy skip unregistering when
     * registration never happened.
     */
    private boolean receiverRegistered = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent carries no model, so nothing can be queued.
        if (intent == null) {
            Log.v(TAG, "onStartCommand, intent is null, cancel");
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (!ACTION_DOWNLOAD_PUBLICATION.equals(action)) {
            Log.v(TAG, "onStartCommand, action is not: " + ACTION_DOWNLOAD_PUBLICATION + ", cancel");
            return START_NOT_STICKY;
        }
        Log.v(TAG, "onStartCommand: " + action);
        Bundle extras = intent.getExtras();
        Log.dumpBundle(TAG, extras);
        if (extras == null) {
            Log.v(TAG, "onStartCommand, extras are null, cancel");
            return START_NOT_STICKY;
        }
        // Reads the Parcelable that getServiceIntent stores under the same key.
        PublicationModel model = extras.getParcelable("publicationModel");
        Log.v(TAG, "onStartCommand, model: " + model);
        if (model == null) {
            Log.v(TAG, "onStartCommand, model is null, cancel");
            return START_NOT_STICKY;
        }

        if (taskQueue == null) {
            taskQueue = new LinkedHashMap<>();
        }
        // A key whose stored task is null falls through and is replaced like a finished one.
        if (taskQueue.containsKey(model.getPublicationId())) {
            TaskPublicationSave queuedTask = taskQueue.get(model.getPublicationId());
            if (queuedTask != null) {
                int currentState = queuedTask.getState();
                // A publication already waiting (STATE_TODO) or running (STATE_WORKING) is not
                // queued twice; any other state lets a fresh task replace the old one under the
                // same id.
                if (currentState == TaskPublicationSave.STATE_TODO || currentState == TaskPublicationSave.STATE_WORKING) {
                    Log.v(TAG, "onStartCommand, publication id: " + model.getPublicationId() + " already in queue, status: " + currentState + ", cancel");
                    return START_NOT_STICKY;
                }
            }
        }

        // Registration happens on the first queued request, so a service that only ever received
        // invalid intents never registers. RECEIVER_NOT_EXPORTED limits delivery to broadcasts
        // from this app.
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(NinaRequest.ACTION_NINA_REQUEST);
            ContextCompat.registerReceiver(this, updateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            receiverRegistered = true;
        }

        // add new task to queue
        TaskPublicationSave newTaskPublicationSave = new TaskPublicationSave(this, model);
        // put overwrites any finished or cancelled task stored under the same id.
        taskQueue.put(model.getPublicationId(),newTaskPublicationSave);
        // Tells listeners the id is waiting; the service's own receiver ignores
        // "publication-download-wait" because its switch handles only cancel and completed.
        NinaRequest request = new NinaRequest(TAG);
        request.setAction("publication-download-wait");
        request.addParam("publication_id", model.getPublicationId());
        request.sendBroadcast();
        // proceed queue
        if (proceedQueue()) {
            // Reached only when some task reads as working, so checkForeground always finds a
            // working id here; START_STICKY then asks the system to restart the service if it is
            // killed.
            checkForeground();
            return START_STICKY;
        }

        // When no task reads as working, foreground promotion is skipped and the system is told
        // not to recreate the service.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
       return mBinder;
    }

    /**
     * Lets bound clients reach the service instance, for example to call getWaitingTaskIds.
     */
    public class LocalBinder extends Binder {
        public SrvPublicationDownload getServiceInstance() {
            return SrvPublicationDownload.this;
        }
    }

    /**
     * Walks the queue in insertion order, so earlier waiting tasks start first. The running count
     * is read again for each task, so a task started in this pass counts against the limit once
     * its state reads STATE_WORKING. Returns true only if some task is working afterwards.
     */
    private boolean proceedQueue() {

        if (taskQueue == null || taskQueue.isEmpty()) {
            Log.v(TAG, "proceedQueue, queue is empty, cancel");
            return false;
        }

        Log.v(TAG, "proceedQueue, size: " + taskQueue.size());

        // start waiting tasks while below the running limit; priority tasks always start
        for (Long publicationId : taskQueue.keySet()) {

            TaskPublicationSave publicationSave = taskQueue.get(publicationId);
            if (publicationSave == null) continue;
            Log.v(TAG, "proceedQueue, task: " + publicationId + ", state: " + publicationSave.getState());
            // Only STATE_TODO tasks are candidates; working, finished and cancelled ones are
            // passed over.
            if (publicationSave.getState() != TaskPublicationSave.STATE_TODO) continue;

            // priority task found
            if (publicationSave.hasPriority()) {
                Log.v(TAG, "proceedQueue, task has priority, force START: " + publicationId);
                publicationSave.start();
                continue;
            }

            // Example with limit 1 and queue A, B both waiting: count is 0, so A starts; if A now
            // reads STATE_WORKING, B sees count 1, which is not below 1, and waits.
            int taskCount = getCountRunningTasks();
            if (taskCount < MAX_RUNNING_TASKS) {
                Log.v(TAG, "proceedQueue, START: " + publicationId + " (" + taskCount + "<" + MAX_RUNNING_TASKS + ")");
                publicationSave.start();
            }
            else {
                Log.v(TAG, "proceedQueue, WAIT: " + publicationId + " (" + taskCount + "<" + MAX_RUNNING_TASKS + ")");
            }
        }

        return getCountRunningTasks() > 0;
    }

    /**
     * Counts every task in STATE_WORKING, priority tasks included.
     */
    private int getCountRunningTasks() {

        int count = 0;
        if (taskQueue == null || taskQueue.isEmpty()) return count;

        for (Long publicationId : taskQueue.keySet()) {
            TaskPublicationSave publicationSave = taskQueue.get(publicationId);
            if (publicationSave != null && publicationSave.getState() == TaskPublicationSave.STATE_WORKING) count++;
        }
        return count;
    }

    /**
     * Returns the first working id in queue order, or 0 when none works.
     */
    private long getOneWorkingId() {
        if (taskQueue == null || taskQueue.isEmpty()) return 0;
        for (Long publicationId : taskQueue.keySet()) {
            TaskPublicationSave publicationSave = taskQueue.get(publicationId);
            if (publicationSave != null && publicationSave.getState() == TaskPublicationSave.STATE_WORKING) return publicationId;
        }
        return 0;
    }

    /**
     * Returns a new list of ids still in STATE_TODO, in queue order; the list is empty when there
     * is no queue.
     */
    public List<Long> getWaitingTaskIds() {

        List<Long> list = new ArrayList<>();
        if (taskQueue == null || taskQueue.isEmpty()) return list;
        for (Long publicationId : taskQueue.keySet()) {
            TaskPublicationSave publicationSave = taskQueue.get(publicationId);
            if (publicationSave != null && publicationSave.getState() == TaskPublicationSave.STATE_TODO) list.add(publicationId);
        }
        return list;
    }

    private void checkForeground() {

        long newWorkingId = getOneWorkingId();
        if (newWorkingId == 0) {
            Log.v(TAG, "checkForeground, nobody is working");
            dumpQueue();
            // The cleanup runs off the main thread, and the stop is posted back to the main looper
            // only after it finishes, so the service stays alive during the cleanup; detaching
            // leaves the last notification shown after the service is destroyed.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    PublicationModel.cleanOutdatedLatestPublications();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // A start that came during the cleanup has its task running.
                            if (getOneWorkingId() != 0) return;
                            Log.v(TAG, "checkForeground, stop foreground and service");
                            ServiceCompat.stopForeground(SrvPublicationDownload.this, ServiceCompat.STOP_FOREGROUND_DETACH);
                            stopSelf();
                        }
                    });
                }
            });
        }
        else if (lastNotificationId != newWorkingId) {
            Log.v(TAG, "checkForeground, working: " + newWorkingId + ", start as foreground with notification");
            TaskPublicationSave publicationSave = taskQueue.get(newWorkingId);
            if (publicationSave != null) {
                Notification notification = publicationSave.getNotification();
                // The long publication id is narrowed to int and used as the notification id.
                if (notification != null) startForeground((int) newWorkingId, notification);
            }
            lastNotificationId = newWorkingId;
        }
    }

    private void dumpQueue() {

        if (taskQueue == null) return;

        Log.v(TAG, "dumpQueue, queue size: " + taskQueue.size());
        for (Long publicationId : taskQueue.keySet()) {
            TaskPublicationSave publicationSave = taskQueue.get(publicationId);
            if (publicationSave != null) Log.v(TAG, "dumpQueue, task: " + publicationId + ", state: " + publicationSave.getState());
        }
    }

    /**
     * Builds the explicit intent onStartCommand expects, setting the action and the model extra;
     * the app context means callers need no Context of their own.
     */
    public static Intent getServiceIntent(PublicationModel publicationModel) {
        Intent intent = new Intent(App.getAppContext(), SrvPublicationDownload.class);
        intent.setAction(ACTION_DOWNLOAD_PUBLICATION);
        intent.putExtra("publicationModel", publicationModel);
        return intent;
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        // An unregister failure is logged instead of thrown, so super.onDestroy still runs.
        if (receiverRegistered) {
            try {
                unregisterReceiver(updateReceiver);
            }
            catch (Exception e) {
                Log.e(TAG, "onDestroy, unregisterReceiver exception: " + e.getMessage());
            }
        }
        super.onDestroy();
    }


    /**
     * Reacts to NinaRequest broadcasts carrying a "request" Parcelable and a "publication_id"
     * parameter, advancing the queue on cancel or completion.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) {
                Log.v(TAG, "updateReceiver, onReceive, intent is null, cancel");
                return;
            }
            String action = intent.getAction();
            Log.v(TAG, "updateReceiver, onReceive: " + action);

            if (NinaRequest.ACTION_NINA_REQUEST.equals(action)) {

                NinaRequest request = intent.getParcelableExtra("request");
                if (request == null) {
                    Log.e(TAG, "updateReceiver, onReceive, request is null");
                    Log.dumpBundle(TAG, intent.getExtras());
                    return;
                }
                Long publicationId = request.getParamAsLong("publication_id");

                // Broadcasts without an id, or any arriving before the first queued task, are
                // ignored.
                if (publicationId != null && taskQueue != null) {
                    TaskPublicationSave publicationSave = taskQueue.get(publicationId);
                    switch (request.getAction()) {
                        case "publication-download-cancel":
                            Log.v(TAG, "updateReceiver, request: " + request);
                            // Cancel only acts on a known id; afterwards the next waiting task may
                            // start, or checkForeground may stop the service.
                            if (publicationSave != null) {
                                publicationSave.cancel();
                                // proceed queue
                                proceedQueue();
                                checkForeground();
                            }
                            break;
                        case "publication-download-completed":
                            Log.v(TAG, "updateReceiver, request: " + request);
                            // The finished task gets its lastNotification call before the queue
                            // advances, and the queue advances even when the id is unknown.
                            if (publicationSave != null) {
                                publicationSave.lastNotification();
                            }
                            // proceed queue
                            proceedQueue();
                            checkForeground();
                            break;
                    }
                }
            }
        }
    };
}
