/*
 * Runs the launcher against OperatorServer on port 8080 and checks what reaches the server and
 * what the launcher makes of its replies. The server prints one line per request to the output
 * that Host collects. count finds lines in that output after a mark taken at the start of a test,
 * so requests from earlier tests do not count. Each test writes the reply it needs with reply
 * before starting the launcher. clearReply deletes the file first, so without a write the server
 * answers heartbeats with an empty body.
 */
package com.lorvozo.globallauncher;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import operator.OperatorServer;
import unnamed.RecordStoreUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * Runs the launcher against the stand-in server at the address of the bundled configuration.
 */
public class ServerTest {
    static File reply;
    static File images;

    @BeforeClass
    public static void startServer() throws Exception {
        // The reply file and image folder sit in a fresh temporary folder that the server reads on
        // each request, so tests change its answers by writing or deleting files.
        File folder = Files.createTempDirectory("server").toFile();
        reply = new File(folder, "reply.xml");
        images = new File(folder, "images");
        images.mkdir();
        OperatorServer.start(8080, reply, images);
    }

    @Before
    public void clearReply() {
        reply.delete();
    }

    static void reply(String xml) throws Exception {
        Files.write(reply.toPath(), xml.getBytes("UTF-8"));
    }

    /**
     * The search restarts one character past each hit. For example, with output "a event=null b
     * event=null", count("event=null", 0) is 2, and a from past the first hit gives 1.
     */
    static int count(String text, int from) {
        String output = Host.output();
        int count = 0;
        for (int i = output.indexOf(text, from); i != -1; i = output.indexOf(text, i + 1)) {
            count++;
        }
        return count;
    }

    @Test
    public void heartbeatsAndEventsReachTheServer() throws Exception {
        int mark = Host.output().length();
        final Controller controller = Host.start(true);
        // The handset, execution counter and event are request headers that OperatorServer prints,
        // so this line checks the first heartbeat and its headers together.
        Host.until("the heartbeat at start", () -> count("POST /heartbeat handset=SEM W910i executions=1 event=null", mark) == 1);

        Host.key(Canvas.FIRE); // a teaser click, which the next heartbeat carries
        Host.key(Canvas.KEY_NUM0);
        Host.command(List.SELECT_COMMAND);
        Host.until("the menu's event", () -> count("event=Refresh", mark) == 1);

        Host.key(Canvas.KEY_NUM0);
        Host.command(Controller.heartbeatCommand);
        // The task the timer would run is run directly, so the test need not wait for the timer.
        // The second event=null line is the one after the start heartbeat.
        new HeartbeatTask(controller).run(); // the next timer tick
        Host.until("the heartbeat from the menu", () -> count("event=null", mark) == 2);
        // Once a heartbeat has carried the teaser click, the click count goes back to 0.
        Host.until("the click counts cleared", () -> controller.appData.teaser.clickCount == 0);
    }

    @Test
    public void newDataArrivesWithItsImagesWhichStayCached() throws Exception {
        // Any PNG works as the served image, so the bundled game picture is copied under the name
        // the reply refers to.
        InputStream png = getClass().getResourceAsStream("/images/game.png");
        Files.copy(png, new File(images, "music.png").toPath(), StandardCopyOption.REPLACE_EXISTING);
        reply("<launcher revision=\"2\"><teaser id=\"WELCOME\" status=\"0\" deleteflag=\"0\" duration=\"600\">"
                + "<strip type=\"0\" href=\"http://localhost:8080/news\"><img src=\"http://localhost:8080/images/music.png\"/>"
                + "<title text=\"News\"/></strip></teaser>"
                + "<shortcut name=\"music\" url=\"http://localhost:8080/music\"><img src=\"http://localhost:8080/images/music.png\"/></shortcut>"
                + "<shortcut name=\"mail\" url=\"http://localhost:8080/mail\"/></launcher>");
        final Controller controller = Host.start(true);
        // The revision attribute shows the reply has been merged. Its two shortcuts then replace
        // the three bundled ones.
        Host.until("the reply merged", () -> "2".equals(controller.appData.revision));
        assertEquals(2, controller.appData.getShortcutCount());
        assertNotNull(controller.appData.getShortcut(0).thumbnail);
        assertEquals("News", controller.appData.teaser.bundle.title);
        assertNotNull(RecordStoreUtil.loadImage("http://localhost:8080/images/music.png"));

        // With the reply and the image file gone, the server has nothing new and answers the image
        // path with 404. The thumbnails after the restart must therefore come from the record
        // store cache.
        reply.delete();
        new File(images, "music.png").delete();
        Controller restarted = Host.start(false);
        assertEquals("music", restarted.appData.getShortcut(0).name);
        assertNotNull(restarted.appData.getShortcut(0).thumbnail);
        assertNotNull(restarted.appData.teaser.bundle.thumbnail);
    }

    @Test
    public void disableRemovesTheTeaserAndTellsTheServer() throws Exception {
        int mark = Host.output().length();
        reply("<launcher><configuration heartbeaturl=\"http://localhost:8080/heartbeat\" heartbeatinterval=\"300\""
                + " disableurl=\"http://localhost:8080/disable\" disable=\"true\"/></launcher>");
        final Controller controller = Host.start(true);
        Host.until("the dismiss request", () -> count("GET /disable", mark) == 1);
        assertNull(controller.appData.teaser);
    }

    @Test
    public void teaserGoesWhenItsTimeIsOver() throws Exception {
        Controller controller = Host.start(true);
        // Places shownTime one second past the teaser's lifetime: with a duration of 600 it lies
        // 601000 ms in the past. The 1000L keeps the product in long.
        controller.appData.teaser.shownTime = System.currentTimeMillis() - controller.appData.teaser.duration * 1000L - 1000;
        // A direct run stands for a timer tick, which finds the teaser's time over and removes it.
        new HeartbeatTask(controller).run();
        assertNull(controller.appData.teaser);
    }

    @Test
    public void failedImageIsRetriedThenNothingIsMerged() throws Exception {
        int mark = Host.output().length();
        reply("<launcher revision=\"3\"><shortcut name=\"broken\" url=\"http://localhost:8080/broken\">"
                + "<img src=\"http://localhost:8080/images/missing.png\"/></shortcut></launcher>");
        Controller controller = Host.start(true);
        // These are set after start, so the test relies on the image fetch reading them after this
        // point. One retry means two requests in all.
        controller.appData.config.NumRetries = 1;
        controller.appData.config.RetryInterval = 1;
        Host.until("two tries", () -> count("GET /images/missing.png", mark) == 2);
        // The pause shows that no third request follows. The three bundled shortcuts, portal
        // first, remain, so nothing of revision 3 was merged.
        Thread.sleep(500);
        assertEquals(2, count("GET /images/missing.png", mark));
        assertEquals(3, controller.appData.getShortcutCount());
        assertEquals("portal", controller.appData.getShortcut(0).name);
    }
}
