/*
 * Exercises My Activities on one MIDlet, with the tests run in name order and each starting on the
 * screen the last one left. a_ searches, adds, creates, edits and deletes, ending on the Activity
 * list with only SWIM kept. b_ shows that a user activity logged in a diary can be neither edited
 * nor deleted until its diary entry is removed. c_ fills the list to its limit of 60.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** My Activities: add, list, create, edit the name, search, delete; 60 at most. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MyActivitiesTest extends PhoneTest {
    /**
     * The built-in activity still kept in My Activities after a_ and b_, which c_ counts as the
     * first saved.
     */
    private static final String SWIM = "Swimming laps, freestyle, moderate effort";

    @Test
    public void a_addCreateEditSearchAndDeleteShowInTheList() throws Exception {
        firstRun();
        openActivities();
        choose("My Activities");
        form("My Activities");
        assertEquals("No Activities Saved\n", text());
        press("Add New Activity");
        type("Search", "swim");
        press("Search");
        // Search results are grouped, and each group line carries its match count.
        assertEquals("Search Results:|Water Activities(2)|", strings(list("Results")));
        choose("Water");
        choose("Swimming laps");
        assertEquals(SWIM + " has been added to My Activities.", alert("Added"));
        press("OK");
        press("Back");
        press("Back");
        // The list starts with its own search entry, ahead of the saved activities.
        assertEquals("Search My Activities...|" + SWIM + "|", strings(list("My Activities")));
        press("Back");
        choose("Create New Activity");
        press("Save");
        assertEquals("Enter a name", alert("Error"));
        press("OK");
        type("Name", "Hula hoop");
        press("Save");
        assertEquals("\"Hula hoop\" saved.", alert("Saved"));
        press("OK");
        choose("My Activities");
        assertEquals("Search My Activities...|Hula hoop|" + SWIM + "|", strings(list("My Activities")));
        // highlight selects without firing, so Edit acts on the highlighted entry; Edit on a
        // built-in activity is refused.
        highlight("Swimming");
        press("Edit");
        assertEquals("Only user created activities can be edited", alert("Warning"));
        press("OK");
        highlight("Hula");
        press("Edit");
        type("Name", "Hula hooping");
        press("Save");
        assertEquals("\"Hula hooping\" edited.", alert("Edited"));
        press("OK");
        assertEquals("Search My Activities...|Hula hooping|" + SWIM + "|", strings(list("My Activities")));
        choose("Search My");
        type("Search", "hoop");
        press("Search");
        assertEquals("Search Results:|Hula hooping|", strings(list("Results")));
        press("Back");
        press("Back");
        highlight("Hula");
        press("Delete");
        assertEquals("Are you sure you want to delete this item?", alert("Warning"));
        press("OK");
        assertEquals("Search My Activities...|" + SWIM + "|", strings(list("My Activities")));
        press("Back");
    }

    @Test
    public void b_userActivityInTheDiaryCanNeitherBeEditedNorDeleted() throws Exception {
        // Starts on the Activity list that a_ ended on; firstRun is not called again.
        choose("Create New Activity");
        type("Name", "Hula hoop");
        press("Save");
        press("OK");
        choose("My Activities");
        choose("Hula hoop");
        type("Duration", "10");
        press("Save");
        press("OK");
        highlight("Hula hoop");
        press("Edit");
        assertEquals("\"Hula hoop\" has been saved in a Diary and cannot be edited.", alert("Warning"));
        press("OK");
        highlight("Hula hoop");
        press("Delete");
        // Delete asks for confirmation first and only then reports that the activity is in a
        // diary.
        press("OK");
        assertEquals("Hula hoop has been saved in a Diary and cannot be deleted.", alert("Warning"));
        press("OK");
        String names = strings(list("My Activities"));
        assertTrue(names, names.contains("|Hula hoop|"));
        // once its diary entry is deleted, the activity can be deleted too
        MedicationTest.home();
        openMenu(1, 0);
        choose("Activity Diary");
        choose(TotalsLimitsTest.day("dd/MM/yyyy", 0));
        assertTrue(strings(list("Activity Diary")).contains(" Hula hoop: "));
        press("Delete");
        press("OK");
        MedicationTest.home();
        openActivities();
        choose("My Activities");
        highlight("Hula hoop");
        press("Delete");
        press("OK");
        assertEquals("Search My Activities...|" + SWIM + "|", strings(list("My Activities")));
    }

    @Test
    public void c_atMostSixtyActivitiesCanBeAdded() throws Exception {
        // Goes back from My Activities to the Activity list, whose groups start at index 3 after
        // Search, My Activities and Create New Activity.
        press("Back");
        int saved = 1;
        // Walks the groups in order, adding every activity of each until 60 are saved; saved
        // starts at 1 for SWIM. For example, a first group of 25 entries brings saved to 26 before
        // the next group opens.
        for (int group = 3; saved < 60; group++) {
            choose(((List) display.getCurrent()).getString(group));
            List activities = list("Activities");
            // saved is checked at each step, so a group can be left part way once the limit is
            // reached.
            for (int i = 0; i < activities.size() && saved < 60; i++, saved++) {
                activities.setSelectedIndex(i, true);
                press("Add to My Activities");
                press("OK");
            }
            press("Back");
        }
        // This add comes after the 60th, so it is refused with the warning below.
        choose("Walking");
        highlight("Walking, 2.0 mph");
        press("Add to My Activities");
        assertEquals("Only up to 60 items can be saved, please delete an item from My Activities to proceed",
            alert("Warning"));
    }
}
