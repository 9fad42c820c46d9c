/*
 * Drives the one booted Chess MIDlet through its menu and games as a player would, using Phone's
 * key presses, soft keys and polling waits. All tests share that instance, so settings, statistics
 * and the saved game carry from test to test. Tests therefore set the fields they rely on first,
 * or read counts before and compare after. Endings are set up by saving a position with
 * continueFrom and taking the Continue row, and assertEnded checks and dismisses them. assertLegal
 * replays a move history on a fresh AiEngine to prove each move legal and the final board equal.
 */
package chess;

import static chess.Phone.*;
import static javax.microedition.lcdui.Canvas.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs of the game, each done as a user does it, with keys and soft keys. */
public class GameJobsTest {
    /**
     * Phone.boot starts the MIDlet only once per JVM, so this class and the others reuse the same
     * Chess.
     */
    @BeforeClass
    public static void start() {
        // the start: boot waits for the menu to take the canvas
        boot();
    }

    @Test
    public void settingsChangedInTheMenuShowAndLastAfterARestart() {
        ChessMenuScreen menu = chess.controller;
        // The four settings are pinned first because an earlier test may have left them anywhere;
        // each choose then advances one setting a step.
        chess.difficulty = 0;
        chess.clockOption = 0;
        chess.soundOn = false;
        chess.hintsOn = true;
        choose("Level");
        choose("Clock");
        choose("Sound");
        choose("Hints");
        // Rows 4 to 7 hold the setting labels; difficulty 0 after one step reads "Level 2", clock
        // option 0 reads "5 min", sound goes on and hints go off.
        assertEquals("Level 2", menu.label(4));
        assertEquals("Clock: 5 min", menu.label(5));
        assertEquals("Sound on", menu.label(6));
        assertEquals("Hints off", menu.label(7));
        // a restart: startApp's defaults, then the saved settings loaded and the menu built
        chess.difficulty = chess.clockOption = 0;
        chess.hintsOn = true;
        chess.soundOn = false;
        assertTrue(chess.loadSettings());
        menu.buildList();
        assertEquals("Level 2", menu.label(4));
        assertEquals("Clock: 5 min", menu.label(5));
        assertEquals("Sound on", menu.label(6));
        assertEquals("Hints off", menu.label(7));
    }

    @Test
    public void upAndDownMoveTheHighlightAndSelectTakesTheRow() {
        // wasSaved is cleared before showMenu so the row list does not depend on a game left by an
        // earlier test.
        chess.wasSaved = false;
        chess.showMenu();
        ChessMenuScreen menu = chess.controller;
        // From row 0, 8 moves to row 1; 2 twice goes back to 0 and wraps to the last row, Exit;
        // one more 2 lands on the row above it, which Select opens as the statistics.
        press(KEY_NUM8);
        assertEquals(1, menu.selected);
        press(KEY_NUM2, KEY_NUM2);
        assertEquals("Exit", menu.label(menu.rows[menu.selected]));
        press(KEY_NUM2);
        command(chess.canvas.cmdSelect);
        assertTrue(menu.showStats);
    }

    @Test
    public void statisticsScrollThroughEachClockAndColour() {
        // wins is indexed by clock option, then colour; option 6 is listed under "60 min" and
        // colour 1 is the Black line, which shows the 3 among four zero-padded counts.
        chess.wins[6][1] = 3;
        choose("Statistics");
        ChessMenuScreen menu = chess.controller;
        assertTrue(menu.statistics(21).indexOf("60 min") >= 0);
        assertTrue(menu.statistics(21).indexOf("Black.........3 0 0 0") >= 0);
        // The statistics lines are counted on another thread, so the scroll test waits for all 21.
        await(() -> menu.lines == 21);
        // Thirty presses are more than enough to pin scroll at its bottom limit, lines minus
        // window; one 2 then backs up a single line.
        for (int i = 0; i < 30; i++)
            press(KEY_NUM8);
        assertEquals(menu.lines - menu.window, menu.scroll);
        press(KEY_NUM2);
        assertEquals(menu.lines - menu.window - 1, menu.scroll);
        command(chess.canvas.cmdBack);
        assertFalse(menu.showStats);
    }

    @Test
    public void theComputerAnswersAsBlackAndAsWhiteAtTwoLevels() {
        chess.difficulty = 0;
        choose("White vs computer");
        move("e2e4");
        // The computer replies on its own thread; thinking stays true until the reply is on the
        // board.
        await(() -> !chess.game.thinking);
        // Two moves: the player's e2e4 and the computer's answer, after which side 0, White, is to
        // move again.
        assertLegal(chess.game.moveHistory, 2);
        assertEquals(0, chess.board.side);
        chess.difficulty = 3;
        // As Black, the computer opens first, so the test waits before d7d5; three moves later
        // Black is to move.
        choose("Black vs computer");
        await(() -> !chess.game.thinking);
        move("d7d5");
        await(() -> !chess.game.thinking);
        assertLegal(chess.game.moveHistory, 3);
        assertEquals(1, chess.board.side);
    }

    /**
     * Each move's text must match one legal move of the replayed position, whose text is the
     * from-square (bits above 6) then the to-square (low 6 bits); a miss fails with the move as
     * message.
     */
    private static void assertLegal(String history, int count) {
        AiEngine e = new AiEngine();
        e.setFen(AiEngine.START);
        String moves[] = history.split(" ");
        assertEquals(count, moves.length);
        for (String move : moves) {
            int list[] = new int[256], n = e.legalMoves(list), i = 0;
            while (i < n && !(AiEngine.name(list[i] >> 6) + AiEngine.name(list[i] & 63)).equals(move))
                i++;
            assertTrue(move, i < n);
            // A fresh undo buffer per move suffices because the replay never unmakes.
            e.make(list[i], new byte[AiEngine.UNDO_SIZE], 0);
        }
        assertEquals(e.getFen(), chess.board.getFen());
    }

    @Test
    public void twoPlayersMoveInTurnAndZeroTakesBackOneMove() {
        choose("Two players");
        // the game slides in
        assertTrue(chess.canvas.scrolling);
        await(() -> !chess.canvas.scrolling && chess.canvas.scrollX == 0);
        move("e2e4");
        move("e7e5");
        assertEquals("e2e4 e7e5", chess.game.moveHistory);
        assertFalse(chess.game.thinking);
        // With two players, 0 takes back just the last move.
        press(KEY_NUM0);
        assertEquals("e2e4", chess.game.moveHistory);
    }

    @Test
    public void zeroTakesBackTheMoveAndTheComputersReply() {
        choose("White vs computer");
        move("e2e4");
        await(() -> !chess.game.thinking);
        // Against the computer, 0 takes back the player's move and the reply together, here back
        // to the start position.
        press(KEY_NUM0);
        assertEquals("", chess.game.moveHistory);
        assertEquals(AiEngine.START, chess.board.getFen());
    }

    @Test
    public void theKeypadRefusesIllegalTargetsMarksHintsAndOutlinesTheLastMove() {
        chess.hintsOn = true;
        choose("Two players");
        // A pawn cannot go three squares, so e5 is refused, nothing is played and picked returns
        // to -1.
        move("e2e5");
        assertEquals("", chess.game.moveHistory);
        assertEquals(-1, chess.game.picked);
        go("e2");
        press(KEY_NUM5);
        // e3 and e4 are marked, e5 is not
        assertEquals(0x20A020, pixel(4 * 22 + 10, 5 * 22 + 17));
        assertEquals(0x20A020, pixel(4 * 22 + 10, 4 * 22 + 17));
        assertNotEquals(0x20A020, pixel(4 * 22 + 10, 3 * 22 + 17));
        go("e4");
        press(KEY_NUM5);
        assertEquals("e2e4", chess.game.moveHistory);
        // After the move, the left edge of both e2 (row 6) and e4 (row 4) carries the outline
        // colour.
        assertEquals(0x2050E0, pixel(4 * 22, 6 * 22 + 10));
        assertEquals(0x2050E0, pixel(4 * 22, 4 * 22 + 10));
    }

    /** A game against the computer as white, saved as the Menu soft key saves it, then continued. */
    private static void continueFrom(String fen, int clockSec) {
        GameScreen game = chess.game;
        game.fen = fen;
        game.moveHistory = "";
        game.undoStackTop = 0;
        game.humanOpponent = false;
        game.myColor = 0;
        // A clock length of 0 minutes means no clock, so the clock is set only when seconds are
        // given.
        game.clockMinutes = clockSec > 0 ? 5 : 0;
        game.whiteClockSec = clockSec;
        game.blackClockSec = 300;
        // The position is saved before wasSaved is set, and choose then takes the Continue row to
        // load it.
        chess.saveGame();
        chess.wasSaved = true;
        choose("Continue");
    }

    private static void assertEnded(String title, String reason) {
        assertTrue(chess.gameOver);
        assertEquals(title, chess.game.panelTitle);
        assertEquals(reason, chess.game.panelText);
        // After the panel is dismissed with Ok, the canvas is back on the menu and wasSaved is
        // cleared, so a finished game cannot be continued.
        command(chess.canvas.cmdOk);
        assertEquals(BoardCanvas.MODE_MENU, chess.canvas.mode);
        assertFalse(chess.wasSaved);
    }

    @Test
    public void gamesEndByMateStalemateFiftyMovesAndRepetitionAndTheStatisticsLast() {
        // Counts are read first because the shared instance may already hold results for this
        // clock option; column 0 is White.
        int f = chess.clockOption, wins = chess.wins[f][0], draws = chess.draws[f][0], points = chess.points[f][0];
        continueFrom("6k1/5ppp/8/8/8/8/8/R5K1 w - - 0 1", 0);
        move("a1a8");
        assertEnded("White wins", "Checkmate");
        continueFrom("7k/8/5K2/8/8/8/8/6Q1 w - - 0 1", 0);
        move("g1g6");
        assertEnded("Draw", "Stalemate");
        // The halfmove counter is 99, so one quiet rook move takes it to 100 and ends the game.
        continueFrom("7k/8/8/8/8/8/8/R6K w - - 99 80", 0);
        move("a1a2");
        assertEnded("Draw", "Fifty moves without a capture or a pawn move");
        choose("Two players");
        // The knights go out and back twice; after the second return the start position stands for
        // the third time.
        for (int i = 0; i < 2; i++) {
            move("g1f3");
            move("g8f6");
            move("f3g1");
            move("f6g8");
        }
        assertEnded("Draw", "Threefold repetition");
        // Together the four endings add one win, two draws and four points to White's column.
        assertEquals(wins + 1, chess.wins[f][0]);
        assertEquals(draws + 2, chess.draws[f][0]);
        assertEquals(points + 4, chess.points[f][0]);
        // a restart: cleared, then loaded
        chess.clearStats();
        chess.loadSettings();
        assertEquals(wins + 1, chess.wins[f][0]);
        assertEquals(points + 4, chess.points[f][0]);
    }

    @Test
    public void theClockOfTheSideToMoveRunsDownAndAFallenClockLoses() {
        int losses = chess.losses[chess.clockOption][0];
        // Two seconds for White, whose move it is in the start position, so White's clock alone
        // runs while Black keeps 300.
        continueFrom(AiEngine.START, 2);
        await(() -> chess.game.whiteClockSec == 1);
        await(() -> chess.game.panelTitle != null);
        assertEquals(0, chess.game.whiteClockSec);
        assertEquals(300, chess.game.blackClockSec);
        assertEnded("Black wins", "Time is up");
        assertEquals(losses + 1, chess.losses[chess.clockOption][0]);
    }

    @Test
    public void menuSavesTheGameAndContinueResumesItAfterARestart() {
        // Clock option 1 makes the clocks run, so their saved values are checked too.
        chess.clockOption = 1;
        choose("White vs computer");
        move("e2e4");
        await(() -> !chess.game.thinking);
        command(chess.canvas.cmdMenu);
        GameScreen old = chess.game;
        String fen = chess.board.getFen();
        // a restart: a new game screen, the settings loaded, the menu built from them
        chess.game = new GameScreen(chess);
        chess.wasSaved = false;
        chess.loadSettings();
        chess.controller.buildList();
        choose("Continue");
        assertEquals(fen, chess.board.getFen());
        assertEquals(old.moveHistory, chess.game.moveHistory);
        // White's clock may tick once between saving and checking, hence the one-second margin.
        assertEquals(old.whiteClockSec, chess.game.whiteClockSec, 1);
        assertEquals(old.blackClockSec, chess.game.blackClockSec);
        // 0 undoing both moves back to the start shows the undo stack was saved as well.
        press(KEY_NUM0);
        assertEquals(AiEngine.START, chess.board.getFen());
    }

    @Test
    public void soundPlaysANoteEachTickOnlyWhileOn() {
        // Each refresh is one tick; the note counter rises only while sound is on.
        chess.soundOn = true;
        int note = chess.note;
        chess.canvas.refresh();
        assertTrue(chess.note > note);
        chess.soundOn = false;
        note = chess.note;
        chess.canvas.refresh();
        assertEquals(note, chess.note);
    }
}
