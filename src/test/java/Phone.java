import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Runs the game once per test JVM in MicroEmulator's headless emulator, loaded through its MIDlet
 * class loader, and reaches the game's classes by reflection.
 */
final class Phone {
    static final int NO_KEY = 268435455;
    static int firstState = -1;
    private static ClassLoader loader;

    static synchronized void start() throws Exception {
        if (loader != null) {
            return;
        }
        Headless.main(new String[]{"--appclasspath", "target/classes", "--propertiesjad", "game.jad", "Gamelet"});
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        Field current = cls("GameScreen").getDeclaredField("currentState");
        current.setAccessible(true);
        long end = System.currentTimeMillis() + 10000;
        while ((firstState = current.getInt(null)) < 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    static Class cls(String name) throws Exception {
        start();
        return Class.forName(name, true, loader);
    }

    private static Field field(Object target, String name) throws Exception {
        Class c = target instanceof String ? cls((String) target) : target.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A field of an object, or a static field when target names a class. */
    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof String ? null : target);
    }

    static int num(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof String ? null : target, value);
    }

    /** Calls a method by name, of an object or, when target names a class, a static one. */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class c = target instanceof String ? cls((String) target) : target.getClass();
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target instanceof String ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object game() throws Exception {
        start();
        return get(get(MIDletBridge.getCurrentMIDlet(), "device"), "game");
    }

    static Object map() throws Exception {
        return get(game(), "map");
    }

    static Object overlay() throws Exception {
        return get(game(), "overlay");
    }

    static int state() throws Exception {
        return num("GameScreen", "currentState");
    }

    static int overlayState() throws Exception {
        return num("PointsUploadScreen", "screenState");
    }

    /** Presses a key as the phone does, and waits until a frame has seen it. */
    static void press(int key) throws Exception {
        call(get(MIDletBridge.getCurrentMIDlet(), "device"), "keyPressed", key);
        waitFor("Device", "pressedKey", NO_KEY);
        waitFor("Device", "keyCode", NO_KEY);
    }

    static void frames(int count) throws InterruptedException {
        Thread.sleep(count * 100);
    }

    /** Waits until the static int field holds the value. */
    static void waitFor(String cls, String name, int value) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (num(cls, name) != value) {
            assertTrue(cls + "." + name + " is " + num(cls, name) + ", not " + value, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Queues a screen with no overlay over it, and waits until it shows. */
    static void go(int state) throws Exception {
        set("PointsUploadScreen", "screenState", 0);
        call("GameScreen", "setNextState", state);
        waitFor("GameScreen", "nextState", -1);
        waitFor("GameScreen", "currentState", state);
    }
}
