/*
 * Tracks which activities of the app are open, grouped by Android task id, so getResumedActivity
 * can return the resumed activity of the current task. Activity start, resume, pause and stop
 * callbacks feed onActivityStart, onActivityResume, onActivityPause and onActivityStop, which find
 * the Task by id and push, mark or remove an ActivityRecord. The task list and currentTask are
 * static and shared; every method that reads or changes them is synchronized on the class. A task
 * is created only when a task-root activity starts, and later events for activities in unknown
 * tasks are reported and ignored.
 */
package io.repro.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.AppTask;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

class TaskManager {

    /**
     * Holds the records in start order, with the latest started activity on top of the stack.
     */
    private static final class Task {

        private final Stack<ActivityRecord> activities = new Stack<>();
        final int taskId;

        Task(int taskId) {
            this.taskId = taskId;
        }

        /**
         * Searches from the top and compares with equals, so the most recently pushed record for
         * that activity is found; returns null if there is none.
         */
        private ActivityRecord findActivityRecord(final Activity activity) {
            return findLastMatch(activities, new Matcher<ActivityRecord>() {
                @Override
                public boolean test(ActivityRecord activityRecord) {
                    return activityRecord.activity.equals(activity);
                }
            });
        }

        int getActivityCount() {
            return activities.size();
        }

        void pushActivity(Activity activity) {
            Logger.logVerbose("TaskManager.Task(" + taskId + "): push " + activity.getLocalClassName() + " to stack");
            activities.push(new ActivityRecord(activity));
        }

        /**
         * Removes the matching record wherever it sits in the stack, not only from the top; an
         * unknown activity is ignored.
         */
        void removeActivity(Activity activity) {
            final ActivityRecord r = findActivityRecord(activity);
            if (r != null) {
                Logger.logVerbose("TaskManager.Task(" + taskId + "): remove " + activity.getLocalClassName() + " from stack");
                activities.remove(r);
            }
        }

        void resumeActivity(Activity activity) {
            final ActivityRecord r = findActivityRecord(activity);
            if (r != null) {
                Logger.logVerbose("TaskManager.Task(" + taskId + "): resume " + activity.getLocalClassName());
                r.state = ActivityRecord.ActivityState.Resumed;
            }
        }

        void pauseActivity(Activity activity) {
            final ActivityRecord r = findActivityRecord(activity);
            if (r != null) {
                Logger.logVerbose("TaskManager.Task(" + taskId + "): pause " + activity.getLocalClassName());
                r.state = ActivityRecord.ActivityState.Paused;
            }
        }

    }

    /**
     * A record starts as Started and later moves between Resumed and Paused.
     */
    private static final class ActivityRecord {

        enum ActivityState {
            Started,
            Resumed,
            Paused
        }

        Activity activity;
        ActivityState state;

        ActivityRecord(Activity activity) {
            this.activity = activity;
            this.state = ActivityState.Started;
        }

    }

    private interface Matcher<T> {
        boolean test(T t);
    }

    /**
     * Entries are removed only in onActivityStart, when an emptied task is no longer one of the
     * app's tasks.
     */
    private static final ArrayList<Task> tasks = new ArrayList<>();
    /**
     * The task of the most recently started activity; onActivityStop clears it once that task's
     * stack is empty.
     */
    private static Task currentTask;

    private static synchronized Task findTaskById(final int taskId) {
        return findFirstMatch(tasks, new Matcher<Task>() {
            @Override
            public boolean test(Task task) {
                return task.taskId == taskId;
            }
        });
    }

    /**
     * A current task whose stack has become empty counts as no task.
     */
    static synchronized boolean hasCurrentTask() {
        return currentTask != null && currentTask.getActivityCount() != 0;
    }

    /**
     * Returns false for null, for a non-root activity in an unknown task, and for an empty task
     * the system no longer lists; otherwise it pushes the activity and makes its task current.
     */
    static synchronized boolean onActivityStart(Activity activity) {
        if (activity == null) {
            return false;
        }

        Task task = findTaskById(activity.getTaskId());
        if (task == null) {
            if (!activity.isTaskRoot()) {
                Logger.logVerbose("TaskManager: ignore " + activity.getLocalClassName() + " while starting");
                return false;
            }

            task = new Task(activity.getTaskId());
            tasks.add(task);

            Logger.logVerbose("TaskManager: new task(" + task.taskId + ") found");
        } else if (task.getActivityCount() == 0) {
            if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
                final Task finalTask = task;
                ActivityManager activityManager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
                AppTask found = findFirstMatch(activityManager.getAppTasks(), new Matcher<AppTask>() {
                    @SuppressLint("NewApi")
                    @Override
                    public boolean test(AppTask appTask) {
                        return appTask.getTaskInfo().id == finalTask.taskId;
                    }
                });

                if (found == null) {
                    Assertions.reportError("TaskManager: this task(" + task.taskId + ") is no longer associated with this application");
                    tasks.remove(task);
                    return false;
                }
            } else {
                Logger.logVerbose("TaskManager: found task(" + task.taskId + ") that has empty stack. this type of task might be associated with the other application.");
            }
        }
        task.pushActivity(activity);
        Logger.logVerbose("TaskManager: current running task id = " + task.taskId);

        currentTask = task;
        return true;
    }

    /**
     * Returns the topmost record marked Resumed in the current task, or null when there is no
     * current task or none is resumed.
     */
    static synchronized Activity getResumedActivity() {
        if (currentTask == null) {
            return null;
        }
        ActivityRecord r = findLastMatch(currentTask.activities, new Matcher<ActivityRecord>() {
            @Override
            public boolean test(ActivityRecord activityRecord) {
                return activityRecord.state == ActivityRecord.ActivityState.Resumed;
            }
        });
        return r != null ? r.activity : null;
    }

    /**
     * Scans from index 0 and returns the first element the matcher accepts, or null for an empty
     * list or no match.
     */
    private static <T, L extends List<T>> T findFirstMatch(L list, Matcher<T> matcher) {
        for (int i = 0; i < list.size(); i++) {
            T e = list.get(i);
            if (matcher.test(e)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Removes the activity from its task; if that empties the current task, there is no current
     * task until another activity starts.
     */
    static synchronized boolean onActivityStop(Activity activity) {
        if (activity == null) {
            Assertions.reportError("activity should not be null");
            return false;
        }

        Task task = findTaskById(activity.getTaskId());
        if (task == null) {
            Assertions.reportError("TaskManager: ignore " + activity.getLocalClassName() + " while stopping");
            return false;
        }
        task.removeActivity(activity);
        if (task.getActivityCount() == 0 && currentTask == task) {
            Logger.logVerbose("TaskManager: current running task id = (nothing)");
            currentTask = null;
        }

        return true;
    }
    /**
     * Scans from the last index down; for a Stack this means from the top.
     */
    private static <T, L extends List<T>> T findLastMatch(L list, Matcher<T> matcher) {
        for (int i = list.size() - 1; i >= 0; i--) {
            T e = list.get(i);
            if (matcher.test(e)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Marks the activity Resumed in its task; it has no effect on an activity that was never
     * pushed.
     */
    static synchronized boolean onActivityResume(Activity activity) {
        if (activity == null) {
            Assertions.reportError("activity should not be null");
            return false;
        }

        Task task = findTaskById(activity.getTaskId());
        if (task == null) {
            Assertions.reportError("TaskManager: ignore " + activity.getLocalClassName() + " while resuming");
            return false;
        }

        task.resumeActivity(activity);
        return true;
    }

    /**
     * Marks the activity Paused, which removes it from getResumedActivity results.
     */
    static synchronized boolean onActivityPause(Activity activity) {
        if (activity == null) {
            Assertions.reportError("activity should not be null");
            return false;
        }

        Task task = findTaskById(activity.getTaskId());
        if (task == null) {
            Assertions.reportError("TaskManager: ignore " + activity.getLocalClassName() + " while pausing");
            return false;
        }

        task.pauseActivity(activity);
        return true;
    }

}
