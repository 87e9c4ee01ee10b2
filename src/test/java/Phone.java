import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the real MIDlet in MicroEmulator's windowless runner, in its own MIDlet class loader, and
 * reaches the game's objects through that loader by reflection. The record stores live in memory
 * for the whole test run; start() begins a fresh MIDlet over them, as a phone restarts the game.
 */
final class Phone {

    static ClassLoader loader;

    /** Starts (or restarts) the MIDlet; clean empties the record stores first. */
    static void start(boolean clean) throws Exception {
        Object common = field(Class.forName("org.microemu.app.Common"), null, "instance");
        // Common.instance is null only before the first run; Headless.main starts the emulator
        // once per JVM.
        if (common == null) {
            Headless.main(new String[] { "--propertiesjad", "x3.jad", "--appclasspath", "target/classes", "X3" });
        } else {
            set("GameCanvas.instance.running", false);
            Thread.sleep(300);
            if (clean) {
                ((MemoryRecordStoreManager) MIDletBridge.getMicroEmulator().getRecordStoreManager()).deleteStores();
            }
            Method init = common.getClass().getMethod("initMIDlet", boolean.class);
            init.invoke(common, true);
        }
        // Waits up to 100 * 50 ms = 5 s for an X3 MIDlet from a new class loader. The loader check
        // keeps the previous instance from being taken for the new one.
        for (int i = 0; i < 100 && (MIDletBridge.getCurrentMIDlet() == null
                || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("X3")
                || MIDletBridge.getCurrentMIDlet().getClass().getClassLoader() == loader); i++) {
            Thread.sleep(50);
        }
        // Every later class lookup goes through this loader, so a stale one would read the
        // previous MIDlet's statics.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** Writes a record store of one record, as SaveManager keeps them. */
    static void record(String name, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        // addRecord appends, so writing the same name twice without a clean start leaves two
        // records.
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
    }

    static boolean hasRecord(String name) {
        // listRecordStores returns null, not an empty array, when no store exists.
        for (String store : RecordStore.listRecordStores() == null ? new String[0] : RecordStore.listRecordStores()) {
            if (store.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** Starts a fresh MIDlet and waits for the main menu. */
    static void toMainMenu(boolean clean) throws Exception {
        start(clean);
        waitFor("MenuScreen.instance.menuState", (byte) 5, 30000);
        menu(1);
    }

    /** Waits for a menu screen (MenuScreen.subState) that takes keys. */
    static void menu(int subState) throws Exception {
        waitFor("MenuScreen.instance.subState", (byte) subState, 3000);
        waitFor("MenuScreen.instance.inputEnabled", true, 3000);
    }

    private static Object field(Class<?> type, Object target, String name) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Reads a path such as "GameCanvas.instance.saveManager.score" or "GameEngine.instance.enemies.0.life". */
    static Object get(String path) throws Exception {
        String[] parts = path.split("\\.");
        // The first part names a class, which is loaded and initialized through the MIDlet's
        // loader.
        Class<?> type = Class.forName(parts[0], true, loader);
        Object value = null;
        for (int i = 1; i < parts.length; i++) {
            // A numeric part indexes into the array read so far.
            if (Character.isDigit(parts[i].charAt(0))) {
                value = java.lang.reflect.Array.get(value, Integer.parseInt(parts[i]));
            } else {
                value = field(value == null ? type : value.getClass(), value, parts[i]);
            }
        }
        return value;
    }

    static void set(String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        Object owner = get(path.substring(0, dot));
        // With no owner object, the path names a class, and the field set is static.
        Class<?> type = owner == null ? Class.forName(path.substring(0, dot), true, loader) : owner.getClass();
        for (Class<?> c = type; ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(path.substring(dot + 1));
                f.setAccessible(true);
                // Field.set unboxes but never narrows, so a byte field accepts only a Byte; this
                // is why the tests cast to (byte).
                f.set(owner, value);
                return;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** Calls a method of the object at path, e.g. call("GameCanvas.instance", "keyPressed", 42). */
    static Object call(String path, String name, Object... args) throws Exception {
        Object target = get(path);
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Only the name and argument count are matched, so the first declared method with
                // that count is called, and its parameter types must accept the boxed arguments.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void press(int key) throws Exception {
        call("GameCanvas.instance", "keyPressed", key);
    }

    static void release(int key) throws Exception {
        call("GameCanvas.instance", "keyReleased", key);
    }

    /** A press released within a frame, and time for the game to act on it. */
    static void tap(int key) throws Exception {
        press(key);
        Thread.sleep(50);
        // Each tap takes 400 ms in all, which adds up in loops built from taps.
        release(key);
        Thread.sleep(350);
    }

    /** Waits until the value at path equals expected; fails with the last value after ms. */
    static void waitFor(String path, Object expected, long ms) throws Exception {
        Object value = null;
        // Polls every 50 ms. With ms of zero or less it reads nothing and fails with null.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            value = get(path);
            // equals also compares boxed types: a Byte never equals an Integer, so byte fields
            // need a (byte) expected value.
            if (expected.equals(value)) {
                return;
            }
        }
        throw new AssertionError(path + " stayed " + value + ", expected " + expected);
    }
}
