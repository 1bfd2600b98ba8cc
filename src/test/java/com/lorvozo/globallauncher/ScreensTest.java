/*
 * Drives the launcher the way a user would, through Host key presses and commands, and checks the
 * result in the controller's data, the current screen or Host's list of opened URLs. Each test
 * starts a launcher of its own in the @Before method, with one application, Game by Lorvozo,
 * reported as installed through the ams.installed property that ApplicationManager reads on each
 * call. At start the focus is on the teaser, and each DOWN moves it to the next shortcut: portal,
 * then game, then travel. A few tests give the controller a pending reply built by teaserReply to
 * reach the paths that add and delete shortcuts.
 */
package com.lorvozo.globallauncher;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.AppDescriptor;
import unnamed.ConfigData;
import unnamed.ConfigForm;
import unnamed.DebugConsole;
import unnamed.MainCanvas;
import unnamed.MenuList;
import unnamed.RecordStoreUtil;
import unnamed.Strip;
import unnamed.Teaser;
import unnamed.XmlFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ScreensTest {
    private Controller controller;
    private MainCanvas canvas;

    @Before
    public void start() throws Exception {
        // Set before the launcher starts so that the game shortcut finds its application. Tests
        // that change the property later see the change at once, since it is read anew on each
        // lookup.
        System.setProperty("ams.installed", "Game,Lorvozo,1.0");
        controller = Host.start(true);
        // The first screen is the main canvas, kept so tests can read its mode.
        canvas = (MainCanvas) Host.current();
    }

    /** A reply that brings the same teaser with a type 1 bundle and an application to add. */
    private static ConfigData teaserReply() {
        ConfigData reply = new ConfigData();
        reply.teaser = new Teaser();
        reply.teaser.id = "WELCOME";
        reply.teaser.duration = 600;
        reply.teaser.bundle = new Strip();
        reply.teaser.bundle.type = 1;
        reply.teaser.bundle.shortcut = new XmlFragment();
        reply.teaser.bundle.shortcut.name = "chess";
        reply.teaser.bundle.shortcut.autoAdd = true;
        reply.teaser.bundle.shortcut.deletable = true;
        reply.teaser.bundle.shortcut.appDescriptor = new AppDescriptor();
        // Chess by Lorvozo is not in the installed list set in start, so the shortcut counts as
        // not installed until a test puts Chess into ams.installed.
        reply.teaser.bundle.shortcut.appDescriptor.vendor = "Lorvozo";
        reply.teaser.bundle.shortcut.appDescriptor.name = "Chess";
        reply.teaser.bundle.shortcut.appDescriptor.version = "1.0";
        reply.teaser.bundle.shortcut.appDescriptor.downloadUrl = "http://localhost:8080/chess.jad";
        return reply;
    }

    /**
     * The teaser's shortcut is appended at the end, so the last name shows whether it was added
     * ("chess") or not ("travel", the last bundled shortcut).
     */
    private String lastName() {
        return controller.appData.getShortcut(controller.appData.getShortcutCount() - 1).name;
    }

    @Test
    public void urlShortcutOpensItsUrl() throws Exception {
        // One DOWN moves the focus from the teaser to the first shortcut, portal, and FIRE opens
        // its URL through Host.
        Host.key(Canvas.DOWN);
        Host.key(Canvas.FIRE);
        Host.until("the portal opened", () -> Host.urls.contains("http://localhost:8080/portal"));
    }

    @Test
    public void applicationShortcutStartsTheApplicationOrItsDownload() throws Exception {
        // Two DOWNs reach the game shortcut. With Game installed, FIRE starts it through
        // ApplicationManager, whose printed line Host.output() collects.
        Host.key(Canvas.DOWN);
        Host.key(Canvas.DOWN);
        Host.key(Canvas.FIRE);
        Host.until("the game started", () -> Host.output().contains("ApplicationManager: started Game by Lorvozo"));

        // With no installed applications the lookup gives null, so the same FIRE opens the
        // shortcut's download URL instead.
        System.setProperty("ams.installed", "");
        Host.key(Canvas.FIRE);
        Host.until("the download opened", () -> Host.urls.contains("http://localhost:8080/game.jad"));
    }

    @Test
    public void roamingTextComesBeforeTheShortcut() throws Exception {
        // Three DOWNs reach the travel shortcut, which has a roaming text.
        for (int i = 0; i < 3; i++) {
            Host.key(Canvas.DOWN);
        }
        Host.key(Canvas.FIRE);
        // The first FIRE only shows the text. The pause gives any URL opened by mistake time to
        // reach Host.urls before the check that none was.
        Thread.sleep(300);
        assertTrue(Host.urls.isEmpty());

        Host.key(Canvas.FIRE);
        Host.until("the travel page opened", () -> Host.urls.contains("http://localhost:8080/travel"));
    }

    @Test
    public void teaserClickOpensItsUrlAndAddsItsShortcut() throws Exception {
        // The focus starts on the teaser, so FIRE opens its link and appends its shortcut as the
        // fourth entry, index 3, marked as coming from the teaser.
        Host.key(Canvas.FIRE);
        Host.until("the offer opened", () -> Host.urls.contains("http://localhost:8080/offer"));
        assertEquals(4, controller.appData.getShortcutCount());
        assertTrue(controller.appData.getShortcut(3).fromTeaser);

        Host.key(Canvas.FIRE); // only the first click adds it
        assertEquals(4, controller.appData.getShortcutCount());

        controller.appData.teaser.bundle.type = 1; // any other type adds it on each click
        Host.key(Canvas.FIRE);
        assertEquals(5, controller.appData.getShortcutCount());
    }

    @Test
    public void tooManyShortcutsLeadToTheDeleteView() throws Exception {
        // 22 extra shortcuts on top of the 3 bundled ones make 25.
        for (int i = 0; i < 22; i++) {
            XmlFragment extra = new XmlFragment();
            extra.name = "extra" + i;
            extra.url = "http://localhost:8080/" + i;
            controller.appData.addShortcut(extra);
        }
        // The pending reply's teaser brings a shortcut to add. With 25 in the list it is not added
        // straight away, as the unchanged count shows.
        controller.setPendingData(teaserReply());
        assertEquals(25, controller.appData.getShortcutCount());
        Host.key(Canvas.FIRE); // accepts the alert
        // The test treats mode 2 as the delete view and mode 0 as the normal view.
        assertEquals(2, canvas.mode);

        Host.key(Canvas.DOWN);
        Host.key(Canvas.FIRE); // Portal is locked
        assertEquals(2, canvas.mode);
        assertEquals(25, controller.appData.getShortcutCount());

        // Deleting the game shortcut moves travel up to index 1 and appends chess as the last
        // entry.
        Host.key(Canvas.DOWN);
        Host.key(Canvas.FIRE); // Game goes, the teaser's shortcut comes
        assertEquals(0, canvas.mode);
        assertEquals("travel", controller.appData.getShortcut(1).name);
        assertEquals("chess", lastName());

        // A second pending reply finds 25 shortcuts again, since one was removed and one added.
        // Leaving the delete view with the exit command adds nothing and clears the teaser's
        // shortcut.
        controller.setPendingData(teaserReply());
        Host.key(Canvas.FIRE);
        assertEquals(2, canvas.mode);
        Host.command(Controller.exitCommand);
        assertEquals(0, canvas.mode);
        assertNull(controller.appData.teaser.bundle.shortcut);
    }

    @Test
    public void comingBackFollowsTheInstalledApplications() throws Exception {
        controller.setPendingData(teaserReply());
        // startApp is called directly to model coming back to the launcher. After each call the
        // last shortcut shows whether the teaser's application counted as installed.
        Host.launcher.startApp(); // not installed: the added shortcut goes again
        assertEquals("travel", lastName());

        // With Chess 2.1 installed, the shortcut is added at index 3 with the installed version
        // (2.1, not the reply's 1.0), and the teaser is cleared.
        System.setProperty("ams.installed", "Game,Lorvozo,1.0;Chess,Lorvozo,2.1");
        Host.launcher.startApp();
        assertNull(controller.appData.teaser);
        assertEquals("chess", lastName());
        assertTrue(controller.appData.getShortcut(3).fromTeaser);
        assertEquals("2.1", controller.appData.getShortcut(3).appDescriptor.version);

        // Taking Chess off the installed list removes its shortcut on the next return.
        System.setProperty("ams.installed", "Game,Lorvozo,1.0");
        Host.launcher.startApp();
        assertEquals("travel", lastName());

        ConfigData reply = teaserReply();
        reply.teaser.bundle.shortcut.thumbnailUrl = "missing.png"; // its image fails, so it is dropped
        controller.setPendingData(reply);
        Host.launcher.startApp();
        assertNull(controller.appData.teaser.bundle.shortcut);
    }

    @Test
    public void statusAndConfigurationScreens() throws Exception {
        // Key 0 on the main canvas opens the menu.
        Host.key(Canvas.KEY_NUM0);
        assertTrue(Host.current() instanceof MenuList);
        Host.command(Controller.statusCommand);
        List status = (List) Host.current();
        assertEquals("HB interval: 300", status.getString(0));
        assertEquals("MCC: 222", status.getString(7));
        assertEquals("Roaming: false", status.getString(8));
        assertEquals("HeartBeat: true", status.getString(9));
        Host.command(Controller.exitCommand);
        assertTrue(Host.current() instanceof MenuList);

        Host.command(Controller.configurationCommand);
        ConfigForm form = (ConfigForm) Host.current();
        // Clearing the field first shows that loadCurrentCommand refills it from the controller's
        // current configuration.
        form.setServerUrl("");
        Host.command(Controller.loadCurrentCommand);
        assertEquals("http://localhost:8080/heartbeat", form.getServerUrl());
        form.setServerUrl("http://localhost:8081/heartbeat");
        form.setHeartbeatInterval(60);
        // Saving copies the form's URL and interval into appData.config.
        Host.command(Controller.saveCommand);
        assertEquals("http://localhost:8081/heartbeat", controller.appData.config.HeartbeatUrl);
        assertEquals(60, controller.appData.config.heartbeatInterval);
        Host.command(Controller.exitCommand);
        assertTrue(Host.current() instanceof MenuList);
    }

    @Test
    public void debugConsoleAndResets() throws Exception {
        Host.key(Canvas.KEY_NUM0);
        Host.command(Controller.debugConsoleCommand);
        assertSame(DebugConsole.form, Host.current());
        assertTrue(DebugConsole.form.size() > 0);
        Host.command(Controller.exitCommand); // any command leaves the console
        assertTrue(Host.current() instanceof MainCanvas);

        Host.key(Canvas.KEY_NUM0);
        Host.command(Controller.resetTeaserCommand);
        assertNull(controller.appData.teaser);

        // Reset all is run from the same menu. Afterwards the current MIDlet is no longer the
        // launcher and the ILlive record store is gone.
        Host.command(Controller.resetAllCommand);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("ILlive"));
    }

    @Test
    public void resetAllEndsTheLauncherBeforeItsImagesHaveCome() throws Exception {
        controller.appData.getShortcut(0).thumbnailUrl = "http://localhost:8080/images/portal.png";
        RecordStoreUtil.saveConfig(controller.appData);
        Host.start(false); // the image is not cached, so the first merge waits for it
        Host.key(Canvas.KEY_NUM0);
        // The heartbeat is requested from the menu and reset all follows at once, so the launcher
        // must end while the image is still outstanding.
        Host.command(Controller.heartbeatCommand);
        Host.key(Canvas.KEY_NUM0);
        Host.command(Controller.resetAllCommand);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }
}
