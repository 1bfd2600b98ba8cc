package com.lorvozo.globallauncher;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It hands itself to the Controller, which does the rest.
 */
public class Launcher extends MIDlet {

    Controller controller;

    /**
     * Runs at the start and each time the launcher comes back to the foreground.
     */
    protected void startApp() {
        if (this.controller == null) {
            this.controller = new Controller(this);
        }
        this.controller.runChecks();
        this.controller.resume();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        this.controller.exit();
    }
}
