/*
 * Runs the menu view on the shared BoardCanvas: buildList collects the row ids, label turns each
 * into text, and updateFrame draws either that list or the statistics table and then repaints.
 * Keys and commands move the highlight, scroll the table or act on a row through choose. choose
 * starts or continues a game in GameScreen, exits, opens the statistics, or cycles a setting on
 * Chess and saves it at once. selected, scroll, lines and window are shared between drawing and
 * key handling.
 */
package chess;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * The menu (MODE_MENU): one list of games and settings, and the statistics panel. A setting row
 * steps to its next value and is saved at once.
 */
public class ChessMenuScreen {
    /**
     * The test id <= TWO_PLAYERS in choose relies on the game rows having the lowest ids.
     */
    private static final int CONTINUE = 0, WHITE = 1, BLACK = 2, TWO_PLAYERS = 3, LEVEL = 4,
            CLOCK = 5, SOUND = 6, HINTS = 7, STATISTICS = 8, EXIT = 9;
    private Chess chess;
    /** The row ids shown, from CONTINUE (only while a game is saved) to EXIT. */
    int rows[] = new int[EXIT + 1];
    int rowCount;
    int selected;
    boolean showStats;
    /**
     * Statistics scroll offset in lines.
     */
    int scroll;
    /**
     * The text's line count and the lines that fit, set by updateFrame for the scroll clamp in
     * handleKey.
     */
    int lines, window;

    public ChessMenuScreen(Chess chess) {
        this.chess = chess;
    }

    /** The menu takes the canvas; on the first start the highlight is on the top row. */
    public void onResume(boolean first) {
        BoardCanvas canvas = chess.canvas;
        canvas.mode = BoardCanvas.MODE_MENU;
        canvas.setCommands(canvas.cmdExit, canvas.cmdSelect);
        showStats = false;
        if (first)
            selected = 0;
    }

    /** Builds the list from the loaded settings and draws it. */
    public void buildList() {
        rowCount = 0;
        for (int id = chess.wasSaved ? CONTINUE : WHITE; id <= EXIT; id++)
            rows[rowCount++] = id;
        // Keeps the highlight inside the list when the Continue row has gone: selected 9 of 10
        // rows becomes 8 of 9.
        selected = Math.min(selected, rowCount - 1);
        updateFrame();
    }

    /** Back to the menu from the game. */
    public void startMenu(boolean slide) {
        onResume(false);
        selected = 0;
        buildList();
        if (slide)
            chess.canvas.startScroll(-1, 0);
    }

    String label(int id) {
        switch (id) {
        case CONTINUE:
            return "Continue";
        case WHITE:
            return "White vs computer";
        case BLACK:
            return "Black vs computer";
        case TWO_PLAYERS:
            return "Two players";
        case LEVEL:
            // difficulty runs from 0, so it is shown one higher.
            return "Level " + (chess.difficulty + 1);
        case CLOCK:
            // Clock option 0 means no clock; the others show their minutes from timeOptions.
            return chess.clockOption == 0 ? "Clock: off" : "Clock: " + chess.timeOptions[chess.clockOption] + " min";
        case SOUND:
            return "Sound " + (chess.soundOn ? "on" : "off");
        case HINTS:
            return "Hints " + (chess.hintsOn ? "on" : "off");
        case STATISTICS:
            return "Statistics";
        default:
            return "Exit";
        }
    }

    private void choose() {
        int id = rows[selected];
        if (id == CONTINUE)
            chess.game.continueGame();
        else if (id <= TWO_PLAYERS)
            chess.game.newGame(id == BLACK ? 1 : 0, id == TWO_PLAYERS);
        else if (id == STATISTICS) {
            showStats = true;
            scroll = 0;
            chess.canvas.setCommands(chess.canvas.cmdBack, null);
        } else if (id == EXIT)
            Chess.exitApp();
        else {
            // difficulty cycles 0 to MAX_DEPTH - 1, shown as Level 1 to MAX_DEPTH.
            if (id == LEVEL)
                chess.difficulty = (chess.difficulty + 1) % Chess.MAX_DEPTH;
            else if (id == CLOCK)
                chess.clockOption = (chess.clockOption + 1) % chess.timeOptions.length;
            else if (id == SOUND)
                chess.soundOn = !chess.soundOn;
            else
                chess.hintsOn = !chess.hintsOn;
            chess.saveSettings();
            updateFrame();
        }
    }

    public void commandAction(Command c, Displayable d) {
        BoardCanvas canvas = chess.canvas;
        if (c == canvas.cmdSelect)
            choose();
        else if (c == canvas.cmdExit)
            Chess.exitApp();
        else if (c == canvas.cmdBack) {
            onResume(false);
            updateFrame();
        }
    }

    public void handleKey(int keyCode, int gameAction) {
        // keyMap[2] and keyMap[3] are the up and down keys, alongside the UP and DOWN game
        // actions.
        int step = keyCode == chess.keyMap[2] || gameAction == Canvas.UP ? -1
                : keyCode == chess.keyMap[3] || gameAction == Canvas.DOWN ? 1 : 0;
        // Clamped to 0 through lines - window; when everything fits, lines - window is negative
        // and max keeps scroll at 0.
        if (showStats)
            scroll = Math.max(0, Math.min(lines - window, scroll + step));
        else if (step != 0)
            selected = (selected + step + rowCount) % rowCount;
        else if (gameAction == Canvas.FIRE) {
            choose();
            // choose redraws or leaves the menu itself, so no second redraw.
            return;
        }
        updateFrame();
    }

    /** Per clock option and colour: wins, losses, draws and points. */
    String statistics(int length) {
        // length is the line width in characters; padBetween fills between the two texts up to it.
        // Each row ends in '|', the separator the list rows also use.
        BoardCanvas canvas = chess.canvas;
        StringBuffer sb = new StringBuffer();
        for (int f = 0; f < chess.timeOptions.length; f++) {
            sb.append(canvas.padBetween(f == 0 ? "No clock" : chess.timeOptions[f] + " min", "W L D P", length, ' '));
            for (int c = 0; c < 2; c++)
                sb.append('|').append(canvas.padBetween(c == 0 ? "White" : "Black", chess.wins[f][c] + " " + chess.losses[f][c]
                        + " " + chess.draws[f][c] + " " + chess.points[f][c], length, '.'));
            sb.append('|');
        }
        return sb.toString();
    }

    /** Redraws the current view, then repaints. */
    public synchronized void updateFrame() {
        BoardCanvas canvas = chess.canvas;
        int x = canvas.originX, y = canvas.originY, w = canvas.boardWidth, h = canvas.boardHeight;
        canvas.drawBorder();
        canvas.drawPanel(x, y, w, h, showStats);
        canvas.drawTitle(x + 3, y + 3, w - 6, 12, showStats ? "Statistics" : "Chess");
        canvas.setFonts(0, 1);
        canvas.setColors(0xFFFFFF, 0xF0B125);
        canvas.lineSpacing = 4;
        if (showStats) {
            // tw and th are the text area inside the panel, with the height limited to the screen
            // below y.
            int tw = w - 22, th = Math.min(h, canvas.height - y) - 26;
            // Characters per line, from the width of one character of font 0.
            String text = statistics(tw / canvas.charWidths[0]);
            canvas.setHighlight(-1, -1);
            lines = canvas.countLines(text, x + 6, y + 20, tw, th);
            // How many lines fit: th over one line height plus spacing.
            window = th / (canvas.charHeights[0] + canvas.lineSpacing);
            canvas.drawWrappedText(text, x + 6, y + 20, tw, th, scroll, BoardCanvas.ALIGN_LEFT);
            canvas.drawScrollbar(lines, window, scroll, x + 6, y + 20, tw, th);
        } else {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < rowCount; i++)
                sb.append(label(rows[i])).append('|');
            // Only the selected row is highlighted.
            canvas.setHighlight(selected, selected);
            canvas.drawWrappedText(sb.toString(), x + 6, y + 22, w - 12, h - 28, 0, BoardCanvas.ALIGN_CENTER);
        }
        canvas.repaint();
    }
}
