/*
 * Checks that ConfigData.toXml and ConfigHandler undo each other. Data with every field set is
 * written as XML, parsed back with a parser from XmlParsers and written again, and the two strings
 * must match. Several values contain &, <, > or quotes, so the escaping on write and its undoing
 * on read are covered as well.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ConfigHandlerTest {

    /**
     * Every field gets a value other than its default, so any field lost on the way back changes
     * the second XML string.
     */
    private static XmlFragment shortcut(String name, String title) {
        XmlFragment shortcut = new XmlFragment();
        shortcut.name = name;
        // The & in the query must be escaped in the XML and restored on reading.
        shortcut.thumbnailUrl = "http://localhost:8080/images/a.png?size=16&fmt=png";
        shortcut.logoUrl = "logo.png";
        shortcut.title = title;
        shortcut.titleColor = 0xff00;
        shortcut.body = "\"quoted\" body";
        shortcut.bodyColor = 0x123456;
        shortcut.roamingText = "Costs > 1 & more";
        shortcut.disableRoamingNotify = true;
        shortcut.deletable = true;
        shortcut.fromTeaser = true;
        shortcut.clickCount = 3;
        return shortcut;
    }

    @Test
    public void savedXmlReadsBackWithEveryField() throws Exception {
        ConfigData data = new ConfigData();
        data.revision = "7";
        data.config = new Configuration();
        data.config.HeartbeatUrl = "http://localhost:8080/heartbeat?a=1&b=\"2\"";
        data.config.DisableUrl = "http://localhost:8080/disable?a=1&b=2";
        data.config.heartbeatInterval = 60;
        data.config.NumRetries = 3;
        data.config.RetryInterval = 5;
        data.config.homeMcc = 222;
        data.config.homeMnc = 10;
        // The Boolean fields mix TRUE and FALSE, so swapping or dropping one shows up in the
        // comparison.
        data.config.dismissTeaser = Boolean.FALSE;
        data.config.HandsetType = "SEM W910i";
        data.config.RoamingGprsTeasers = Boolean.TRUE;
        data.config.RoamingGprsHeartbeat = Boolean.FALSE;
        data.config.RoamingUmtsTeasers = Boolean.TRUE;
        data.config.RoamingUmtsHeartbeat = Boolean.TRUE;
        RoamingNetwork network = new RoamingNetwork();
        network.mcc = 222;
        network.mnc = 1;
        data.config.addWhitelistEntry(network);
        data.teaser = new Teaser();
        data.teaser.id = "t<1>";
        data.teaser.duration = 60;
        // A shown time above the int range checks that the full long value survives.
        data.teaser.shownTime = 123456789012L;
        data.teaser.clickCount = 2;
        data.teaser.bundle = new Strip();
        data.teaser.bundle.type = 1;
        data.teaser.bundle.href = "http://localhost:8080/offer?a&b";
        data.teaser.bundle.hrefType = 2;
        data.teaser.bundle.title = "Tom & Jerry <new>";
        data.teaser.bundle.shortcut = shortcut("chess", "Chess");
        data.teaser.bundle.shortcut.autoAdd = true;
        data.teaser.bundle.shortcut.appDescriptor = new AppDescriptor();
        data.teaser.bundle.shortcut.appDescriptor.vendor = "Lorvozo & Co";
        data.teaser.bundle.shortcut.appDescriptor.name = "Chess";
        data.teaser.bundle.shortcut.appDescriptor.version = "2.1";
        data.teaser.bundle.shortcut.appDescriptor.downloadUrl = "http://localhost:8080/chess.jad";
        data.teaser.bundle.shortcut.appDescriptor.previouslyInstalled = true;
        data.addShortcut(shortcut("portal", "Portal <1>"));
        data.getShortcut(0).url = "http://localhost:8080/portal?a=1&b=2";
        data.getShortcut(0).locked = true;

        // This string is the baseline. The later match needs the parse to rebuild every field and
        // toXml to write them back in the same order.
        String xml = data.toXml();
        ConfigHandler handler = new ConfigHandler();
        XmlParsers.newParser().parse(new ByteArrayInputStream(xml.getBytes()), handler);
        ConfigData back = handler.config;

        assertEquals(xml, back.toXml());
        // Besides the string match, a few decoded values are checked directly, so an escaping
        // mistake made the same way in both directions cannot pass.
        assertEquals("Tom & Jerry <new>", back.teaser.bundle.title);
        assertEquals("Lorvozo & Co", back.teaser.bundle.shortcut.appDescriptor.vendor);
        assertEquals(Boolean.TRUE, back.config.RoamingUmtsHeartbeat);
        assertEquals(1, back.getShortcutCount());
    }
}
