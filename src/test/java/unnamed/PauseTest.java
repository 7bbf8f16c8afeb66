/*
 * Pauses and resumes the MIDlet through the emulator's access object, once on the Personal form
 * and once on a half-filled Medication form. Each time it checks that the same screen instance
 * returns and that the typed values still save.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The host pauses and resumes the MIDlet. */
public class PauseTest extends PhoneTest {
    @Test
    public void resumeShowsTheScreenThatWasCurrent() throws Exception {
        // firstRun has not been called yet, so the phone is still on the Welcome form.
        form("Welcome");
        press("OK");
        Displayable personal = form("Personal");
        MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
        host.pauseApp();
        host.startApp();
        assertSame(personal, screen("Personal"));
        // the first-run form still saves after a resume
        firstRun();
        openMenu(0, 1);
        Displayable medication = form("Medication");
        type("Medication", "Aspirin");
        type("Dosage", "100");
        host.pauseApp();
        host.startApp();
        assertSame(medication, screen("Medication"));
        press("Save");
        assertEquals("Medication saved.", alert("Medication Saved"));
    }
}
