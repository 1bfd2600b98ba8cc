package com.lorvozo.globallauncher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

import static org.junit.Assert.assertTrue;

/**
 * Runs the Launcher in MicroEmulator's headless host, as the phone starts it, on the home network
 * (MCC 222, MNC 10) with the application Game by Lorvozo 1.0 installed. Record stores are files
 * under the build's user.home, so a start with the stores kept is a restart.
 */
final class Host {
    /** What the program and the stand-ins printed. */
    static final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /** The URLs the launcher asked the platform to open. */
    static final Vector urls = new Vector();
    static Launcher launcher;
    static Controller controller;

    static {
        System.setProperty("com.sonyericsson.net.cmcc", "222");
        System.setProperty("com.sonyericsson.net.cmnc", "10");
        System.setProperty("ams.installed", "Game,Lorvozo,1.0");
        final PrintStream console = System.out;
        System.setOut(new PrintStream(console, true) {
            public void write(byte[] buffer, int offset, int length) {
                super.write(buffer, offset, length);
                synchronized (output) {
                    output.write(buffer, offset, length);
                }
            }
        });
        Message.addListener((level, title, text, throwable) -> {
            if (text.startsWith("MIDlet requests that the device handle the following URL: ")) {
                urls.addElement(text.substring(text.indexOf(": ") + 2));
            }
        });
    }

    /**
     * Ends a running launcher as the phone does, then starts it; fresh deletes its stores first.
     */
    static Controller start(boolean fresh) throws Exception {
        if (launcher != null && MIDletBridge.getCurrentMIDlet() == launcher) {
            launcher.destroyApp(true);
        }
        if (fresh) {
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        urls.removeAllElements();
        Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", Launcher.class.getName() });
        launcher = (Launcher) MIDletBridge.getCurrentMIDlet();
        controller = launcher.controller;
        settle();
        return controller;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    /** Waits until the host has handled every event queued so far, while the launcher runs. */
    static void settle() throws InterruptedException {
        if (MIDletBridge.getCurrentMIDlet() != launcher) {
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(launcher).callSerially(done::countDown);
        done.await(5, TimeUnit.SECONDS);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(launcher).getDisplayAccess();
    }

    static Displayable current() throws InterruptedException {
        settle();
        return Display.getDisplay(launcher).getCurrent();
    }

    /** Presses the key of a game action, or a key code, on the current canvas. */
    static void key(int gameActionOrKeyCode) throws InterruptedException {
        Displayable screen = current();
        int code = gameActionOrKeyCode < Canvas.KEY_NUM0 ? ((Canvas) screen).getKeyCode(gameActionOrKeyCode) : gameActionOrKeyCode;
        display().keyPressed(code);
        settle();
    }

    static void command(Command command) throws InterruptedException {
        display().commandAction(command, current());
        settle();
    }

    static String output() {
        synchronized (output) {
            return output.toString();
        }
    }

    static void until(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
