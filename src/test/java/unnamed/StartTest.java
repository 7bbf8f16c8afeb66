/*
 * Follows a first start: the startup screen, then the Welcome text with the phone's time and date,
 * then the Personal form. That form refuses a save with empty values before firstRun completes
 * setup.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Splash, Welcome, Personal form, then the main menu. */
public class StartTest extends PhoneTest {
    @Test
    public void firstStartAsksForPersonalDataThenShowsMainMenu() throws Exception {
        // With no action taken, the first screen must be a StartupScreen.
        onDevice(new Runnable() { public void run() { } });
        assertTrue(display.getCurrent() instanceof StartupScreen);
        Form welcome = form("Welcome");
        String text = text();
        assertTrue(text, text.contains("Welcome to HealthLog."));
        assertTrue(text, text.contains("End User Licence Agreement available at http://www.carelink.example"));
        assertTrue(text, text.contains("Phone time/date:"));
        press("OK");
        form("Personal");
        press("Save");
        assertEquals("Please enter all values", alert("Error"));
        press("OK");
        firstRun();
    }
}
