/*
 * Runs a launcher's data and screen flow: it loads stored configuration into pending data, fetches
 * the images that the teaser and shortcuts need, and merges the pending data into the live appData
 * once no image request is outstanding. The first merge starts a HeartbeatTask timer, which reads
 * and changes this controller's state through the static accessors at the end of the class. Server
 * replies reach setPendingData, image replies reach onImageDownloaded, and both lead back to the
 * same load-then-merge path. User commands, canvas clicks and menu choices all go through
 * commandAction or activateItem, which change appData, save it to the record store and repaint.
 */
package com.lorvozo.globallauncher;

import java.io.IOException;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStoreException;

import unnamed.AppDescriptor;
import unnamed.ApplicationControl;
import unnamed.ApplicationControlFactory;
import unnamed.ConfigData;
import unnamed.ConfigForm;
import unnamed.DebugConsole;
import unnamed.Element;
import unnamed.IntroCanvas;
import unnamed.Log;
import unnamed.MainCanvas;
import unnamed.MenuList;
import unnamed.RecordStoreUtil;
import unnamed.RedirectLink;
import unnamed.RoamingNetwork;
import unnamed.ServerConnection;
import unnamed.Teaser;
import unnamed.XmlFragment;

/**
 * One commandAction serves every screen, and commands are told apart by object identity. mergeData
 * and the download counter are synchronized on this object, but the Timer thread also calls
 * dismissTeaser and verifyInstalledApps without taking that lock.
 */
public class Controller implements CommandListener {

    private Launcher launcher;
    private Display display;
    /**
     * Each command is a single shared instance, because commandAction compares commands with ==
     * rather than by label.
     */
    public static final Command heartbeatCommand = new Command("Heartbeat", Command.SCREEN, 1);
    public static final Command resetTeaserCommand = new Command("Reset Teaser", Command.SCREEN, 1);
    public static final Command resetAllCommand = new Command("Reset ALL", Command.SCREEN, 2);
    public static final Command debugConsoleCommand = new Command("Debug console", Command.SCREEN, 2);
    public static final Command statusCommand = new Command("Status", Command.SCREEN, 2);
    public static final Command configurationCommand = new Command("Configuration", Command.SCREEN, 2);
    public static final Command showAlertCommand = new Command("Show alert", Command.SCREEN, 2);
    public static final Command loadCurrentCommand = new Command("Load current", Command.SCREEN, 1);

    public static final Command saveCommand = new Command("Save", Command.SCREEN, 1);



    /**
     * Set in initUi from an application property; it stays null until a controller has been built.
     */
    public static Command exitCommand;
    /**
     * Stays true until startTimer runs, so only the first completed merge starts the heartbeat
     * timer.
     */
    private boolean firstRun = true;
    private IntroCanvas introCanvas;
    private MainCanvas mainCanvas;
    private MenuList menuList;
    private List statusList;
    private ConfigForm configForm;
    private ServerConnection serverConnection;
    /**
     * Live data that is shown, saved with saveConfig and read by HeartbeatTask.
     */
    public ConfigData appData;
    /**
     * Incoming data waiting for its images; mergeData sets it to null once it has been merged.
     */
    private ConfigData pendingData;
    /**
     * Number of image requests still outstanding; it changes only through the synchronized
     * increment and decrement methods.
     */
    private int pendingDownloads;
    /**
     * True while loadResources is still queuing requests, so a download that finishes during that
     * loop does not merge half-loaded data.
     */
    private boolean loadingResources;
    /**
     * Single-element array that counts application starts; it is loaded, incremented and saved
     * once per startTimer.
     */
    private static int[] executionCounter;
    private ApplicationControl networkInfo;
    private Timer timer;
    private HeartbeatTask task;
    /**
     * Time of the latest HeartbeatTask tick, written at the start of each tick that gets past the
     * dismiss check.
     */
    private long lastCheckTime;
    /**
     * Element 0 holds the time the last heartbeat was sent; it is loaded at timer start and
     * written back on exit.
     */
    private long[] timestamps;

    /**
     * initData runs before initUi, so mainCanvas is still null during any merge that happens
     * inside the constructor; repaintMainCanvas and mergeData check for that null.
     */
    public Controller(Launcher launcher) {
        this.launcher = launcher;
        this.display = Display.getDisplay(launcher);
        this.initData();
        this.initUi();
    }

    /**
     * The stored configuration becomes pendingData rather than appData, so startup data goes
     * through the same image loading and validation as server data.
     */
    private void initData() {
        this.appData = new ConfigData();
        try {
            this.pendingData = RecordStoreUtil.loadConfig();
        } catch (Exception ex) {
            Log.error(ex);
            // If the first load fails, every store is wiped and the load is tried once more
            // against empty stores.
            RecordStoreUtil.deleteAllStores();
            try {
                this.pendingData = RecordStoreUtil.loadConfig();
            } catch (Exception inner) {
                Log.error(ex);                
            }
        }

        // The connection is handed this controller, and later requests are tied to appData.
        this.serverConnection = new ServerConnection("SEM W910i", this);
        this.networkInfo = ApplicationControlFactory.getInstance();
        // If every image is already in memory, in the record store or bundled, this call merges at
        // once and starts the timer before the UI exists.
        this.loadResources(); //carica immagini
    }

    private void initUi() {
        this.introCanvas = new IntroCanvas();
        this.introCanvas.setCommandListener(this);
        this.mainCanvas = new MainCanvas(this);
        // The label comes from the IL-ExitCommandLabel application property, or is "Back" when the
        // property is missing; in both cases the command type is BACK.
        Controller.exitCommand = this.launcher.getAppProperty("IL-ExitCommandLabel") != null ? new Command(this.launcher.getAppProperty("IL-ExitCommandLabel"), Command.BACK, 2) : new Command("Back", Command.BACK, 2);
        this.mainCanvas.addCommand(Controller.exitCommand);
        this.mainCanvas.setCommandListener(this);
        this.menuList = new MenuList();
        this.menuList.addCommand(Controller.exitCommand);
        this.menuList.addCommand(Controller.heartbeatCommand);
        this.menuList.addCommand(Controller.resetTeaserCommand);
        this.menuList.addCommand(Controller.resetAllCommand);
        this.menuList.addCommand(Controller.debugConsoleCommand);
        this.menuList.addCommand(Controller.statusCommand);
        this.menuList.addCommand(Controller.configurationCommand);
        this.menuList.setCommandListener(this);
        // The debug console form is a static shared instance, so its command listener is replaced
        // by whichever controller was built last.
        DebugConsole.form.setCommandListener(this);
        // In an IMPLICIT list, choosing an entry fires SELECT_COMMAND; the statusList branch
        // treats that like any other command and returns to the menu.
        this.statusList = new List("Status", Choice.IMPLICIT);
        this.statusList.addCommand(Controller.exitCommand);
        this.statusList.setCommandListener(this);
        this.configForm = new ConfigForm();
        this.configForm.addCommand(Controller.saveCommand);
        this.configForm.addCommand(Controller.loadCurrentCommand);
        this.configForm.addCommand(Controller.exitCommand);
        this.configForm.setCommandListener(this);
    }

    public final void resume() {
        this.repaintMainCanvas();        
        this.showMainCanvas();
    }

    public void commandAction(Command c, Displayable s) {
        if (s == this.introCanvas) {
            // The continue command on the intro canvas does nothing, and other intro commands fall
            // through as well.
            if (c == IntroCanvas.continueCommand) { // continue
                return;
            }
        } else if (s == this.mainCanvas) {
            if (c == Controller.exitCommand) {
                if (this.mainCanvas.mode == MainCanvas.MODE_NORMAL) {
                    // In MIDP, passing null asks the platform to move the application to the
                    // background; nothing is saved here.
                    this.display.setCurrent(null);
                } else if (this.mainCanvas.mode == MainCanvas.MODE_DELETE) {
                    // In delete mode, Back deletes the stored images of the teaser bundle's
                    // shortcut, clears that reference, leaves delete mode and saves.
                    if (this.appData.teaser != null) {
                        if (this.appData.teaser.bundle != null) {
                            if (this.appData.teaser.bundle.shortcut != null) {
                                deleteItemFiles(this.appData.teaser.bundle.shortcut);
                                this.appData.teaser.bundle.shortcut = null;
                            }
                        }
                    }
                    this.mainCanvas.setMode(MainCanvas.MODE_NORMAL);
                    this.saveData();
                    this.repaintMainCanvas();
                }
            }
        } else if (s == this.menuList) {
            if (c == List.SELECT_COMMAND) {
                // The text at the selected index of MenuList.entries is sent as an event together
                // with the current data.
                this.serverConnection.sendEvent(MenuList.entries[this.menuList.getSelectedIndex()], this.appData);
                this.display.setCurrent(this.mainCanvas);
            } else if (c == Controller.resetAllCommand) {
                // Storage is wiped first; exit then writes the timers record back through
                // saveCounters if the timer is running.
                this.clearStorage();
                this.exit();
            } else if (c == Controller.resetTeaserCommand) {
                // The teaser is cleared only in memory; it reaches storage at the next saveData
                // call.
                this.clearActiveTeaser();
            } else if (c == Controller.heartbeatCommand) {
                //SendHeartBeat
                
                //devo abbassare il timestamp reale dell'ultimo heartbeat fatto
                // Zeroing the last heartbeat time makes the next timer tick see more than
                // heartbeatInterval elapsed, so a heartbeat goes out within one 30 s tick. Before
                // the first merge there are no timestamps yet, and the timer has not started.
                if (this.timestamps != null) {
                    // An interval of -1 disables heartbeats in HeartbeatTask, so this has no
                    // effect in that case.
                    this.timestamps[0] = 0;
                }
                this.display.setCurrent(this.mainCanvas);
            } else if (c == Controller.debugConsoleCommand) {
                this.display.setCurrent(DebugConsole.form);
            } else if (c == Controller.statusCommand) {
                // The list is rebuilt each time it is shown, so it reflects the current config and
                // network values.
                this.fillStatusList();
                this.display.setCurrent(this.statusList);
            } else if (c == Controller.showAlertCommand) {
                this.mainCanvas.showAlert("Vediamo se funziona quest'alert che contiene una stringa piuttosto lunga di testo, che occupa sicuramente molto piu' di una singola riga ed e' necessario che il testo venga suddiviso in un vettore di array", 0);
                this.display.setCurrent(this.mainCanvas);
            } else if (c == Controller.exitCommand) {
                this.display.setCurrent(this.mainCanvas);
            } else if (c == Controller.configurationCommand) {
                this.display.setCurrent(this.configForm);
            }
        } else if (s == DebugConsole.form) {
            this.display.setCurrent(this.mainCanvas);
        } else if (s == this.statusList) {
            this.display.setCurrent(this.menuList);
        } else if (s == this.configForm) {
            if (c == Controller.exitCommand) {
                this.display.setCurrent(this.menuList);
            } else if (c == Controller.loadCurrentCommand) {
                // The form is filled from appData.config, which must already exist at this point.
                this.configForm.setServerUrl(this.appData.config.HeartbeatUrl);
                this.configForm.setHeartbeatInterval(this.appData.config.heartbeatInterval);
            } else if (c == Controller.saveCommand) {
                this.appData.config.HeartbeatUrl = this.configForm.getServerUrl();
                // Values are only applied in memory and reach storage with the next saveData call.
                // A non-numeric interval is logged and the previous one kept.
                try {
                    this.appData.config.heartbeatInterval = Integer.parseInt(this.configForm.getHeartbeatInterval());
                } catch (NumberFormatException ex) {
                    Log.error(ex);
                }
            }
        }
    }

    public final void clearClickFlags() {
        this.resetClickFlags();
    }

    /**
     * Click counts on the teaser and on every shortcut are zeroed before the event is sent with
     * appData.
     */
    public final void notifyMessage(String message) {
        this.resetClickFlags();
        this.serverConnection.sendEvent(message, this.appData);
    }

    /**
     * Any pending data that has not yet been merged is replaced.
     */
    public final void setPendingData(ConfigData pendingData) {
    	this.pendingData = pendingData;
        this.applyPendingData();
    }

    private void applyPendingData() {
        // A redirect takes priority over everything else: the link is opened and the application
        // is destroyed without merging.
        if (this.pendingData.redirect != null) {
            this.openPlatformLink(this.pendingData.redirect);
    	} else {
            // A dismiss flag in the new config drops the incoming teaser and removes the current
            // one, along with its images.
            if (this.pendingData.config != null && this.pendingData.config.dismissTeaser != null && this.pendingData.config.dismissTeaser) {
                this.pendingData.teaser = null;
                this.dismissTeaser();
            } else if (this.pendingData.teaser != null && this.appData.teaser != null) {
                this.appData.teaser.id.equalsIgnoreCase(this.pendingData.teaser.id);
            }

            // A non-empty incoming shortcut list wipes the stored image cache, so loadResources
            // requests again every network image that is not already in memory.
            if (this.pendingData.getShortcutCount() != 0) {
                RecordStoreUtil.deleteImageStore();
            }

            this.loadResources();            
        }
    }

    /**
     * The order matters: the teaser check may first move its shortcut into the list, install flags
     * are then refreshed, and uninstalled teaser-derived shortcuts are removed last.
     */
    public final void runChecks() {
        this.checkTeaserInstall();
        this.verifyInstalledApps();
        this.removeUninstalled();
    }

    /**
     * Marks the teaser as shown if no time is set yet. For bundle type 1 with autoAdd, once the
     * app is installed its shortcut joins the list and the teaser is cleared; this expects
     * teaser.bundle to be non-null.
     */
    private void checkTeaserInstall() {
        if (this.appData.teaser != null) {
            //Settare qui il timestamp del teaser
            Teaser teaser = this.appData.teaser;
            
            if (teaser.shownTime == 0) {
                teaser.shownTime = System.currentTimeMillis();
            }

            if (teaser.bundle.type == 1) {
                XmlFragment item = teaser.bundle.shortcut;
                if (item != null && item.autoAdd) {
                    if (this.networkInfo.isAppInstalled(item.appDescriptor)) {
                        this.appData.addShortcut(item);
                        item.fromTeaser = true;
                        this.appData.teaser = null;
                    }
                }
            }
           
        }
    }

    /**
     * Once an app is seen installed, previouslyInstalled stays true even after it is removed, and
     * removeUninstalled relies on that flag. The config is saved even when there are no shortcuts.
     * HeartbeatTask calls this before each heartbeat.
     */
    private void verifyInstalledApps() {
        Log.debug("Checking installed applications...");
        XmlFragment item;
        AppDescriptor desc;
        boolean installed;
        String version;

        if (this.appData.shortcuts != null) {
            if (this.appData.getShortcutCount() > 0) {
                for (int i = 0; i < this.appData.getShortcutCount(); i++) {
                    item = this.appData.getShortcut(i);
                    if (item.appDescriptor != null) {
                        desc = item.appDescriptor;
                        installed = this.networkInfo.isInstalled(desc.vendor, desc.name);
                        if (installed) {
                            desc.previouslyInstalled = true;
                            desc.installed = true;
                            version = networkInfo.getVersion(desc);
                            if (version != null) {
                                desc.version = version;
                            }
                        } else {
                            desc.installed = false;
                        }
                    }
                }
            }
        }

        try {
            RecordStoreUtil.saveConfig(this.appData);
        } catch (RecordStoreException ex) {
            Log.error(ex);
        }
    }

    /**
     * Example: a teaser with an uncached http thumbnail, plus two shortcuts whose logos are
     * already in the store, raises the counter from 0 to 1, so no merge happens here; when the
     * thumbnail arrives, onImageDownloaded drops the counter to 0 and merges.
     */
    private void loadResources() {
        Log.debug("Loading resources for new data");

        this.loadingResources = true;

        if (this.pendingData.teaser != null && this.pendingData.teaser.bundle != null) {
            this.loadItemImages(this.pendingData.teaser.bundle);

            if (this.pendingData.teaser.bundle.shortcut != null) {
                this.loadItemImages(this.pendingData.teaser.bundle.shortcut);
            }

        }

        for (int i = 0; i < this.pendingData.getShortcutCount(); i++) {
            this.loadItemImages(this.pendingData.getShortcut(i));
        }

        this.loadingResources = false;

        // This reaches zero only when nothing was requested, or when every request finished before
        // the loop ended.
        if (this.pendingDownloads == 0) {
            Log.debug("We can merge data immediately");
            this.mergeData();
        }
    }


    /**
     * Handles the thumbnail and then the logo the same way: a URL whose image is already loaded is
     * skipped, an http URL is read from the record store cache or requested from the server, and
     * any other URL is loaded as a bundled resource. Each missing network image adds one to
     * pendingDownloads.
     */
    private void loadItemImages(Element item) {
        byte[] rawImg;
        
        //THUMB
        if (item.thumbnailUrl != null) {
            if (item.thumbnail == null) {
                if (item.thumbnailUrl.startsWith("http://")) {
                    rawImg = null;
                    try {
                        rawImg = RecordStoreUtil.loadImage(item.thumbnailUrl);
                    } catch (IOException ex) {
                        Log.error(ex);
                    } catch (RecordStoreException ex) {
                        Log.error(ex);
                    }
                    
                    if (rawImg == null) {
                        Log.debug("Immagine non presente: " + item.thumbnailUrl);
                        // onImageDownloaded later matches the reply to this item by comparing the
                        // URL with the item's thumbnail and logo URLs.
                        this.serverConnection.requestImage(this.appData, item, item.thumbnailUrl);
                        this.incrementPending();
                    } else {
                        item.thumbnail = Image.createImage(rawImg, 0, rawImg.length);
                    }

                } else {
                    try {
                        // If loading fails, the thumbnail stays null, and isValidItem then rejects
                        // the item at merge time.
                        item.thumbnail = RecordStoreUtil.loadBundledImage(item.thumbnailUrl);
                    } catch (IOException ex) {
                        Log.error(ex);
                    }
                }
            }
        }

        //LOGO
        if (item.logoUrl != null) {
            if (item.logo == null) {
                if (!item.logoUrl.startsWith("http://")) {
                    try {
                        item.logo = RecordStoreUtil.loadBundledImage(item.logoUrl);
                    } catch (IOException ex) {
                        Log.error(ex);
                    }
                } else {
                    rawImg = null;

                    try {
                        rawImg = RecordStoreUtil.loadImage(item.logoUrl);
                    } catch (IOException ex) {
                        Log.error(ex);
                    } catch (RecordStoreException ex) {
                        Log.error(ex);
                    }

                    if (rawImg != null) {
                        item.logo = Image.createImage(rawImg, 0, rawImg.length);
                    } else {
                        this.serverConnection.requestImage(this.appData, item, item.logoUrl);
                        this.incrementPending();
                    }
                }
            }
        }
    }

    /**
     * Synchronized on the controller, which is the same lock that mergeData holds.
     */
    private synchronized void incrementPending() {
        this.pendingDownloads++;
        Log.debug("Counter: " + this.pendingDownloads);
    }

    private synchronized void decrementPending() {
        this.pendingDownloads--;
        Log.debug("Counter: " + this.pendingDownloads);
    }

    /**
     * The thumbnail URL is compared first, so when both URLs are equal only the thumbnail is set.
     * The bytes are cached in the record store under their URL before the counter drops.
     */
    public final void onImageDownloaded(Element item, String url, byte[] rawImg) {
        Log.debug("Image downloaded: " + url);

        if (item.thumbnailUrl != null && item.thumbnailUrl.equals(url)) {
            item.thumbnail = Image.createImage(rawImg, 0, rawImg.length);
        } else if (item.logoUrl != null && item.logoUrl.equals(url)) {
            item.logo = Image.createImage(rawImg, 0, rawImg.length);
        }

        try {
            RecordStoreUtil.saveImage(url, rawImg);
        } catch (RecordStoreException ex) {
            Log.error(ex);
        } catch (IOException ex) {
            Log.error(ex);
        }

        this.decrementPending();

        // Merges only after the last outstanding image has arrived and loadResources has left its
        // loop.
        if (this.pendingDownloads == 0 && !this.loadingResources) {
            this.mergeData();
        }
    }

    /**
     * Decrements the counter without storing an image and without checking whether a merge is due.
     */
    public final void onDownloadFinished() {
        this.decrementPending();
    }

    /**
     * Passes true, so a shortcut that has roaming text shows the alert instead of launching.
     */
    public final void onItemClicked(int index) {
        this.activateItem(index, true);
    }

    /**
     * Index -1 stands for the teaser; 0 and up are list shortcuts. The normal mode launches and the
     * delete mode deletes. Every path except the teaser without a shortcut ends with a save and a
     * repaint.
     */
    public final void activateItem(int index, boolean notifyOnRoaming) {
        if (this.mainCanvas.mode == MainCanvas.MODE_NORMAL) {
            if (index == -1 && this.appData.teaser != null) { // teaser item
                this.appData.teaser.registerClick();
                XmlFragment teaserItem = this.appData.teaser.bundle.shortcut;
                if (teaserItem != null) {
                    // For type 0, the bundle link is opened on every click; only on the first
                    // click (clickCount 1 after registerClick) is the shortcut added, unless it is
                    // autoAdd, since mergeData and checkTeaserInstall add those. Other types add
                    // the shortcut on every click.
                    if (this.appData.teaser.bundle.type == 0) {
                        try {
                            this.launcher.platformRequest(this.appData.teaser.bundle.href);
                        } catch (ConnectionNotFoundException ex) {
                            Log.error(ex);
                        }

                        if (this.appData.teaser.clickCount == 1) {
                            Log.debug("PRIMO CLICK SUL TEASER");
                            //Primo click sul teaser - aggiungere nei preferiti
                            if(!teaserItem.autoAdd){
                                this.appData.addShortcut(teaserItem);
                                teaserItem.fromTeaser = true;
                            }                            
                        }
                        
                    } else {
                        this.appData.addShortcut(teaserItem);
                        teaserItem.fromTeaser = true;
                        this.repaintMainCanvas();
                    }

                    try {
                            RecordStoreUtil.saveConfig(this.appData);
                        } catch (RecordStoreException ex) {
                            Log.error(ex);
                        }
                } else {
                    // A teaser without a shortcut returns here, so its new click count is not
                    // saved or repainted.
                    return;
                }
            } else if (index >= 0) {
                XmlFragment item = this.appData.getShortcut(index);
                item.registerClick();

                // The alert depends only on the item's fields and not on isRoaming.
                // onMainCanvasAction passes false and so always goes on to launch.
                if (notifyOnRoaming && !item.disableRoamingNotify && item.roamingText != null) {
                    this.mainCanvas.showAlert(item.roamingText, 0);
                } else {
                    // A URL takes precedence over the app descriptor; otherwise the app is
                    // launched if it is installed, or its download URL is opened.
                    if (item.url != null) {
                        try {
                            Log.debug("platform request URL : " + item.url);
                            this.launcher.platformRequest(item.url);
                        } catch (ConnectionNotFoundException ex) {
                            Log.error(ex);
                        }
                    } else {
                        AppDescriptor desc = item.appDescriptor;
                        Log.debug("Esegue l'applicazione : " + item.name + " (" + desc.downloadUrl + ")");
                        if (this.networkInfo.isInstalled(desc.vendor, desc.name)) {
                            this.networkInfo.launchApplication(desc.vendor, desc.name);
                        } else {
                            try {
                                this.launcher.platformRequest(desc.downloadUrl); // download only
                            } catch (ConnectionNotFoundException ex) {
                                Log.error(ex);
                            }
                        }
                    }
                }
            }
        } else if (this.mainCanvas.mode == MainCanvas.MODE_DELETE) {
            Log.debug("MODE_DELETE - Deleting item: " + index);

            // Index -1 is ignored, as are locked items. One deletion also ends delete mode, and
            // the active teaser's shortcut is appended again to fill the slot.
            if (index >= 0) {
                XmlFragment item = this.appData.getShortcut(index);
                if (!item.locked) {
                    Log.debug("Changing mode view");
                    this.mainCanvas.setMode(MainCanvas.MODE_NORMAL);
                    this.appData.removeShortcut(index);
                    this.addActiveTeaserShortcut();
                }
            }
        }
        Log.debug("Serializing data");

        this.saveData();
        this.repaintMainCanvas();
    }

    private void repaintMainCanvas() {
        // The null check covers merges that run inside the constructor, before initUi has created
        // the canvas.
        if(this.mainCanvas!=null){
            this.mainCanvas.refresh();
            this.mainCanvas.repaint();
        }          
    }

    public final void showMenu() {
        this.display.setCurrent(this.menuList);
    }

    /**
     * Static, so it can run without a controller; failures are only logged.
     */
    public static void clearStorage() {
        try {
            RecordStoreUtil.deleteAllStores();
        } catch (Exception e) {
            Log.error(e);
        }
    }

    /**
     * Items whose images failed to load are dropped first. The shortcut list is replaced only when
     * the incoming one is non-empty. A new teaser is taken only if its status and deleteFlag are
     * 0, and only if there is no current teaser or the ids match ignoring case. A different teaser
     * never replaces the current one. Downloads that end together may both call this; the second
     * waits for the first and then finds no pending data.
     */
    private synchronized void mergeData() {
        if (this.pendingData != null) {
            Log.debug("Merging...");
            // Invalid items are removed first, so items whose images failed to load never reach
            // appData.
            this.verifyPendingItems();
            if (this.pendingData.getShortcutCount() != 0) {
                // The old list and revision stay in place when the incoming list is empty.
                this.appData.clearShortcuts();
                this.appData.addShortcuts(this.pendingData.shortcuts);
                this.appData.revision = this.pendingData.revision;
            }

            if (this.pendingData.teaser != null && this.pendingData.teaser.status == 0 && this.pendingData.teaser.deleteFlag == 0) {
                //if there is no current teaser OR it is the same teaser, update
                if (this.appData.teaser == null || this.appData.teaser.id.equalsIgnoreCase(this.pendingData.teaser.id)) {
                    this.appData.teaser = this.pendingData.teaser;

                    if (this.appData.teaser.bundle != null && this.appData.teaser.bundle.shortcut != null && this.appData.teaser.bundle.shortcut.autoAdd) {
                        // Example: with 25 shortcuts an alert is shown and nothing is added; with
                        // 24, the teaser shortcut becomes the 25th.
                        if (this.appData.getShortcutCount() == 25) {
                            this.showMaxShortcutsAlert();
                        } else {
                            this.addActiveTeaserShortcut();
                        }
                    }

                    //settare timestamp del teaser
                    if (this.mainCanvas != null) {
                        // The shown time is set only if the canvas is visible; otherwise
                        // checkTeaserInstall sets it at the next runChecks.
                        if (this.mainCanvas.isShown()) {
                            if (this.appData.teaser.shownTime == 0) {
                                this.appData.teaser.shownTime = System.currentTimeMillis();
                            }
                        }
                    }
                }
            }
            if (this.pendingData.config != null) {
                // The whole config object is replaced. While dismissTeaser stays true in it, every
                // HeartbeatTask tick dismisses the teaser and returns before the heartbeat check.
                this.appData.config = this.pendingData.config;
                Log.debug("New heartbeat interval is: " + this.appData.config.RetryInterval);

                //su richiesta di dismiss del teaser
                if (this.appData.config.dismissTeaser != null) {
                    if (this.appData.config.dismissTeaser) {
                        this.serverConnection.sendDismiss(this.appData);
                    }
                }
            }else{
                Log.debug("Non c'e' una nuova configurazione");
            }
            this.saveData();
            
            // Clearing pendingData marks the merge as done, so a second concurrent caller finds
            // nothing left to merge.
            this.pendingData = null;
            this.repaintMainCanvas();
        }

        // This runs even when there was no pending data, but firstRun makes it start the timer
        // only once.
        if (this.firstRun) {
            this.startTimer();
        }
    }

    /**
     * Without a config the device counts as home. Example: with home MCC 222 and MNC 1, a current
     * network of 222 and 10 counts as roaming.
     */
    private boolean isRoaming() {
        if (this.appData.config != null) {
            if (!(this.appData.config.homeMcc == this.networkInfo.getMcc() && this.appData.config.homeMnc == this.networkInfo.getMnc())) {
                return true;
            }
        }

        return false;
    }

    /**
     * On the home network the result is always true. While roaming, it is true if the current
     * network type is 3 or 2 and the matching flag is set, or if a roaming list entry has the
     * current MCC and MNC. Only the status screen calls this.
     */
    private boolean shouldSendHeartbeat() {
        if (this.isRoaming()) {
            if (this.appData.config.RoamingUmtsHeartbeat != null && this.appData.config.RoamingUmtsHeartbeat) {
                if (this.networkInfo.getNetworkType() == 3) {
                    return true;
                }
            }

            if (this.appData.config.RoamingGprsHeartbeat != null && this.appData.config.RoamingGprsHeartbeat) {
                if (this.networkInfo.getNetworkType() == 2) {
                    return true;
                }
            }

            // The whitelist is checked only after both network-type flags fail to match.
            Vector roamings = this.appData.config.roamingNetworkWhitelist;
            RoamingNetwork network = null;
            if (roamings.size() != 0) {
                for (int i = 0; i < roamings.size(); i++) {
                    network = (RoamingNetwork) roamings.elementAt(i);
                    if (network.mcc == this.networkInfo.getMcc() && network.mnc == this.networkInfo.getMnc()) {
                        return true;
                    }
                }
            }

            return false;
        } else {
            return true;
        }
    }

    public final boolean hasActiveTeaser() {
        if (this.appData.teaser != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The finally block destroys the application whether or not the platform request succeeded;
     * nothing is saved first.
     */
    private void openPlatformLink(RedirectLink link) {
        try {
            this.launcher.platformRequest(link.url);
        } catch (ConnectionNotFoundException ex) {
            Log.error(ex);
        } finally {
            this.launcher.notifyDestroyed();
        }
    }

    /**
     * Missing timers default to [0], so the first tick finds more than heartbeatInterval elapsed
     * and sends a heartbeat. The execution count goes up by one per start; example: a stored 4 is
     * saved as 5.
     */
    private void loadCounters() {
        try {
            this.timestamps = RecordStoreUtil.loadTimers();
            if(this.timestamps == null){
                this.timestamps = new long[1];
                this.timestamps[0] = 0;
            }
        } catch (IOException e) {
            Log.error(e);
        } catch (RecordStoreException ex) {
            Log.error(ex);
        }

        try {
            executionCounter = RecordStoreUtil.loadCounts();
            if (executionCounter != null) {
                Log.debug("Execution counter: " + executionCounter[0]);
            }

            if (executionCounter == null) {
                executionCounter = new int[1];
                executionCounter[0] = 0;
            }

            executionCounter[0]++;
            RecordStoreUtil.saveCounts(executionCounter);
            Log.debug("Execution counter: " + executionCounter[0]);
        } catch (IOException ex) {
            Log.error(ex);
        } catch (RecordStoreException ex) {
            Log.error(ex);
        }
    }

    /**
     * Writes the same array that HeartbeatTask updates through getTimestamps.
     */
    private void saveCounters() {
        try {
            RecordStoreUtil.saveTimers(this.timestamps);
        } catch (IOException ex) {
            Log.error(ex);
        } catch (RecordStoreException ex) {
            Log.error(ex);
        }
    }

    /**
     * Timestamps are saved so the heartbeat interval carries across restarts. They and timer exist
     * only after startTimer, which the first mergeData calls; before that there is nothing to save.
     */
    public final void exit() {
        if (this.timer != null) {
            this.saveCounters();
            this.timer.cancel();
        }
        this.launcher.notifyDestroyed();
    }

    /**
     * A teaser whose bundle is invalid is dropped whole, while an invalid bundle shortcut is only
     * cleared. After a removal the loop steps i back; example: with [A, B, C] and B invalid at
     * i=1, B is removed, i becomes 0, then 1, which now checks C.
     */
    private void verifyPendingItems() {
        //verifica item del teaser
        if (this.pendingData.teaser != null) {
            if (!Controller.isValidItem(this.pendingData.teaser.bundle)) {
                this.pendingData.teaser = null;
            }else{
                if(this.pendingData.teaser.bundle.shortcut!=null){
                    if(!Controller.isValidItem(this.pendingData.teaser.bundle.shortcut)){
                        this.pendingData.teaser.bundle.shortcut = null;
                    }
                }
            }
        }
        
        //verifico tutti gli item successivi
        Log.debug("Pre-verify " + this.pendingData.getShortcutCount());
        if (this.pendingData.getShortcutCount() > 0) {            
            for (int i = 0; i < this.pendingData.getShortcutCount(); i++) {
                if (!Controller.isValidItem(this.pendingData.getShortcut(i))) {
                    Log.debug("Rimozione: " + this.pendingData.getShortcut(i).name);
                    this.pendingData.removeShortcut(i);
                    i--;
                }
            }
        }
        Log.debug("Post-verify" + this.pendingData.getShortcutCount());
    }

    /**
     * An item is valid when each URL it declares has a loaded image; an item that declares no URLs
     * is always valid.
     */
    private static boolean isValidItem(Element item) {
        Log.debug("Validazione: " + item.name);

        if (item.thumbnailUrl != null && item.thumbnail == null) {
            Log.debug("Item non valido: " + item.thumbnailUrl);
            return false;
        }

        if (item.logoUrl != null && item.logo == null) {
            Log.debug("Item non valido: " + item.logoUrl);
            return false;
        }
        
        return true;
    }

    /**
     * Returns null until loadCounters has run.
     */
    public static int[] getExecutionCounter() {
        return executionCounter;
    }

    private void startTimer() {
        // Counters are loaded before the timer is created, so timestamps exist when the first tick
        // runs one second later.
        this.loadCounters();
        this.timer = new Timer();
        this.task = new HeartbeatTask(this);

        // At fixed rate, ticks delayed by a slow run are run close together afterwards to keep the
        // 30-second schedule.
        this.timer.scheduleAtFixedRate(this.task, 1000, 30000); //fra un secondo e poi ogni 30 secondi
        this.firstRun = false;
    }

    public final void showMainCanvas() {
        this.display.setCurrent(this.mainCanvas);
    }

    
    public final void showDeviceInfo() {
        this.networkInfo.clearDisplay(this.display);
    }


    /**
     * Reads appData.config directly, so a config must have been merged first.
     */
    private void fillStatusList() {
        this.statusList.deleteAll();

        this.statusList.append("HB interval: "+Integer.toString(this.appData.config.heartbeatInterval), null);

        this.statusList.append("HB retries: "+Integer.toString(this.appData.config.NumRetries), null);

        this.statusList.append("HB ret-inter: "+Integer.toString(this.appData.config.RetryInterval), null);

        this.statusList.append("---", null);

        this.statusList.append("Home MNC: "+Integer.toString(this.appData.config.homeMnc), null);

        this.statusList.append("Home MCC: "+Integer.toString(this.appData.config.homeMcc), null);

        this.statusList.append("MNC: "+Integer.toString(this.networkInfo.getMnc()), null);

        this.statusList.append("MCC: "+Integer.toString(this.networkInfo.getMcc()), null);

        this.statusList.append("Roaming: " + this.isRoaming(), null);

        this.statusList.append("HeartBeat: " + this.shouldSendHeartbeat(), null);
    }

    /**
     * Only the in-memory reference is cleared; images stay in storage and nothing is saved.
     */
    private void clearActiveTeaser() {
        this.appData.teaser = null;
        this.repaintMainCanvas();
    }

    /**
     * Called from the UI path through applyPendingData and from the Timer thread through
     * dismissTeaserFor. The teaser is cleared before removeUninstalled, so its former shortcut no
     * longer counts as the current teaser item.
     */
    private void dismissTeaser() {
        if (this.appData.teaser != null) {
            this.deleteItemFiles(this.appData.teaser.bundle);
            this.appData.teaser = null;
            this.removeUninstalled();
            this.saveData();
            this.repaintMainCanvas();
        }
    }

    /**
     * Any exception is dropped silently; a failure on the thumbnail also skips the logo deletion.
     */
    private void deleteItemFiles(Element item) {
        try {
            if (item.thumbnailUrl != null) {
                    RecordStoreUtil.deleteImage(item.thumbnailUrl);
            }
            if (item.logoUrl != null) {
                    RecordStoreUtil.deleteImage(item.logoUrl);
            }
        } catch (Exception ex) {}

    }

    private void saveData() {
        try {
            RecordStoreUtil.saveConfig(this.appData);
        } catch (RecordStoreException ex) {
            Log.error(ex);
        }
    }
    
    
    /**
     * Only teaser-derived, deletable shortcuts that have an app descriptor are considered. Such a
     * shortcut is removed when its app is not installed, unless it was installed before and still
     * belongs to the current teaser. Example: previously installed, now removed and not the
     * teaser's shortcut, so it is removed.
     */
    private void removeUninstalled(){
        if(this.appData.getShortcutCount() > 0){
            boolean removed=false;
            XmlFragment item;
            for(int i=0; i<this.appData.shortcuts.size(); i++){
                item = this.appData.getShortcut(i);
                Log.debug("Shortcut: "+item.name);
                Log.debug(" - from teaser: "+item.fromTeaser);
                Log.debug(" - deletable: "+item.deletable);
                if(item.appDescriptor!=null){
                    Log.debug(" - installed: "+this.networkInfo.isAppInstalled(item.appDescriptor));
                    Log.debug(" - previously installed: "+item.appDescriptor.previouslyInstalled);
                }
                Log.debug(" - disable roaming notify: "+item.disableRoamingNotify);
                Log.debug(" - roaming notify text: "+item.roamingText);
                
                
                if(item.fromTeaser && item.deletable){
                    if(item.appDescriptor!=null){           
                        if((item.appDescriptor.previouslyInstalled && !this.networkInfo.isAppInstalled(item.appDescriptor) && !this.isCurrentTeaserItem(item)) || (!item.appDescriptor.previouslyInstalled && !this.networkInfo.isAppInstalled(item.appDescriptor))){
                            this.appData.removeShortcut(i);
                            removed=true;
                            // Stepping i back keeps the loop on the element that moved into the
                            // removed slot.
                            i--;                        
                        }
                    }
                }                
            }
            if(removed){
                this.repaintMainCanvas();
            }
        }        
    }
    
    /**
     * A match is either the same object or the same download URL as the teaser bundle's shortcut.
     */
    private boolean isCurrentTeaserItem(XmlFragment item){
        if(this.appData.teaser!=null){
            Teaser teaser = this.appData.teaser;
            if(teaser.bundle!=null && teaser.bundle.shortcut!=null){
                if(teaser.bundle.shortcut == item){
                    return true;
                }else if(teaser.bundle.shortcut.appDescriptor!=null && item.appDescriptor!=null && item.appDescriptor.downloadUrl.equals(teaser.bundle.shortcut.appDescriptor.downloadUrl)){
                    return true;
                }
            }            
        }
        return false;
    }

    public final void onMainCanvasAction() {
        // resolveAction is called first so that action and selectedIndex are current; passing
        // false skips the roaming alert.
        this.mainCanvas.resolveAction();
        // action 0: activate the selected item, action 1: switch to delete mode
        if (this.mainCanvas.action == 0) {
            this.activateItem(this.mainCanvas.selectedIndex, false);
        } else if (this.mainCanvas.action == 1){
            this.mainCanvas.setMode(MainCanvas.MODE_DELETE);
        }                            
    }

    /**
     * Only the counts in memory are reset; nothing is saved.
     */
    private void resetClickFlags() {
        if (this.appData.teaser != null) {
            this.appData.teaser.clickCount = 0;
        }
        if (this.appData.getShortcutCount() != 0) {
            for (int i = 0; i < this.appData.getShortcutCount(); i++) {
                this.appData.getShortcut(i).clickCount = 0;
            }
        }
    }

    private void showMaxShortcutsAlert() {
        //Qui gestire l'alert per il numero di shortcuts massimo
        this.mainCanvas.showAlert("You have reached the maximum number of shortcuts allowed. Please, delete one or press back to skip", 1);
    }

    private void addActiveTeaserShortcut() {
        // The fromTeaser flag makes this shortcut a candidate for removeUninstalled.
        this.appData.addShortcut(this.appData.teaser.bundle.shortcut);
        this.appData.teaser.bundle.shortcut.fromTeaser = true;
    }

    /**
     * These static accessors give HeartbeatTask access to private state.
     */
    public static ConfigData getData(Controller controller) {
        return controller.appData;
    }

    /**
     * Returns the value it was given, so the caller can use it in an expression.
     */
    public static long setLastCheckTime(Controller controller, long lastCheckTime) {
        controller.lastCheckTime = lastCheckTime;
        return lastCheckTime;
    }

    public static void dismissTeaserFor(Controller controller) {
        controller.dismissTeaser();
    }

    public static long getLastCheckTime(Controller controller) {
        return controller.lastCheckTime;
    }

    /**
     * Returns the field array itself, so HeartbeatTask's write to element 0 is what saveCounters
     * later stores.
     */
    public static long[] getTimestamps(Controller controller) {
        return controller.timestamps;
    }

    public static void checkInstalledFor(Controller controller) {
        // Also saves the config, because verifyInstalledApps ends with saveConfig.
        controller.verifyInstalledApps();
    }

    public static ServerConnection getServerConnection(Controller controller) {
        return controller.serverConnection;
    }

}
