import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts MIDlets in MicroEmulator's headless host on a 128 x 128 screen, as the phone starts them,
 * and works their screens: commands, keys and record stores.
 */
final class Phone {
    /** Device key codes: the arrows, fire, the left soft key and the '7' key. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, KEY_7 = 55;

    private Phone() {
    }

    /** Starts a new phone, with empty record stores, and on it the MIDlet with these attributes. */
    static MIDlet start(String midlet, String... attributes) throws Exception {
        StringBuilder jad = new StringBuilder();
        for (String attribute : attributes) {
            jad.append(attribute).append('\n');
        }
        File file = File.createTempFile("suite", ".jad");
        file.deleteOnExit();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(jad.toString());
        }
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "128", "128",
                midlet, "--propertiesjad", file.getPath()});
        return shown();
    }

    /** Ends the running MIDlet and starts it again, as the user would, keeping the record stores. */
    static MIDlet restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return shown();
    }

    private static MIDlet shown() throws Exception {
        waitFor(() -> screen() != null);
        return MIDletBridge.getCurrentMIDlet();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable screen() {
        return display().getCurrent();
    }

    private static Vector<?> commandList() throws Exception {
        Method method = Displayable.class.getDeclaredMethod("getCommands");
        method.setAccessible(true);
        return (Vector<?>) method.invoke(screen());
    }

    /** The labels of the current screen's commands. */
    static String commands() throws Exception {
        StringBuilder labels = new StringBuilder();
        for (Object command : commandList()) {
            labels.append(((Command) command).getLabel()).append('|');
        }
        return labels.toString();
    }

    /** Chooses the current screen's command with this label. */
    static void command(String label) throws Exception {
        for (Object command : commandList()) {
            if (((Command) command).getLabel().equals(label)) {
                display().commandAction((Command) command, screen());
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + commands());
    }

    /** The text of the current form's string items. */
    static String text() {
        Form form = (Form) screen();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            if (item instanceof StringItem) {
                text.append(((StringItem) item).getText()).append('\n');
            }
        }
        return text.toString();
    }

    /**
     * Presses a key on the current screen and releases it once the screen shows its effect. The
     * frame loop clears the key when an update ends, so a key that comes during an update is lost,
     * and the player presses it again.
     */
    static void key(int code, Condition effect) throws Exception {
        for (int tries = 0; tries < 5; tries++) {
            display().keyPressed(code);
            for (long end = System.currentTimeMillis() + 500; !effect.holds() && System.currentTimeMillis() < end;) {
                Thread.sleep(10);
            }
            display().keyReleased(code);
            if (effect.holds()) {
                return;
            }
        }
        throw new AssertionError("key " + code + " had no effect");
    }

    /** The text of record 1 of a record store, or null when there is none. */
    static String record(String store) throws Exception {
        RecordStore records = RecordStore.openRecordStore(store, true);
        try {
            return records.getNumRecords() == 0 ? null : new String(records.getRecord(1));
        } finally {
            records.closeRecordStore();
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to ten seconds for the condition. */
    static void waitFor(Condition condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.holds(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
        }
    }

    static Object get(Object object, String name) throws Exception {
        return field(object, name).get(object);
    }

    static void set(Object object, String name, Object value) throws Exception {
        field(object, name).set(object, value);
    }

    private static Field field(Object object, String name) throws NoSuchFieldException {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
