/*
 * Drives the activity search screen end to end. An empty term is refused, and the term "12" finds
 * one Running and one Bicycling activity. One of them is logged for 20 minutes, and an unmatched
 * term reports no items.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Activity > Activities > Search: groups with match counts, their activities, logging one. */
public class SearchActivitiesTest extends PhoneTest {
    @Test
    public void searchShowsGroupsWithCountsThenTheirActivitiesToLog() throws Exception {
        firstRun();
        openActivities();
        choose("Search");
        press("Search");
        assertEquals("Enter a search term in the box provided", alert("Search"));
        press("OK");
        form("Search");
        type("Search", "12");
        press("Search");
        String groups = strings(list("Results"));
        assertTrue(groups, groups.startsWith("Search Results:|"));
        assertTrue(groups, groups.contains("|Running(1)|"));
        assertTrue(groups, groups.contains("|Bicycling(1)|"));
        // Three rows: the Search Results header and the two groups.
        assertEquals(3, list("Results").size());
        choose("Running(");
        assertEquals("Running, 5 mph (12 min/mile)|", strings(list("Activity")));
        choose("Running, 5 mph");
        type("Duration", "20");
        press("Save");
        assertTrue(alert("Activity Saved").startsWith("Running, 5 mph (12 min/mile)\n\nDuration: 20mins\n"));
        press("OK");
        // Back returns from the activity list to the search form, so the next term is typed there.
        press("Back");
        type("Search", "xyzzy");
        press("Search");
        assertEquals("No items found|", strings(list("Results")));
    }
}
