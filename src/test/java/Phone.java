import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The game running in the headless emulator. Each start loads the game's classes anew, as a new
 * process on the phone would, so their statics are reached by name; the record stores live in the
 * emulator and outlast a restart.
 */
class Phone {
    static final int LEFT_SOFT = -21, RIGHT_SOFT = -22, UP = 50, DOWN = 56, LEFT = 52, FIVE = 53;
    static Common emulator;

    /** A new phone with empty record stores. */
    static void start() throws Exception {
        stop();
        Headless.main(new String[] { "--device", "device/motorola.xml", "--appclassloader", "relaxed",
                "--appclasspath", "target/classes", "FlyberMidlet" });
        emulator = (Common) field(Common.class, "instance").get(null);
        settle();
    }

    /** Ends the running game, if any, and starts it again on the same phone. */
    static void restart() throws Exception {
        stop();
        emulator.initMIDlet(true);
        settle();
    }

    static void stop() throws Exception {
        MIDletContext context = MIDletBridge.getMIDletContext();
        if (context != null && emulator != null) {
            context.getMIDletAccess().destroyApp(true);
            emulator.notifyDestroyed(context);
        }
    }

    /** Starts the game and skips the splash wait, as a key does. */
    static void startToMenu() throws Exception {
        start();
        skipSplash();
    }

    static void skipSplash() throws Exception {
        until("the splash", () -> i("MainCanvas", "state") == 5);
        key(FIVE);
        assertState("MainCanvas", 6);
    }

    /** From the menu's selected entry into a new or saved game, past the help screen, paused. */
    static void newGame() throws Exception {
        key(FIVE);
        inGame();
        if (i("BalloonGame", "state") == 2)
            key(FIVE);
        assertState("BalloonGame", 3);
    }

    /** Waits until the game canvas is shown and has chosen its first screen. */
    static void inGame() throws Exception {
        until("the game", () -> current().getClass().getName().equals("BalloonGame") && i("BalloonGame", "state") > 0);
    }

    static void inMenu() throws Exception {
        until("the menu", () -> current().getClass().getName().equals("MainCanvas") && i("MainCanvas", "state") == 6);
    }

    /** Presses and releases the phone's button that sends the key code. */
    static void key(int code) throws Exception {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object button : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) button).getKeyCode() == code) {
                input.buttonPressed((J2SEButton) button, '\0');
                input.buttonReleased((J2SEButton) button, '\0');
                settle();
                return;
            }
        }
        throw new AssertionError("no button sends " + code);
    }

    static void keys(int... codes) throws Exception {
        for (int code : codes)
            key(code);
    }

    static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** Waits until the phone's event thread has handled everything queued before. */
    static void settle() throws Exception {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null)
            return;
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(done::countDown);
        done.await(10, TimeUnit.SECONDS);
    }

    interface Step {
        void run() throws Exception;
    }

    /** Runs the code on the phone's event thread, between two frames. */
    static void onPhone(Step code) throws Exception {
        Throwable[] failure = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            try {
                code.run();
            } catch (Throwable e) {
                failure[0] = e;
            } finally {
                done.countDown();
            }
        });
        if (!done.await(10, TimeUnit.SECONDS))
            throw new AssertionError("the phone did not run the code");
        if (failure[0] instanceof Exception)
            throw (Exception) failure[0];
        if (failure[0] != null)
            throw (Error) failure[0];
    }

    static void until(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("waited in vain for " + what);
            Thread.sleep(10);
        }
    }

    static void assertState(String cls, int state) throws Exception {
        until(cls + ".state " + state, () -> i(cls, "state") == state);
    }

    static Class<?> game(String cls) throws Exception {
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(cls);
    }

    static Field field(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Object get(String cls, String name) throws Exception {
        return field(game(cls), name).get(null);
    }

    static int i(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(game(cls), name).set(null, value);
    }

    /** A field of an object of the game's, such as a sprite's typeId. */
    static Object of(Object object, String name) throws Exception {
        return field(object.getClass(), name).get(object);
    }

    static Object call(String cls, String name, Object... args) throws Exception {
        return dispatch(game(cls), null, name, args);
    }

    /** A method of an object of the game's, such as the asset loader's getSprite. */
    static Object invoke(Object object, String name, Object... args) throws Exception {
        return dispatch(object.getClass(), object, name, args);
    }

    static Object dispatch(Class<?> cls, Object object, String name, Object... args) throws Exception {
        for (Method method : cls.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(object != null || Modifier.isStatic(method.getModifiers()) ? object : current(), args);
            }
        }
        throw new NoSuchMethodException(cls + "." + name);
    }
}
