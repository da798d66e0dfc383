/*
 * Drives the city-choice list of the running Meteo canvas with key presses. It then checks the
 * canvas's private fields, read by reflection through MeteoEmulator, and the records saved in the
 * store "meteo". The first test saves two cities, reopens the list to find them checked, and then
 * clears them. The second test checks the decoding of names and that the highlight and the pages
 * stop at the list's ends. Each test deletes the store and restarts the MIDlet first, so neither
 * depends on what the other left behind.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Choosing cities: "Добавить"/"Изменить список", the list from pp1-pp3, and the store "meteo". */
public class CityChoiceTest {

    @Test
    public void twoCitiesAreSavedCheckedAgainAndRemoved() throws Exception {
        MeteoEmulator.deleteStore();
        MeteoEmulator.startApp();
        MeteoEmulator.open("Добавить");
        assertEquals(3, MeteoEmulator.screenState());
        assertEquals(15, ((Vector) MeteoEmulator.field("cityNames")).size());

        // Санкт-Петербург on the first page; right pages to the last full page (cities 3..14),
        // where Пермь is the eleventh row.
        MeteoEmulator.keys(MeteoEmulator.DOWN, MeteoEmulator.FIRE, 54);
        // 54 is MIDP's code for the 6 key. A page holds 12 rows (cities 3..14 are twelve), so the
        // last page that fills the screen starts at 15 - 12 = 3, and paging stops there.
        assertEquals(3, MeteoEmulator.field("cityPageStart"));
        // The test expects these ten downs to end on index 13, the eleventh row of the page
        // starting at 3; the cityEnabled check further on confirms it.
        for (int i = 0; i < 10; i++) MeteoEmulator.keys(MeteoEmulator.DOWN);
        // 53, the 5 key, toggles the highlighted city as fire does, since Пермь ends up saved;
        // left soft then saves the checked cities and returns to the menu.
        MeteoEmulator.keys(53, MeteoEmulator.LEFT_SOFT);

        // Compared as a set, because records come back in no fixed order; each holds name, code
        // and param.
        assertEquals(new HashSet<>(Arrays.asList(Arrays.asList("Санкт-Петербург", "26063", "petersburg"),
                Arrays.asList("Пермь", "28225", "perm"))), storedCities());
        assertEquals(0, MeteoEmulator.screenState());
        // Stored cities head the menu, so "Изменить список" takes the place of "Добавить", right
        // after the two city entries.
        assertEquals(Arrays.asList("Изменить список", "Курсы валют", "Курсы драгметаллов"),
                MeteoEmulator.menuLabels().subList(2, 5));

        // Opened again, the two are checked; a toggle left with right soft is not kept.
        MeteoEmulator.open("Изменить список");
        // cityEnabled holds 1 for a checked city and 0 otherwise, one entry per name: index 1 is
        // Санкт-Петербург and index 13 is Пермь.
        int[] checked = new int[15];
        checked[1] = checked[13] = 1;
        assertArrayEquals(checked, (int[]) MeteoEmulator.field("cityEnabled"));
        // Fire toggles the highlighted city, then right soft leaves without saving, so the
        // reopened list must show the same two marks.
        MeteoEmulator.keys(MeteoEmulator.FIRE, MeteoEmulator.RIGHT_SOFT);
        MeteoEmulator.open("Изменить список");
        assertArrayEquals(checked, (int[]) MeteoEmulator.field("cityEnabled"));

        // Down and fire uncheck Санкт-Петербург. RIGHT then pages as 54 did, and ten presses of
        // 56, the 8 key, move down to Пермь again.
        MeteoEmulator.keys(MeteoEmulator.DOWN, MeteoEmulator.FIRE, MeteoEmulator.RIGHT);
        for (int i = 0; i < 10; i++) MeteoEmulator.keys(56);
        MeteoEmulator.keys(MeteoEmulator.FIRE, MeteoEmulator.LEFT_SOFT);
        // Saving with nothing checked leaves no records, and the menu falls back to its fixed
        // entries.
        assertEquals(new HashSet<>(), storedCities());
        assertEquals(Arrays.asList("Добавить", "Курсы валют", "Курсы драгметаллов"), MeteoEmulator.menuLabels());
    }

    @Test
    public void namesDecodeFromWindows1251AndTheListStopsAtItsEnds() throws Exception {
        MeteoEmulator.deleteStore();
        MeteoEmulator.startApp();
        MeteoEmulator.open("Добавить");
        byte[] pp1;
        try (InputStream in = getClass().getResourceAsStream("/pp1.txt")) {
            pp1 = in.readAllBytes();
        }
        // split drops trailing empty strings, so a final newline in pp1.txt adds no empty name.
        // The List from Arrays.asList equals the canvas's Vector when the elements match in order.
        assertEquals(Arrays.asList(new String(pp1, "windows-1251").split("\n")), MeteoEmulator.field("cityNames"));
        // Checked against a literal as well, since the line above only proves that the app and
        // this test decode alike.
        assertEquals("Нижний Новгород", ((Vector) MeteoEmulator.field("cityNames")).elementAt(5));
        // paint must not throw with Cyrillic names on the page.
        MeteoEmulator.paint();

        // Up at the top and down at the bottom stay put: the list does not wrap.
        MeteoEmulator.keys(MeteoEmulator.UP);
        assertEquals(0, MeteoEmulator.field("itemIndex"));
        for (int i = 0; i < 20; i++) MeteoEmulator.keys(MeteoEmulator.DOWN);
        // Twenty downs overshoot the 15 names, so the highlight stays on index 14, which is row 14
        // - 3 = 11 of the page starting at 3.
        assertEquals(14, MeteoEmulator.field("itemIndex"));
        assertEquals(3, MeteoEmulator.field("cityPageStart"));
        assertEquals(11, MeteoEmulator.field("visibleRow"));
        // 52, the 4 key, pages left: from page start 3 the list goes back to page 0 and the
        // highlight to index 0.
        MeteoEmulator.keys(52);
        assertEquals(0, MeteoEmulator.field("itemIndex"));
        assertEquals(0, MeteoEmulator.field("cityPageStart"));

        // In a list of 30, right from the eighth row of the first page stops on the eighth row of
        // the second, and fire toggles the city highlighted there.
        for (int i = 0; i < 15; i++) ((Vector) MeteoEmulator.field("cityNames")).addElement("Город " + i);
        // field returns the canvas's own Vector, so the names appended above grow the live list to
        // 30. cityEnabled is swapped for an array of 30 so that every index has a mark.
        Field enabled = MeteoCanvas.class.getDeclaredField("cityEnabled");
        enabled.setAccessible(true);
        enabled.set(MeteoEmulator.canvas(), new int[30]);
        // Seven downs from index 0 leave the highlight on row 7, the eighth row.
        for (int i = 0; i < 7; i++) MeteoEmulator.keys(MeteoEmulator.DOWN);
        MeteoEmulator.keys(MeteoEmulator.RIGHT, MeteoEmulator.FIRE);
        // Right adds one page, 0 + 12 = 12, and keeps row 7, so fire marks index 12 + 7 = 19.
        assertEquals(12, MeteoEmulator.field("cityPageStart"));
        assertEquals(7, MeteoEmulator.field("visibleRow"));
        assertEquals(1, ((int[]) MeteoEmulator.field("cityEnabled"))[19]);
        MeteoEmulator.keys(MeteoEmulator.RIGHT_SOFT);
        assertEquals(0, MeteoEmulator.screenState());
    }

    /**
     * Reads each record as three UTF strings, the layout MeteoEmulator.storeCities writes. With
     * true, openRecordStore creates a missing store, so a deleted store gives an empty set.
     */
    private static Set<List<String>> storedCities() throws Exception {
        Set<List<String>> cities = new HashSet<>();
        RecordStore store = RecordStore.openRecordStore("meteo", true);
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        while (records.hasNextElement()) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
            cities.add(Arrays.asList(in.readUTF(), in.readUTF(), in.readUTF()));
        }
        store.closeRecordStore();
        return cities;
    }
}
