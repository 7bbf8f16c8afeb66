/*
 * Walks the Help screens from the main menu. After the first-run profile, the cell at row 2,
 * column 0 opens a list of three entries. Each entry opens a read-only form whose text is checked
 * before Back returns to that list.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help > Abbreviations, About and Menu Options. */
public class HelpTest extends PhoneTest {
    @Test
    public void helpShowsAbbreviationsAboutFromTheJadAndMenuOptions() throws Exception {
        firstRun();
        openMenu(2, 0);
        // strings ends each entry with a bar, so three entries give three bars.
        assertEquals("Abbreviations|About|Menu Options|", strings(list("Help")));
        choose("Abbreviations");
        form("Abbreviations");
        assertTrue(text(), text().contains("BMR: Basal Metabolic Rate.\n"));
        assertTrue(text(), text().contains("Tgt: Target.\n"));
        press("Back");
        list("Help");
        choose("About");
        form("About");
        // The About text is checked in full, including the blank lines between its parts.
        assertEquals("HealthLog version 1.0.0 \u00a9 2007 CareLink Solutions. Patents Pending.\n\n"
            + "For support go to http://www.carelink.example\n\n", text());
        press("Back");
        list("Help");
        choose("Menu Options");
        form("Menu Options");
        assertTrue(text(), text().startsWith("Health Summary: Provides a quick overview"));
        assertTrue(text(), text().contains("at http://www.carelink.example. Connect also lets you"));
    }
}
