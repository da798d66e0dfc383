/*
 * Checks the currency and metal screens against stubs/rates.txt, the file ForecastServer answers
 * from. The expected rates, changes and chart values are worked out here from its last lines.
 * Option 0 of each menu entry gives today's table and option 1 the dynamics chart, both checked
 * row by row with a paint and a right press in between.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Today's currency and metal rates, and their dynamics charts, from the stand-in. */
public class RatesTest extends StandInTest {

    /**
     * Raw lines of rates.txt. Only the last seven are used, taken as data lines with the date in
     * field 0 and the ten rates in fields 1 to 10.
     */
    private static List<String> history;

    @BeforeClass
    public static void readHistory() throws Exception {
        history = Files.readAllLines(Paths.get("stubs/rates.txt"), StandardCharsets.UTF_8);
    }

    @Test
    public void currenciesToday() throws Exception {
        MeteoEmulator.load("Курсы валют", 0);
        assertToday(new String[] {"USD", "EUR", "GBP", "BYR", "UAH", "JPY"}, 1,
                new String[] {"Доллар США", "Евро", "Фунт стерлингов", "10000 белорусских рублей",
                        "10 украинских гривен", "100 японских иен"});
    }

    @Test
    public void metalsToday() throws Exception {
        MeteoEmulator.load("Курсы драгметаллов", 0);
        // Metals start at field 7, after the six currencies, as the server reads rate c from field
        // c + 1.
        assertToday(new String[] {"Au", "Ag", "Pt", "Pd"}, 7, new String[] {"Золото", "Серебро", "Платина", "Палладий"});
    }

    @Test
    public void currencyDynamics() throws Exception {
        MeteoEmulator.load("Курсы валют", 1);
        // Fields 1, 2, 3 and 6 hold USD, EUR, GBP and JPY; currency values are scaled by 10^4 and
        // metals by 10^2.
        assertChart(new String[] {"USD", "EUR", "GBP", "JPY"}, new int[] {1, 2, 3, 6}, 4);
    }

    @Test
    public void metalDynamics() throws Exception {
        MeteoEmulator.load("Курсы драгметаллов", 1);
        assertChart(new String[] {"Au", "Ag", "Pt", "Pd"}, new int[] {7, 8, 9, 10}, 2);
    }

    /** Rows hold code, name, the last date, its rate and the change from the date before. */
    private static void assertToday(String[] codes, int firstColumn, String[] names) throws Exception {
        assertEquals(2, MeteoEmulator.screenState());
        String[] last = history.get(history.size() - 1).split("\\|"), before = history.get(history.size() - 2).split("\\|");
        for (int i = 0; i < codes.length; i++) {
            String[] row = MeteoEmulator.row(i);
            BigDecimal rate = new BigDecimal(last[firstColumn + i]);
            assertArrayEquals(new String[] {codes[i], names[i], last[0]}, new String[] {row[0], cyrillic(row[2]), row[3]});
            // compareTo is used because the server rounds to 4 or 2 decimals and equals counts
            // scale: 90.5 and 90.5000 compare as equal. A positive change arrives with a leading
            // '+', which BigDecimal parses.
            assertEquals(0, rate.compareTo(new BigDecimal(row[4])));
            assertEquals(0, rate.subtract(new BigDecimal(before[firstColumn + i])).compareTo(new BigDecimal(row[5])));
            MeteoEmulator.paint();
            // One right press per row brings selectedColumn round to 0 after the last row.
            MeteoEmulator.keys(MeteoEmulator.RIGHT);
        }
        assertEquals(0, MeteoEmulator.field("selectedColumn"));
    }

    /** The stand-in sends letters that transliterate lacks as their Latin look-alikes. */
    private static String cyrillic(String name) {
        StringBuilder out = new StringBuilder();
        for (char c : name.toCharArray()) {
            // Position k in one string maps to position k in the other, each Latin look-alike to
            // its Cyrillic letter; any other character passes through.
            int k = "aeoAEKMOT".indexOf(c);
            out.append(k < 0 ? c : "аеоАЕКМОТ".charAt(k));
        }
        return out.toString();
    }

    /** Rows hold code and the last seven values times 10^scale; row 4 the days of month. */
    private static void assertChart(String[] codes, int[] columns, int scale) throws Exception {
        assertEquals(7, MeteoEmulator.screenState());
        for (int i = 0; i < codes.length; i++) {
            String[] row = MeteoEmulator.row(i);
            assertEquals(codes[i], row[0]);
            for (int d = 1; d <= 7; d++) {
                String[] date = history.get(history.size() - 8 + d).split("\\|");
                // A rate of 92.5 at scale 4 must show as 925000; intValueExact throws on a value
                // with more decimals than the scale.
                assertEquals(new BigDecimal(date[columns[i]]).movePointRight(scale).intValueExact(), Integer.parseInt(row[d]));
                // Row 4 follows the four code rows and holds the day of month, the date's first
                // two characters: "05" gives 5.
                assertEquals(Integer.parseInt(date[0].substring(0, 2)), Integer.parseInt(MeteoEmulator.row(4)[d]));
            }
            MeteoEmulator.paint();
            MeteoEmulator.keys(MeteoEmulator.RIGHT);
        }
        MeteoEmulator.keys(MeteoEmulator.RIGHT_SOFT);
        assertEquals(0, MeteoEmulator.screenState());
    }
}
