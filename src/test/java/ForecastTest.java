import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Forecasts from the stand-in, the temperature chart, the failure alerts. */
public class ForecastTest extends StandInTest {

    @BeforeClass
    public static void storeCities() throws Exception {
        MeteoEmulator.storeCities(new String[] {"Москва", "27612", "moscow"}, new String[] {"Казань", "27595", "kazan"},
                new String[] {"Атлантида", "99999", "atlantis"});
    }

    @Test
    public void firstProviderGivesTheCitysFiveDays() throws Exception {
        MeteoEmulator.load("Москва", 0);
        assertEquals(2, MeteoEmulator.screenState());
        // The first provider's load ends in the table, state 2, with layout 1.
        assertEquals(1, MeteoEmulator.field("layoutStyle"));
        List<String[]> days = days("27612", 0);
        for (int i = 0; i < 5; i++) {
            String[] d = days.get(i);
            // Expected row: field 2, then '0' plus the condition digit, then both temperatures
            // with '+' when positive, then fields 6 to 8 unchanged.
            assertArrayEquals(new String[] {d[2], "0" + d[3], signed(d[4]), signed(d[5]), d[6], d[7], d[8]},
                    MeteoEmulator.row(i));
            // Each tab paints, the thermometer parsing the day temperature.
            MeteoEmulator.paint();
            // Five rights step through the five day tabs and wrap back to 0; left from 0 wraps to
            // 4.
            MeteoEmulator.keys(MeteoEmulator.RIGHT);
        }
        assertEquals(0, MeteoEmulator.field("selectedColumn"));
        MeteoEmulator.keys(MeteoEmulator.LEFT);
        assertEquals(4, MeteoEmulator.field("selectedColumn"));
        MeteoEmulator.keys(MeteoEmulator.RIGHT_SOFT);
        assertEquals(0, MeteoEmulator.screenState());
    }

    @Test
    public void secondProviderFromTheTableThenCancelBackToIt() throws Exception {
        MeteoEmulator.load("Казань", 0);
        // Left soft opens the table's options, down picks the second entry and fire reloads from
        // the second provider. await polls because that load is still running when keys returns.
        MeteoEmulator.keys(MeteoEmulator.LEFT_SOFT, MeteoEmulator.DOWN, MeteoEmulator.FIRE);
        MeteoEmulator.await("the second provider", () -> MeteoEmulator.screenState() == 2
                && (Integer) MeteoEmulator.field("layoutStyle") == 2);
        List<String[]> days = days("kazan", 1);
        for (int i = 0; i < 5; i++) {
            String[] d = days.get(i);
            // The compact icon codes, as transliterate turns the stand-in's b, d, f and g.
            char icon = "1234567890aбcдeфгo".charAt(Integer.parseInt(d[3]) - 1 + (Integer.parseInt(d[4]) < 0 ? 9 : 0));
            // The icon index is condition - 1, plus 9 when the day temperature is below zero,
            // picked as the server picks it: condition 3 at -2 degrees gives 3 - 1 + 9 = 11.
            assertArrayEquals(new String[] {d[2], "0" + icon, signed(d[4]), signed(d[5]), d[6], d[7], d[8]},
                    MeteoEmulator.row(i));
            MeteoEmulator.paint();
            // row reads the rows field whatever is selected; the key presses only vary what each
            // paint draws.
            MeteoEmulator.keys(MeteoEmulator.DOWN);
        }
        MeteoEmulator.keys(MeteoEmulator.LEFT_SOFT, MeteoEmulator.UP);
        // Left soft and up leave the options screen, state 4, on the entry the test's name calls
        // cancel, and fire there shows the table again.
        assertEquals(4, MeteoEmulator.screenState());
        MeteoEmulator.keys(MeteoEmulator.FIRE);
        assertEquals(2, MeteoEmulator.screenState());
    }

    @Test
    public void temperatureChartAndBack() throws Exception {
        MeteoEmulator.load("Москва", 1);
        // 48 is MIDP's code for the 0 key and opens the temperature chart, state 6. Right soft
        // must return to the same table, still holding the moscow rows.
        MeteoEmulator.keys(48);
        assertEquals(6, MeteoEmulator.screenState());
        MeteoEmulator.paint();
        MeteoEmulator.keys(MeteoEmulator.RIGHT_SOFT);
        assertEquals(2, MeteoEmulator.screenState());
        assertEquals(days("moscow", 1).get(0)[2], MeteoEmulator.row(0)[0]);
    }

    @Test
    public void serverFailuresAlertAndReturnToTheMenu() throws Exception {
        MeteoEmulator.load("Атлантида", 0);
        // The alert's text is read after dismissal. The state then shows the app back at the menu,
        // and paint must not throw there.
        assertEquals("Сервер не отвечает", MeteoEmulator.dismissAlert());
        assertEquals(0, MeteoEmulator.screenState());
        MeteoEmulator.paint();

        // With the server process gone, nothing answers on the proxy port, and a different text is
        // expected.
        MeteoEmulator.stopStub();
        try {
            MeteoEmulator.load("Москва", 0);
            assertEquals("Сервер не отвечает 2", MeteoEmulator.dismissAlert());
            assertEquals(0, MeteoEmulator.screenState());
        } finally {
            // Restarted in finally so the class's other tests still have a server; startStub
            // points the proxy settings at its new port.
            MeteoEmulator.startStub();
        }
    }

    /** The stand-in's data rows for the key: its column 0 holds pp2 codes, column 1 pp3 params. */
    private static List<String[]> days(String key, int column) throws Exception {
        List<String[]> days = new ArrayList<>();
        // The file is read raw. A line matches when the key is its first field or any inner field
        // between bars, and it is split on the literal bar.
        for (String line : Files.readAllLines(Paths.get("stubs/forecasts.txt"), StandardCharsets.UTF_8))
            if (line.startsWith(key + "|") || line.contains("|" + key + "|")) days.add(line.split("\\|"));
        return days;
    }

    private static String signed(String degrees) {
        // Puts '+' before positive numbers, as the server writes them: "5" gives "+5", while "0"
        // and "-3" stay as they are.
        return Integer.parseInt(degrees) > 0 ? "+" + degrees : degrees;
    }
}
