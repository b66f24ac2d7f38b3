import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless host, once per test JVM, and reaches the game's own
 * classes through the MIDlet's class loader.
 */
final class Host {
    /**
     * Non-null once the game's MIDlet is found, which also makes later start calls return at once.
     */
    static ClassLoader loader;

    static synchronized void start() throws Exception {
        if (loader != null) {
            return;
        }
        // Headless.main runs on its own daemon thread, so it does not block the tests or keep the
        // JVM alive after them.
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] { "--rms", "memory", "GameMIDlet" });
            }
        });
        host.setDaemon(true);
        host.start();
        // The emulator gets 60 seconds to bring up the MIDlet and its canvas.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet.getClass().getName().equals("GameMIDlet")) {
                // The game classes are loaded by the MIDlet's class loader, so every lookup goes
                // through it; a game class named directly in a test could be a separate copy with
                // its own statics.
                loader = midlet.getClass().getClassLoader();
                // The MIDlet exists before startApp makes the canvas, so the canvas is awaited
                // too, then two frames.
                if (get("GameCanvas", "instance") != null) {
                    frames(2);
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new IllegalStateException("the game did not start");
    }

    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    static Field field(Class<?> c, String name) throws Exception {
        // getDeclaredField sees one class only, so superclasses are searched in turn;
        // setAccessible opens private fields.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field of a game class. */
    static Object get(String cls, String name) throws Exception {
        return field(type(cls), name).get(null);
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(type(cls), name).set(null, value);
    }

    /** A field of a game object. */
    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    static int getInt(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    /** Calls a method by name on a game object or, given a class name, a static method. */
    static Object call(Object target, String name, Object... args) throws Exception {
        // A String target is read as a class name, so a String cannot be the object of an instance
        // call.
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        Object self = target instanceof String ? null : target;
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // The first method with this name and argument count wins; types are not compared,
                // so among same-count overloads the one taken depends on the order
                // getDeclaredMethods returns.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(self, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object canvas() throws Exception {
        return get("GameCanvas", "instance");
    }

    static Object game() throws Exception {
        return get(canvas(), "game");
    }

    static int state() throws Exception {
        return ((Number) get("GameCanvas", "currentState")).intValue();
    }

    static int frameCounter() throws Exception {
        return ((Number) get("GameMIDlet", "frameCounter")).intValue();
    }

    /** Waits until the game has drawn n more frames. */
    static void frames(int n) throws Exception {
        int target = frameCounter() + n;
        // 30 s plus 500 ms a frame: 25 frames allow 42.5 s before the loop is taken as stopped.
        long end = System.currentTimeMillis() + 30000 + n * 500L;
        while (frameCounter() < target) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the frame loop stopped");
            }
            Thread.sleep(5);
        }
    }

    /**
     * The key stays down until release, so the game sees it held across frames.
     */
    static void pressOnly(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    static void release(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    /** Presses and releases a key the way the host delivers it. */
    static void press(int code) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Press and release arrive with no frame between them.
        display.keyPressed(code);
        display.keyReleased(code);
    }

    /** Presses a key, then lets two frames pass. */
    static void key(int code) throws Exception {
        press(code);
        frames(2);
    }

    static boolean running() {
        return MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMIDlet");
    }

    /** A condition on the game. */
    interface Check {
        boolean holds() throws Exception;
    }

    /** A piece of a test that touches the game. */
    interface Step {
        void run() throws Exception;
    }

    /** Runs a step on the host's event thread, between two frames, as a key handler runs. */
    static void serially(final Step step) throws Exception {
        // One-element arrays carry the result out of the anonymous class; an exception from the
        // step is rethrown on the test thread.
        final Exception[] failure = new Exception[1];
        final boolean[] done = new boolean[1];
        // callSerially runs the step on the event thread after pending repaints, so it never
        // overlaps paint, where the game logic runs.
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
            public void run() {
                try {
                    step.run();
                } catch (Exception e) {
                    failure[0] = e;
                }
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            // The 1 s timeout only rechecks the flag; the test thread waits until the step has
            // run.
            while (!done[0]) {
                done.wait(1000);
            }
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /**
     * Runs a drawing step between two frames and lists what it queued: each text, or "image N" for a
     * picture cut from image N. The queue is emptied afterwards, as the end of a frame does.
     */
    static java.util.List<String> drawn(final Step draw) throws Exception {
        final java.util.List<String> out = new java.util.ArrayList<String>();
        serially(() -> {
            draw.run();
            int count = ((Number) get("GraphicsCache", "queueCount")).intValue();
            int[] order = (int[]) get("GraphicsCache", "queueOrder");
            for (int i = 0; i < count; i++) {
                int slot = order[i];
                // Kind 4 is a text entry; any other kind is listed by its image id.
                if (((byte[]) get("GraphicsCache", "drawKind"))[slot] == 4) {
                    out.add(((String[]) get("GraphicsCache", "text"))[slot]);
                } else {
                    out.add("image " + ((short[]) get("GraphicsCache", "imageId"))[slot]);
                }
            }
            set("GraphicsCache", "queueCount", (short) 0);
        });
        return out;
    }

    /** Switches the screen as the game does, and lets two frames pass. */
    static void setState(final int s) throws Exception {
        // setState takes a byte and invoke does not narrow an Integer, hence the cast.
        serially(() -> call("GameCanvas", "setState", (byte) s));
        frames(2);
    }

    /** Waits up to n frames for the screen state to become s. */
    static void awaitState(int s, int n) throws Exception {
        // The state is checked before each frame; after n frames the error names both states.
        for (int i = 0; i < n && state() != s; i++) {
            frames(1);
        }
        if (state() != s) {
            throw new AssertionError("state " + state() + ", expected " + s);
        }
    }
}
