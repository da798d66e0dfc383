/*
 * Base for test classes that load data. JUnit starts the ForecastServer process before a
 * subclass's own @BeforeClass, stops it after the class, and restarts the MIDlet before every
 * test, so each test begins at the main menu.
 */
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/** Tests that load from forecast.example: the stand-in runs for the class, the app restarts for each test. */
public abstract class StandInTest {

    @BeforeClass
    public static void startStub() throws Exception {
        MeteoEmulator.startStub();
    }

    @AfterClass
    public static void stopStub() throws Exception {
        MeteoEmulator.stopStub();
    }

    @Before
    public void startApp() throws Exception {
        MeteoEmulator.startApp();
    }
}
