/*
 * Test harness that owns the single emulated MIDlet and the ForecastServer process. It gives the
 * tests key presses, waits, and reflective reads of MeteoCanvas's private fields. Every read goes
 * through the current displayable, so that displayable must be the canvas, and load and
 * dismissAlert wait out the moments an Alert is shown. Two static fields hold the state, so calls
 * have an order: deleteStore or startApp before any store access, and startStub before any load.
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the Meteo MIDlet in MicroEmulator, in-process and headless (large device, in-memory record
 * store), and the forecast.example stand-in from stubs/ as the JVM's HTTP proxy. Keys go in through
 * the emulator's display, as the device's keys do. One MIDlet a JVM: Surefire forks one per class.
 */
final class MeteoEmulator {
    /**
     * Negative codes for the arrows, fire and soft keys, passed to keyPressed as they are. Tests
     * also pass MIDP's digit codes, 48 to 57 for keys 0 to 9.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Set once Headless.main has launched the MIDlet; after that, startApp only restarts it.
     */
    private static boolean started;
    private static Process stub;

    /** Starts the MIDlet on the first call, restarts it (startApp, a fresh canvas) on later ones. */
    static void startApp() throws Exception {
        // Taken before a restart so the wait below ends only when a different canvas has replaced
        // it. On the first launch it is null and any canvas will do.
        Displayable before = started ? current() : null;
        if (!started) {
            // Large device, a record store held in memory so records survive restarts within this
            // JVM, and the system class loader for the MIDlet class Meteo.
            Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", "--rms", "memory",
                    "--appclassloader", "system", "Meteo"});
            started = true;
        } else {
            MIDletBridge.getMIDletAccess().startApp();
        }
        // loadMenu appends the metals entry last; paint sets rowsPerPage, which the keys page by.
        await("the main menu after the splash", () -> current() instanceof MeteoCanvas && current() != before
                && menuLabels().contains("Курсы драгметаллов") && (Integer) field("rowsPerPage") > 0);
    }

    static void startStub() throws Exception {
        // Runs the server's source file with the java launcher, relative to the working directory,
        // which must be the project root. Port 0 lets the system pick a free port.
        stub = new ProcessBuilder("java", "stubs/ForecastServer.java", "0").redirectErrorStream(true).start();
        // readLine blocks until the server prints its line, which it does after starting, so the
        // proxy is set only once the server listens. The port is the text after the last colon.
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", line.substring(line.lastIndexOf(':') + 1));
    }

    static void stopStub() throws Exception {
        if (stub != null) {
            stub.destroy();
            // waitFor makes sure the process has ended before the caller goes on, so the failure
            // test finds nothing listening.
            stub.waitFor();
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static MeteoCanvas canvas() {
        // Throws ClassCastException while an Alert is current, and with it every field read.
        return (MeteoCanvas) current();
    }

    /** Presses the keys and waits until the emulator's event thread has handled them. */
    static void keys(int... codes) throws Exception {
        // Only key presses are sent, never releases.
        for (int code : codes) display().keyPressed(code);
        CountDownLatch handled = new CountDownLatch(1);
        // The countdown runs on the event thread behind the key events, so its run marks them as
        // handled. Ten seconds without it fails the test.
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(handled::countDown);
        if (!handled.await(10, TimeUnit.SECONDS)) throw new AssertionError("keys not handled");
    }

    /** Moves the main menu's highlight down to the entry and opens it with fire. */
    static void open(String label) throws Exception {
        int index = menuLabels().indexOf(label);
        if (index < 0) throw new AssertionError(label + " not in " + menuLabels());
        while ((Integer) field("menuIndex") != index) keys(DOWN);
        keys(FIRE);
    }

    /** Opens the menu entry and takes the dialog's option (0, 1 or 2), then waits for the load. */
    static void load(String label, int option) throws Exception {
        open(label);
        // Down is pressed option times from the dialog's starting entry.
        for (int i = 0; i < option; i++) keys(DOWN);
        keys(FIRE);
        // The Alert check comes first, so field, which casts the current displayable, is not read
        // while an alert shows. State 1 counts as the load still running.
        await("the load to end", () -> current() instanceof Alert || (Integer) field("screenState") != 1);
    }

    /** Dismisses the alert on screen, as its Done command does, and returns its text. */
    static String dismissAlert() throws Exception {
        Alert alert = (Alert) current();
        // Delivered through the emulator's display as if Done were pressed; this is what brings
        // the canvas back.
        display().commandAction(Alert.DISMISS_COMMAND, alert);
        await("the canvas after the alert", () -> current() instanceof MeteoCanvas);
        // The text is read from the alert object, which still holds it after leaving the screen.
        return alert.getString();
    }

    /** Paints the canvas into a 240x320 image, as the display does, so a paint failure shows. */
    static void paint() {
        Graphics g = Image.createImage(240, 320).getGraphics();
        // Called on the test thread, so an exception in paint reaches the test.
        canvas().paint(g);
    }

    static Object field(String name) {
        try {
            Field f = MeteoCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            // Returns the field's object itself, so a Vector read here is the canvas's live list;
            // int fields come back boxed. A wrong name fails as IllegalStateException.
            return f.get(canvas());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static int screenState() {
        return (Integer) field("screenState");
    }

    static Vector menuLabels() {
        return (Vector) field("menuLabels");
    }

    static String[] row(int i) {
        return (String[]) ((Vector) field("rows")).elementAt(i);
    }

    /** Replaces the store "meteo" with one record a city: name, code and param, as saveSelection writes. */
    static void storeCities(String[]... cities) throws Exception {
        deleteStore();
        RecordStore store = RecordStore.openRecordStore("meteo", true);
        for (String[] city : cities) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // One writeUTF per string, so each record is name, code and param in that order; the
            // canvas only shows them after the next startApp.
            for (String s : city) out.writeUTF(s);
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
        }
        store.closeRecordStore();
    }

    /** The store needs the running emulator: the first call launches the MIDlet. */
    static void deleteStore() throws Exception {
        if (!started) startApp();
        try {
            // A missing store throws RecordStoreNotFoundException, a RecordStoreException, which
            // is ignored, so deleting an absent store does nothing.
            RecordStore.deleteRecordStore("meteo");
        } catch (RecordStoreException none) {
        }
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Checks the condition before each 50 ms sleep and gives up after 20 seconds; an exception
        // thrown by the condition ends the wait at once.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(50))
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
    }
}
