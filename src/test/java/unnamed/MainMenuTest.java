/*
 * Drives the 3×3 main menu with game-action keys and checks after each key that the canvas title
 * names the selected cell. Left and Right step through the nine cells and wrap at both ends. Up
 * and Down stop at the top and bottom rows. Fire opens a cell, Back returns with the selection
 * kept, and Fire on Exit ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The 3x3 main menu, its keys, Fire and Exit. */
public class MainMenuTest extends PhoneTest {
    /**
     * key syncs after the key's queued event, so the title read here is the one after the move.
     */
    private static void move(int key, String title) throws Exception {
        key(key);
        assertEquals(title, display.getCurrent().getTitle());
    }

    @Test
    public void keysMoveTheSelectionFireOpensAndExitEndsTheMidlet() throws Exception {
        firstRun();
        assertEquals("Medication", display.getCurrent().getTitle());
        move(Canvas.LEFT, "Health Summary");
        move(Canvas.LEFT, "Exit");
        move(Canvas.RIGHT, "Health Summary");
        move(Canvas.UP, "Health Summary");
        move(Canvas.RIGHT, "Medication");
        move(Canvas.RIGHT, "Activity");
        move(Canvas.RIGHT, "Analysis");
        move(Canvas.DOWN, "Help");
        move(Canvas.DOWN, "Help");
        move(Canvas.LEFT, "Personal");
        move(Canvas.RIGHT, "Help");
        move(Canvas.RIGHT, "Connect");
        key(Canvas.FIRE);
        list("CareLink Connect");
        press("Back");
        assertTrue(display.getCurrent() instanceof MainMenu);
        assertEquals("Connect", display.getCurrent().getTitle());
        move(Canvas.RIGHT, "Exit");
        move(Canvas.RIGHT, "Health Summary");
        move(Canvas.LEFT, "Exit");
        // Fire as the host's key thread gives it; the event thread ends with the MIDlet
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess()
            .keyPressed(((Canvas) display.getCurrent()).getKeyCode(Canvas.FIRE));
        // Polls for up to 250 × 20 ms, five seconds in all, for the MIDlet context to go away.
        for (int i = 0; i < 250 && MIDletBridge.getMIDletContext(midlet) != null; i++) {
            Thread.sleep(20);
        }
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
