/*
 * Routes Activity lifecycle callbacks into session, recording and in-app message work, most of
 * which runs on one shared executor. onResume and onPause wrap their work in MediatorTask objects.
 * Depending on Session state, a task is either submitted at once or queued in pendingTasks until
 * runPendingTasks drains the queue in arrival order. onPause notes whether an in-app message was
 * showing, and the next ActivityStartedTask consumes that flag to show messages again. onStop
 * waits 1000 ms and may schedule a SessionStopTask, which ends the session at once or after a 150
 * s timer; an ActivityStartedTask cancels that timer.
 */
package io.repro.android;

import android.app.Activity;
import android.content.Context;

import io.repro.android.message.InAppMessageManager;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;

final class ActivityHooks {

  /**
   * Does nothing; the lifecycle work is done in onResume, onPause and onStop.
   */
  static void onStart(Activity activity) {}

  /**
   * Shared by every MediatorTask, by asynchronous advertising-id collection and by in-app message
   * loading, so that work leaves the caller's thread.
   */
  private static final ExecutorService executor =
          AppUtils.newNamedExecutor("io.repro.android.Mediator");

  /**
   * Guards both pendingTasks and hasInAppMessage.
   */
  private static final Object lock = new Object();
  /**
   * Filled by onResume while the session is ACTIVATING or STOPPING and by onStop's timer while it
   * is ACTIVATING; runPendingTasks drains it in insertion order.
   */
  private static final LinkedList<MediatorTask> pendingTasks = new LinkedList<>();

  static void showInAppMessage(Activity activity, String argument) {
    // The message is shown only when the Session is ACTIVE and a non-null activity is given;
    // argument is passed to the manager unchanged.
    if (Session.getState() != Session.SessionState.ACTIVE) {
      Logger.logVerbose("didn't show in-app message because the Session is not active");
      return;
    }

    if (activity == null) {
      Logger.logVerbose("didn't show in-app message because the parent Activity was not found");
      return;
    }

    InAppMessageManager.getInstance(AppUtils.getApplication())
            .showMessage(activity, argument);
  }

  static void trackScreen(String name) {
    Session.restartRecordingFor(name);
  }

  static void requestAdvertisingId(boolean async) {
    // With async false, collectAdvertisingId runs on the calling thread; ActivityStartedTask's
    // callback uses that path.
    if (async) {
      executor.execute(new Runnable() {
        @Override
        public void run() {
          collectAdvertisingId();
        }
      });
    } else {
      collectAdvertisingId();
    }
  }

  /**
   * Set by SessionStopTask when the recorder is PAUSED, and cancelled and cleared by
   * ActivityStartedTask, so returning to an activity within 150 s keeps the session alive.
   */
  private static Timer sessionStopTimer = null;

  /**
   * Each call creates a new Timer whose check runs 1000 ms later and ends the Timer's thread. If
   * a task is then current, nothing happens. Otherwise uploads speed up, the service starts with
   * 3 * 60 * 1000 = 180000 ms, and the session stop is scheduled.
   */
  static void onStop(final Activity activity) {
    // If creating or scheduling the Timer throws InternalError, the whole delayed stop check is
    // dropped for this call.
    try {
      final Timer timer = createActivityStoppedTimer();
      timer.schedule(new TimerTask() {
        @Override
        public void run() {
          timer.cancel();
          if (TaskManager.hasCurrentTask()) {
            return;
          }

          Uploader.startFasterUploads();
          ReproService.start(
                  activity.getApplicationContext(), 3 * 60 * 1000
          );

          Session.SessionState sessionState = Session.getState();
          switch (sessionState) {
            // While activating, the stop is queued rather than run, so it runs after the start
            // work already queued; states other than ACTIVATING and ACTIVE do nothing here.
            case ACTIVATING:
              MediatorTask pendingTask = new SessionStopTask();
              synchronized (lock) {
                pendingTasks.addLast(pendingTask);
              }
              break;

            case ACTIVE:
              MediatorTask.runTask(new SessionStopTask(), executor);
              break;

          }
        }
      }, 1000);
    } catch (InternalError e) {
      // safely ignored
    }
  }

  /**
   * A unit of lifecycle work; runTask only submits it, so execute always runs on the given
   * executor's thread and not the caller's.
   */
  private static abstract class MediatorTask {
    abstract void execute();

    static void runTask(final MediatorTask task, ExecutorService executor) {
      executor.execute(new Runnable() {
        @Override
        public void run() {
          task.execute();
        }
      });
    }
  }

  private static Timer createActivityStoppedTimer() {
    return new Timer("io.repro.android.Mediator#createActivityStoppedTimer");
  }

  /**
   * Stops touch tracking on the activity that went away and points the recorder at whatever
   * TaskManager reports as resumed, with no ready callback.
   */
  private static final class ActivityStoppedTask extends MediatorTask {

    final Activity activity;

    ActivityStoppedTask(Activity activity) {
      this.activity = activity;
    }

    @Override
    void execute() {
      TouchTracker.stop(activity);
      SessionRecorder r = SessionRecorder.getInstance();
      r.scheduleActivityCallback(TaskManager.getResumedActivity(), null);
    }
  }

  static void onResume(Activity activity) {
    // Stops the ReproService that onStop's timer may have started with its 180000 ms value.
    ReproService.stop(activity.getApplicationContext());

    MediatorTask task = new ActivityStartedTask(activity);
    Session.SessionState sessionState = Session.getState();

    // INACTIVE and ACTIVE run the start work now; ACTIVATING and STOPPING defer it to
    // runPendingTasks.
    switch (sessionState) {
      case INACTIVE:
      case ACTIVE:
        MediatorTask.runTask(task, executor);
        break;

      case ACTIVATING:
      case STOPPING:
        synchronized (lock) {
          pendingTasks.addLast(task);
        }
        break;

    }
  }

  /**
   * Set in onPause when a message is showing, then read and cleared in one locked step by
   * ActivityStartedTask, so the message is reloaded once on the next activity.
   */
  private static boolean hasInAppMessage = false;

  static void runPendingTasks() {
    LinkedList<MediatorTask> tasks;
    // Tasks are taken and the queue cleared under the lock, then submitted outside it; a task
    // queued during submission waits for the next drain.
    synchronized (lock) {
      tasks = new LinkedList<>(pendingTasks);
      pendingTasks.clear();
    }

    for (MediatorTask task : tasks) {
      MediatorTask.runTask(task, executor);
    }
  }

  private static void setHasInAppMessage(boolean v) {
    synchronized (lock) {
      hasInAppMessage = v;
    }
  }

  private static final class ActivityStartedTask extends MediatorTask {

    final Activity activity;

    ActivityStartedTask(Activity activity) {
      this.activity = activity;
    }

    @Override
    void execute() {
      // Cancels a delayed endSession scheduled by SessionStopTask.
      if (sessionStopTimer != null) {
        sessionStopTimer.cancel();
        sessionStopTimer = null;
      }

      boolean showInAppMessage;
      synchronized (lock) {
        showInAppMessage = hasInAppMessage;
        hasInAppMessage = false;
      }

      // 現在の activity を記録する
      EventTracker.recordActivity(new WeakReference<Activity>(activity));

      TouchTracker.start(activity);

      final boolean inAppMessage = showInAppMessage;

      SessionRecorder r = SessionRecorder.getInstance();
      // The listener decides, once the recorder is ready, between reloading in-app messages and
      // requesting the advertising id.
      r.scheduleActivityCallback(activity, new SessionRecorder.SessionListener() {
        @Override
        public void onReady() {
          // Example: a message was showing at pause and the session is not inactive, so the
          // manager is reset, its endpoint set, and messages reloaded and shown on the executor
          // with an empty argument; otherwise the advertising id is requested synchronously.
          if (!Session.isInactive() && inAppMessage) {
            InAppMessageManager m = InAppMessageManager.getInstance(AppUtils.getApplication());
            m.reset();
            m.setEndpoint(ReproConfig.endpoints.getInAppMessageUrl());
            executor.execute(new Runnable() {
              @Override
              public void run() {
                InAppMessageManager.getInstance(AppUtils.getApplication())
                        .setMessages(ReproConfig.recordingSettings.getInAppMessages());
                showInAppMessage(TaskManager.getResumedActivity(), "");
              }
            });
          } else {
            requestAdvertisingId(false);
          }
        }
      });
    }
  }

  private static void collectAdvertisingId() {
    // Only an inactive session is activated; the id fetch is asynchronous, so Session.activate
    // does not wait for the id to be stored in ReproConfig.
    if (Session.isInactive()) {
      AdvertisingIdFetcher.fetch(AppUtils.getApplication(), new AdvertisingIdFetcher.Callback() {
        @Override
        public void onFetched(String advertisingId) {
          Logger.logVerbose("AAID: " + advertisingId);
          ReproConfig.setAdvertisingId(advertisingId);
        }
      });

      Uploader.startSlowerUploads();
      Session.activate();
    }
  }

  private static Timer createSessionStopTimer() {
    return new Timer("io.repro.android.Mediator#createSessionStopTimer");
  }

  private static final class SessionStopTask extends MediatorTask {

    @Override
    public void execute() {
      // Uses the recorder's own SessionState, not Session.SessionState: PAUSED waits 150 * 1000 =
      // 150000 ms before ending the session, and any other state ends it now.
      SessionRecorder.SessionState state = SessionRecorder.getInstance().getState();
      if (state == SessionRecorder.SessionState.PAUSED) {
        try {
          sessionStopTimer = createSessionStopTimer();
          sessionStopTimer.schedule(new TimerTask() {
            @Override
            public void run() {
              Session.endSession();
            }
          }, 150 * 1000);
        } catch (InternalError e) {
          // safely ignored
        }
      } else {
        Session.endSession();
      }
    }
  }

  static void onPause(Activity activity) {
    // Records whether a message was showing before the activity stops, for the next
    // ActivityStartedTask.
    Context c = activity.getApplicationContext();
    if (InAppMessageManager.getInstance(c).isShowingMessage()) {
      setHasInAppMessage(true);
    }

    MediatorTask task = new ActivityStoppedTask(activity);
    Session.SessionState sessionState = Session.getState();
    // Each of the four listed states submits the stopped task at once; none defers it.
    switch (sessionState) {
      case INACTIVE:
      case ACTIVATING:
      case ACTIVE:
      case STOPPING:
        MediatorTask.runTask(task, executor);
        break;
    }
  }
}
