package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.GregorianCalendar;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts com.wirefile.Application in MicroEmulator's Headless mode (one MIDlet per test JVM,
 * surefire forks one per class) and gives the user's steps as the device gives them: on the
 * event thread, through the screen's own commands and listener.
 */
public abstract class PhoneTest {
    protected static MIDlet midlet;
    protected static Display display;

    @BeforeClass
    public static void startPhone() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--propertiesjad", "HealthLog.jad", "com.wirefile.Application"});
        midlet = MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        while (display.getCurrent() == null) {
            sync();
        }
    }

    /** Waits until the current screen has this title, past the splash and queued changes. */
    protected static Displayable screen(String title) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            sync();
            Displayable d = display.getCurrent();
            if (d != null && title.equals(d.getTitle())) {
                return d;
            }
            Thread.sleep(20);
        }
        fail("expected screen \"" + title + "\" but was \"" + display.getCurrent().getTitle() + "\"");
        return null;
    }

    protected static Form form(String title) throws Exception {
        return (Form) screen(title);
    }

    protected static List list(String title) throws Exception {
        return (List) screen(title);
    }

    /** The alert's text, once an alert with this title is current. */
    protected static String alert(String title) throws Exception {
        return ((Alert) screen(title)).getString();
    }

    /** Runs the step on the event thread and waits for it and the screen changes it queued. */
    protected static void onDevice(final Runnable step) throws Exception {
        final Throwable[] failure = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        display.callSerially(new Runnable() {
            public void run() {
                try {
                    step.run();
                } catch (Throwable t) {
                    failure[0] = t;
                }
                done.countDown();
            }
        });
        done.await(10, TimeUnit.SECONDS);
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
        sync();
    }

    private static void sync() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        display.callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        done.await(10, TimeUnit.SECONDS);
    }

    /** Hands the current screen's command with this label to the screen's listener. */
    protected static void press(String label) throws Exception {
        final Displayable d = display.getCurrent();
        Vector commands = (Vector) call(d, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            final Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                final CommandListener l = (CommandListener) call(d, "getCommandListener");
                onDevice(new Runnable() {
                    public void run() {
                        l.commandAction(c, d);
                    }
                });
                return;
            }
        }
        fail("no command \"" + label + "\" on \"" + d.getTitle() + "\"");
    }

    /** Selects the current list's first entry that starts with text and fires it. */
    protected static void choose(String text) throws Exception {
        final List l = (List) display.getCurrent();
        final int index = indexOf(l, text);
        onDevice(new Runnable() {
            public void run() {
                l.setSelectedIndex(index, true);
                ((CommandListener) call(l, "getCommandListener")).commandAction(List.SELECT_COMMAND, l);
            }
        });
    }

    /** Highlights an entry of the current list without firing it, for Edit and Delete. */
    protected static void highlight(String text) throws Exception {
        List l = (List) display.getCurrent();
        l.setSelectedIndex(indexOf(l, text), true);
    }

    protected static int indexOf(List l, String text) {
        for (int i = 0; i < l.size(); i++) {
            if (l.getString(i).startsWith(text)) {
                return i;
            }
        }
        fail("no entry \"" + text + "\" in " + strings(l));
        return -1;
    }

    protected static String strings(List l) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < l.size(); i++) {
            sb.append(l.getString(i)).append('|');
        }
        return sb.toString();
    }

    /** Presses the key of a game action on the current canvas. */
    protected static void key(final int gameAction) throws Exception {
        final Canvas c = (Canvas) display.getCurrent();
        onDevice(new Runnable() {
            public void run() {
                MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(c.getKeyCode(gameAction));
            }
        });
        // the key itself goes through the event queue, and the screen it opens after it
        sync();
    }

    /** Types into the current form's text field whose label starts with label. */
    protected static void type(String label, String text) {
        ((TextField) item(label, TextField.class)).setString(text);
    }

    /** Picks an entry of the current form's choice group whose label starts with label. */
    protected static void pick(String label, final int index) throws Exception {
        final Form f = (Form) display.getCurrent();
        final ChoiceGroup g = (ChoiceGroup) item(label, ChoiceGroup.class);
        onDevice(new Runnable() {
            public void run() {
                g.setSelectedIndex(index, true);
                ItemStateListener l = (ItemStateListener) field(f, "itemStateListener");
                if (l != null) {
                    l.itemStateChanged(g);
                }
            }
        });
    }

    protected static Item item(String label, Class type) {
        Form f = (Form) display.getCurrent();
        for (int i = 0; i < f.size(); i++) {
            String l = f.get(i).getLabel();
            if (type.isInstance(f.get(i)) && l != null && l.startsWith(label)) {
                return f.get(i);
            }
        }
        fail("no item \"" + label + "\" on \"" + f.getTitle() + "\"");
        return null;
    }

    /** The current form's first DateField (the emulator hides a DateField's label). */
    protected static DateField dateField() {
        Form f = (Form) display.getCurrent();
        for (int i = 0; i < f.size(); i++) {
            if (f.get(i) instanceof DateField) {
                return (DateField) f.get(i);
            }
        }
        fail("no date on \"" + f.getTitle() + "\"");
        return null;
    }

    /** All the text of the current form, labels and values, one item a line. */
    protected static String text() {
        Form f = (Form) display.getCurrent();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < f.size(); i++) {
            Item it = f.get(i);
            if (it.getLabel() != null) {
                sb.append(it.getLabel());
            }
            if (it instanceof StringItem) {
                sb.append(((StringItem) it).getText());
            } else if (it instanceof TextField) {
                sb.append(((TextField) it).getString());
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /** From the first-run Welcome form to the main menu: born 1 Jan 1990, male, 70 kg, 175 cm. */
    protected static void firstRun() throws Exception {
        if (!"Personal".equals(display.getCurrent().getTitle())) {
            form("Welcome");
            press("OK");
        }
        form("Personal");
        dateField().setDate(new GregorianCalendar(1990, 0, 1).getTime());
        type("Weight", "70");
        type("Height", "175");
        press("Save");
        assertEquals("Information Saved", alert("Saved"));
        press("OK");
        assertNotNull(screen("Medication"));
    }

    /** From the main menu, opens the cell at row and column (the menu starts on 0, 1). */
    protected static void openMenu(int row, int column) throws Exception {
        MainMenu menu = (MainMenu) display.getCurrent();
        while (menu.selectedRow != row || menu.selectedColumn != column) {
            key(Canvas.RIGHT);
        }
        key(Canvas.FIRE);
    }

    /** From the main menu, Activity > Activities: Search, My Activities, Create New Activity, groups. */
    protected static List openActivities() throws Exception {
        openMenu(0, 2);
        choose("Activities");
        return list("Activity");
    }

    /** The firstRun profile's BMR (Mifflin-St Jeor, male, 70 kg, 175 cm) at its age this year. */
    protected static float firstRunBmr() {
        return 700 + 1093.75f + 5 - 5 * (new GregorianCalendar().get(GregorianCalendar.YEAR) - 1990);
    }

    static Object call(Object target, String name) {
        try {
            Method m = Displayable.class.getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Object field(Object target, String name) {
        try {
            java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
