/*
 * Checks that taking the Exit menu row clears the canvas repaint timer and makes the emulator drop
 * this Chess as its current MIDlet.
 */
package chess;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void theExitRowEndsTheMidletAndCancelsItsTimer() {
        Chess chess = Phone.boot();
        Phone.choose("Exit");
        assertNull(chess.canvas.repaintTimer);
        assertNotSame(chess, MIDletBridge.getCurrentMIDlet());
    }
}
