/*
 * Starts the MIDlet against an empty store and against one stored city, and checks the resulting
 * main menu: its labels, the city code kept beside them, and the wrapping of the highlight. No
 * forecast server runs for this class, as nothing here loads data.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The splash, then the main menu built from the record store "meteo". */
public class MainMenuTest {

    @Test
    public void emptyStoreGivesTheFixedEntries() throws Exception {
        // deleteStore launches the MIDlet if this test runs first. startApp then restarts it, so
        // the menu is read from the emptied store.
        MeteoEmulator.deleteStore();
        MeteoEmulator.startApp();
        assertTrue((Boolean) MeteoEmulator.field("splashDone"));
        assertEquals(0, MeteoEmulator.screenState());
        assertEquals(Arrays.asList("Добавить", "Курсы валют", "Курсы драгметаллов"), MeteoEmulator.menuLabels());
        MeteoEmulator.paint();
    }

    @Test
    public void storedCityComesFirstAndTheHighlightWraps() throws Exception {
        MeteoEmulator.storeCities(new String[] {"Москва", "27612", "moscow"});
        MeteoEmulator.startApp();
        assertEquals(Arrays.asList("Москва", "Изменить список", "Курсы валют", "Курсы драгметаллов"),
                MeteoEmulator.menuLabels());
        // menuCodes runs parallel to menuLabels: index 0 holds the stored city's code.
        assertEquals("27612", ((java.util.Vector) MeteoEmulator.field("menuCodes")).elementAt(0));

        // Up from the first entry wraps to the last, down from the last back to the first.
        MeteoEmulator.keys(MeteoEmulator.UP);
        assertEquals(3, MeteoEmulator.field("menuIndex"));
        assertEquals(3, MeteoEmulator.field("menuCursorRow"));
        MeteoEmulator.keys(MeteoEmulator.DOWN);
        assertEquals(0, MeteoEmulator.field("menuIndex"));
        assertEquals(0, MeteoEmulator.field("menuCursorRow"));
        // 56, the 8 key, moves down like DOWN: from 0 to 1 to 2.
        MeteoEmulator.keys(56, 56);
        assertEquals(2, MeteoEmulator.field("menuIndex"));
        MeteoEmulator.paint();
    }
}
