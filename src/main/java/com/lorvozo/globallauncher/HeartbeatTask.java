package com.lorvozo.globallauncher;

import java.util.TimerTask;

/*
 * TimerTask subclass that performs the periodic heartbeat and dismiss check.
 */
public final class HeartbeatTask extends TimerTask {
    /**
     * Reference to the outer Controller instance so that the task can read/write
     * shared state such as app data, timestamps, etc.
     */
    private final Controller controller;

    HeartbeatTask(Controller controller) {
        this.controller = controller;
    }

    /*
     * Main timer tick callback.
     */
    public final void run() {
        // Every exception is swallowed, because a TimerTask that throws would cancel its Timer and
        // stop all later ticks.
        try {
            // Defensive checks: if app data or its configuration is missing bail out early.
            if (Controller.getData(controller) == null || Controller.getData(controller).config == null) {
                return;
            }
            // If dismiss has been requested, remove the teaser, then return.
            if (Controller.getData(controller).config.dismissTeaser != null && Controller.getData(controller).config.dismissTeaser) {
                Controller.dismissTeaserFor(controller);
                return;
            }

            // Remember when this tick occurred for subsequent interval calculations.
            Controller.setLastCheckTime(controller, System.currentTimeMillis());

            // Perform the heartbeat logic if appropriate time has elapsed.
            checkHeartbeatInterval();

            // Dismiss the teaser once its display time has elapsed.
            checkTeaserDuration();
        } catch (Exception ex) {
        }

    }

    /*
     * Determines whether a heartbeat should be sent based on configured
     * interval and last heartbeat timestamp.
     */
    private void checkHeartbeatInterval() {
        // heartbeatInterval is in seconds, and -1 disables heartbeats. With 300, a heartbeat goes
        // out once more than 300000 ms have passed since timestamps[0]; with 30 s ticks, that is
        // the first tick after the interval. Installed apps are rechecked first so the heartbeat
        // reports current state.
        if (Controller.getData(controller).config != null && Controller.getData(controller).config.heartbeatInterval != -1 && Controller.getLastCheckTime(controller) - Controller.getTimestamps(controller)[0] > Controller.getData(controller).config.heartbeatInterval * 1000) {
            Controller.checkInstalledFor(controller);
            Controller.getServerConnection(controller).sendHeartbeat(Controller.getData(controller));
            Controller.getTimestamps(controller)[0] = Controller.getLastCheckTime(controller);
        }

    }

    /*
     * Dismisses the teaser when the time since it was first shown exceeds its duration.
     */
    private void checkTeaserDuration() {
        long teaserTime;
        // duration is in seconds. A shownTime of 0 means the teaser has not been shown yet, so it
        // cannot expire.
        if (Controller.getData(controller).teaser != null && (teaserTime = Controller.getData(controller).teaser.shownTime) != 0L && Controller.getLastCheckTime(controller) - teaserTime > Controller.getData(controller).teaser.duration * 1000) {
            Controller.dismissTeaserFor(controller);
        }

    }
}
