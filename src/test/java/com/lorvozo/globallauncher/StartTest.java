/*
 * Starts the launcher, either for the first time or over its saved record store, and checks which
 * data it shows. A first start, or a restart after the saved record is damaged, gives the bundled
 * data. A plain restart gives the saved data, with its counters and timestamps. Host.start(true)
 * is used for a first start, and Host.start(false) keeps what the earlier launcher stored.
 */
package com.lorvozo.globallauncher;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.MainCanvas;
import unnamed.RecordStoreUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest {

    @Test
    public void firstStartShowsAndSavesTheBundledData() throws Exception {
        Controller controller = Host.start(true);

        assertTrue(Host.current() instanceof MainCanvas);
        assertEquals("welcome", controller.appData.teaser.id);
        assertNotNull(controller.appData.teaser.bundle.thumbnail);
        assertEquals(3, controller.appData.getShortcutCount());
        assertEquals("portal", controller.appData.getShortcut(0).name);
        assertNotNull(controller.appData.getShortcut(0).thumbnail);
        // Reading the record store back shows that the bundled data was saved on the first start.
        assertEquals(3, RecordStoreUtil.loadConfig().getShortcutCount());
    }

    @Test
    public void restartBringsBackWhatWasSaved() throws Exception {
        final Controller first = Host.start(true);
        Host.key(Canvas.FIRE); // the teaser: its shortcut joins the list
        // The first timestamp is nonzero only after the first heartbeat, whose time the restart
        // must bring back.
        Host.until("the heartbeat at start", () -> Controller.getTimestamps(first)[0] != 0);
        long shown = first.appData.teaser.shownTime;
        long heartbeat = Controller.getTimestamps(first)[0];

        Controller controller = Host.start(false);

        assertEquals(4, controller.appData.getShortcutCount());
        assertTrue(controller.appData.getShortcut(3).fromTeaser);
        assertEquals(shown, controller.appData.teaser.shownTime);
        assertEquals(1, controller.appData.config.roamingNetworkWhitelist.size());
        // The execution counter counts starts, so the second start reads 2.
        assertEquals(2, Controller.getExecutionCounter()[0]);
        assertEquals(heartbeat, Controller.getTimestamps(controller)[0]);
    }

    @Test
    public void unreadableSavedDataGivesWayToTheBundledData() throws Exception {
        final Controller first = Host.start(true);
        Host.until("the save at the first tick", () -> Controller.getTimestamps(first)[0] != 0);
        RecordStore store = RecordStore.openRecordStore("ILlive", false);
        // Record 1 is overwritten with the 9 bytes of an unfinished launcher element, which cannot
        // be parsed.
        store.setRecord(1, "<launcher".getBytes(), 0, 9);
        store.closeRecordStore();

        Controller controller = Host.start(false);

        assertEquals(3, controller.appData.getShortcutCount());
        // The counter is back at 1, as on a first start.
        assertEquals(1, Controller.getExecutionCounter()[0]);
    }
}
