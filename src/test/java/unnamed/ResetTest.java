/*
 * Resets the application from Personal. Cancel on the confirmation keeps the record stores. OK
 * deletes them all and returns to the Welcome form of a first run.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Personal > Reset Application deletes every record store and starts over. */
public class ResetTest extends PhoneTest {
    @Test
    public void resetDeletesAllDataAndShowsWelcome() throws Exception {
        firstRun();
        openMenu(1, 2);
        choose("Reset Application");
        assertEquals("Are you sure you want to reset? All saved data will be deleted.", alert("Reset?"));
        press("Cancel");
        assertTrue(RecordStore.listRecordStores().length > 0);
        choose("Reset Application");
        alert("Reset?");
        press("OK");
        form("Welcome");
        // listRecordStores returns null once no record store is left.
        assertNull(RecordStore.listRecordStores());
        press("OK");
        form("Personal");
    }
}
