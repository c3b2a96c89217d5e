package net.melvorix.kagetaka.viewer.option;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ViewerOptionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File home;

    @Before
    public void setUp() {
        home = new File(tmp.getRoot(), "home");
        System.setProperty("kagetaka.home", home.getPath());
    }

    @After
    public void tearDown() {
        System.clearProperty("kagetaka.home");
    }

    @Test
    public void committedSettingReachesListenerAndFile() throws Exception {
        ViewerOption option = new ViewerOption();
        final Vector changed = new Vector();
        option.addListener(new OptionListener() {
            public void propertyChange(ViewerOption o, String key, Object from, Object to) {
            }
            public void propertiesChanged(ViewerOption o, ViewerController c, Enumeration keys) {
                while (keys.hasMoreElements()) {
                    changed.addElement(keys.nextElement());
                }
            }
        });
        Setter setter = option.getSetter();
        setter.putPropertyString("url.home", "http://127.0.0.1/start.html");
        setter.putPropertyDouble("font.scale", new Double(1.5));
        assertEquals(1.0, option.getFontScale(), 0.0);
        setter.commit();
        assertEquals("[url.home, font.scale]", changed.toString());
        assertEquals(1.5, option.getFontScale(), 0.0);
        option.save();

        String text = new String(Files.readAllBytes(new File(home, "option.properties").toPath()), "ISO-8859-1");
        assertTrue(text, text.contains("url.home=http://127.0.0.1/start.html"));
        ViewerOption reread = new ViewerOption();
        assertEquals("http://127.0.0.1/start.html", reread.getPropertyString("url.home"));
        assertEquals(1.5, reread.getFontScale(), 0.0);
    }

    @Test
    public void badValueThrowsAndKeepsOld() throws Exception {
        ViewerOption option = new ViewerOption();
        option.addListener(new OptionListener() {
            public void propertyChange(ViewerOption o, String key, Object from, Object to)
                    throws InvalidValueException {
                if (key.equals("system.listener.max") && ((Integer) to).intValue() > 65535) {
                    throw new InvalidValueException("port");
                }
            }
            public void propertiesChanged(ViewerOption o, ViewerController c, Enumeration keys) {
            }
        });
        Setter setter = option.getSetter();
        try {
            setter.putPropertyString("history.save.num", "ten");
            fail("a string for an integer setting");
        } catch (InvalidValueException e) {
        }
        try {
            setter.putPropertyInteger("system.listener.max", new Integer(70000));
            fail("refused by the listener");
        } catch (InvalidValueException e) {
        }
        setter.commit();
        assertEquals(500, option.getPropertyInteger("history.save.num", -1));
        assertEquals(26500, option.getPropertyInteger("system.listener.max", -1));

        setter.putPropertyInteger("history.save.num", new Integer(20));
        setter.rollback();
        setter.commit();
        assertEquals(500, option.getPropertyInteger("history.save.num", -1));
    }
}
