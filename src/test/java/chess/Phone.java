package chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The MIDlet, booted once in this JVM in MicroEmulator's headless mode, driven by keys and soft keys. */
class Phone {
    static Chess chess;

    static synchronized Chess boot(String... device) {
        if (chess == null) {
            String args[] = new String[device.length + 5];
            System.arraycopy(device, 0, args, 0, device.length);
            System.arraycopy(new String[] { "--rms", "memory", "--appclassloader", "system", "chess.Chess" }, 0, args,
                    device.length, 5);
            Headless.main(args);
            await(() -> MIDletBridge.getCurrentMIDlet() instanceof Chess);
            chess = (Chess) MIDletBridge.getCurrentMIDlet();
            await(() -> chess.game != null && chess.canvas.mode == BoardCanvas.MODE_MENU);
        }
        return chess;
    }

    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
            }
        }
    }

    static void press(int... keys) {
        for (int key : keys)
            chess.canvas.keyPressed(key);
    }

    static void command(Command c) {
        chess.canvas.commandAction(c, chess.canvas);
    }

    /** Moves the cursor to a square such as "e2", as drawn for the player. */
    static void go(String name) {
        GameScreen game = chess.game;
        int square = name.charAt(0) - 'a' + 8 * ('8' - name.charAt(1));
        int target = game.myColor == 0 ? square : 63 - square;
        for (int i = 0; i < 14 && game.cursor != target; i++)
            if ((game.cursor & 7) != (target & 7))
                press((game.cursor & 7) < (target & 7) ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4);
            else
                press(game.cursor < target ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2);
        assertEquals(target, game.cursor);
    }

    /** Picks each square of a move such as "e2e4" with 5, once the computer has moved. */
    static void move(String move) {
        await(() -> !chess.game.thinking);
        go(move.substring(0, 2));
        press(Canvas.KEY_NUM5);
        go(move.substring(2));
        press(Canvas.KEY_NUM5);
    }

    /** From the menu, the row whose label starts with label, taken with FIRE. */
    static void choose(String label) {
        ChessMenuScreen menu = chess.controller;
        chess.showMenu();
        for (int i = 0; i < menu.rowCount && !menu.label(menu.rows[menu.selected]).startsWith(label); i++)
            press(Canvas.KEY_NUM8);
        press(chess.canvas.getKeyCode(Canvas.FIRE));
    }

    /** The colour of a pixel of the screen buffer, read between two draws of the game. */
    static int pixel(int x, int y) {
        int rgb[] = new int[1];
        synchronized (chess.game) {
            chess.canvas.buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        }
        return rgb[0] & 0xFFFFFF;
    }
}
