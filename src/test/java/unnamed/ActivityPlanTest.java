/*
 * Checks that the activity plan screen reports no plan before any download. Back returns to the
 * Activity menu with its four entries.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Before a download, Activity > View Activity Plan says there is none. */
public class ActivityPlanTest extends PhoneTest {
    @Test
    public void noPlanDownloadedYet() throws Exception {
        firstRun();
        openMenu(0, 2);
        list("Activity");
        choose("View Activity Plan");
        form("Activity Plan");
        assertEquals("No Activity Plan has been downloaded. Go to the CareLink Menu and select Download Plans.\n", text());
        press("Back");
        assertEquals("Activities|View Activity Plan|Activity Limits|Tracked Activities|", strings(list("Activity")));
    }
}
