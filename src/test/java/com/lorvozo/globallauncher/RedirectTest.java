package com.lorvozo.globallauncher;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * In a class of its own: the launcher it ends leaves its timer running in the host.
 */
public class RedirectTest {

    @Test
    public void redirectOpensItsUrlAndEndsTheLauncher() throws Exception {
        ServerTest.startServer();
        ServerTest.reply("<launcher><redirect url=\"http://localhost:8080/new\"/></launcher>");
        Host.start(true);
        Host.until("the redirect opened", () -> Host.urls.contains("http://localhost:8080/new"));
        Host.until("the launcher ended", () -> MIDletBridge.getCurrentMIDlet() != Host.launcher);
    }
}
