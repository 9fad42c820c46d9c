/*
 * Plays one game on the shared BoardCanvas and the AiEngine held in chess.board. A move goes
 * through play, which makes it, pushes its undo record, appends it to moveHistory, calls update
 * and then either ends the game or starts the computer's turn. think runs run on a new thread that
 * searches a copy of the board and then calls play. While it runs, thinking blocks keys and the
 * Menu command, and gameNumber lets run drop a move from a game that has since been replaced.
 * play, key and command handling and clock ticks are synchronized on this object.
 */
package chess;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game (MODE_GAME): draws the board and moves by keypad, plays the computer's moves from a
 * thread of its own and keeps the fields that Chess.saveGame and loadGame write and read.
 */
public class GameScreen implements Runnable {
    private static final int SQUARE = Chess.BOARD_WIDTH / 8;
    private Chess chess;

    /**
     * Written from the board when the game is left for the menu, and read back by continueGame
     * after loadGame.
     */
    public String fen = AiEngine.START;
    public String moveHistory = "";
    /** One AiEngine.UNDO_SIZE record per move played; undoStackTop bytes are in use. */
    public byte undoStack[] = new byte[AiEngine.UNDO_SIZE * 1024];
    public int undoStackTop = 0;
    /** The positions since the last capture or pawn move, the current one first. */
    public int positionLength = AiEngine.KEY_WORDS, positionCount = 0;
    public byte positionHistory[] = new byte[AiEngine.KEY_WORDS * 2 * 102];
    public int whiteClockSec, blackClockSec;
    public boolean humanOpponent;
    public int myColor;
    public int clockMinutes;
    public int gameNumber;
    /**
     * Board squares of the last move, outlined by draw; -1 when there is none.
     */
    public int lastFrom = -1, lastTo = -1;

    /** A screen square: 0 is the top left square as drawn. */
    int cursor = 52;
    /**
     * The board square of the piece chosen to move, or -1.
     */
    int picked = -1;
    /**
     * Set before the search thread starts and cleared by that thread, but read by the key and
     * command handlers.
     */
    volatile boolean thinking;
    int legal[] = new int[256];
    int legalCount;
    /**
     * Milliseconds of timer periods not yet counted as a clock second.
     */
    private int ticks;
    String panelTitle, panelText;

    public GameScreen(Chess chess) {
        this.chess = chess;
        // The engine every screen reads through chess.board.
        chess.board = new AiEngine();
    }

    /** A new game: against the computer as color, or two players on one phone. */
    public void newGame(int color, boolean human) {
        chess.board.setFen(AiEngine.START);
        moveHistory = "";
        undoStackTop = 0;
        lastFrom = lastTo = -1;
        humanOpponent = human;
        // Two players always have white at the bottom.
        myColor = human ? 0 : color;
        clockMinutes = chess.timeOptions[chess.clockOption];
        whiteClockSec = blackClockSec = clockMinutes * 60;
        // A new number makes a search still running for the last game discard its move.
        gameNumber++;
        enter();
    }

    /** The game left with Menu, as it was saved. */
    public void continueGame() {
        chess.loadGame();
        chess.board.setFen(fen);
        enter();
    }

    private void enter() {
        chess.gameOver = false;
        picked = -1;
        panelTitle = null;
        chess.canvas.mode = BoardCanvas.MODE_GAME;
        chess.canvas.setCommands(null, chess.canvas.cmdMenu);
        update();
        draw();
        chess.canvas.startScroll(1, 0);
        // When the computer has the move, as in a new game as black, it starts at once.
        if (!humanOpponent && chess.board.side != myColor)
            think();
    }

    /** Brings the legal moves, the position history and the last move up to date with the board. */
    private void update() {
        legalCount = chess.board.legalMoves(legal);
        // A copy is walked back through the undo stack so the board in play is left untouched.
        AiEngine e = new AiEngine();
        e.setFen(chess.board.getFen());
        int top = undoStackTop;
        // Keys go in from the current position backward and stop at a position reached by a
        // capture or pawn move, or at the start. After 1.e4 e5 2.Nf3 the current position has
        // halfMoves 1 and the one after e5 has 0, so both are stored: positionCount 2.
        for (positionCount = 1;; positionCount++) {
            e.key(positionHistory, (positionCount - 1) * positionLength * 2);
            if (e.halfMoves == 0 || top == 0)
                break;
            top -= AiEngine.UNDO_SIZE;
            e.unmake(undoStack, top);
        }
        // The text after the last space is the newest move, such as "g1f3".
        chess.lastMove = moveHistory.length() == 0 ? "-" : moveHistory.substring(moveHistory.lastIndexOf(' ') + 1);
    }

    private boolean isLegal(int move) {
        for (int i = 0; i < legalCount; i++)
            if (legal[i] == move)
                return true;
        return false;
    }

    synchronized void play(int move) {
        AiEngine board = chess.board;
        board.make(move, undoStack, undoStackTop);
        undoStackTop += AiEngine.UNDO_SIZE;
        lastFrom = move >> 6;
        lastTo = move & 63;
        // Each move is from and to square names, such as "e2e4", separated by single spaces.
        moveHistory += (moveHistory.length() > 0 ? " " : "") + AiEngine.name(lastFrom) + AiEngine.name(lastTo);
        update();
        // Checked in this order, so a mate on the hundredth half move counts as mate; repetitions
        // includes the current position, stored first by update.
        if (legalCount == 0 && board.inCheck(board.side))
            finish(board.side ^ 1, "Checkmate");
        else if (legalCount == 0)
            finish(-1, "Stalemate");
        else if (board.repetitions(positionHistory, positionCount) >= 3)
            finish(-1, "Threefold repetition");
        else if (board.halfMoves >= 100)
            finish(-1, "Fifty moves without a capture or a pawn move");
        else if (!humanOpponent && board.side != myColor)
            think();
    }

    private void takeBack() {
        // Against the computer two half moves are undone so the player has the move again; it
        // stops early at the start of the game.
        for (int n = humanOpponent ? 1 : 2; n > 0 && undoStackTop > 0; n--) {
            undoStackTop -= AiEngine.UNDO_SIZE;
            chess.board.unmake(undoStack, undoStackTop);
            // Drops the last word; with one word left, lastIndexOf gives -1 and the history
            // becomes empty.
            moveHistory = moveHistory.substring(0, Math.max(0, moveHistory.lastIndexOf(' ')));
        }
        // The previous record's first two bytes are its from and to squares.
        lastFrom = undoStackTop > 0 ? undoStack[undoStackTop - AiEngine.UNDO_SIZE] : -1;
        lastTo = undoStackTop > 0 ? undoStack[undoStackTop - AiEngine.UNDO_SIZE + 1] : -1;
        update();
        // When the take-back ends with the computer to move, as at the start of a game where it
        // plays white, it moves again.
        if (!humanOpponent && chess.board.side != myColor)
            think();
    }

    /** winner: 0 white, 1 black, -1 a draw. */
    private void finish(int winner, String reason) {
        chess.gameOver = true;
        // Statistics count only games against the computer, by clock option and the player's
        // colour: a win gives 2 points, a draw 1, a loss none.
        if (!humanOpponent) {
            int f = chess.clockOption, c = myColor;
            if (winner == myColor) {
                chess.wins[f][c]++;
                chess.points[f][c] += 2;
            } else if (winner < 0) {
                chess.draws[f][c]++;
                chess.points[f][c]++;
            } else
                chess.losses[f][c]++;
        }
        // A finished game can no longer be continued from the menu.
        chess.wasSaved = false;
        chess.saveSettings();
        chess.showMessage(winner < 0 ? "Draw" : winner == 0 ? "White wins" : "Black wins", reason);
    }

    private void think() {
        // Set here, before the thread starts, so keys are refused from this moment.
        thinking = true;
        new Thread(this).start();
    }

    /** The computer's move, searched on a copy of the board so that drawing goes on meanwhile. */
    public void run() {
        // Remembered before the search so that a game started meanwhile can be detected.
        int number = gameNumber;
        AiEngine e = new AiEngine();
        e.setFen(chess.board.getFen());
        // difficulty 0 searches one ply; the depth never exceeds MAX_DEPTH.
        int move = e.bestMove(Math.min(chess.difficulty + 1, Chess.MAX_DEPTH));
        // The move is dropped if a new game began or the game ended, for example on time, during
        // the search.
        if (number == gameNumber && !chess.gameOver)
            play(move);
        thinking = false;
    }

    /** A panel over the game; OK closes it. */
    public void start(String title, String message) {
        panelTitle = title;
        panelText = message;
        chess.canvas.setCommands(null, chess.canvas.cmdOk);
    }

    public synchronized void commandAction(Command c, Displayable d) {
        BoardCanvas canvas = chess.canvas;
        if (c == canvas.cmdOk) {
            panelTitle = null;
            if (chess.gameOver)
                chess.showMenu();
            else
                canvas.setCommands(null, canvas.cmdMenu);
        } else if (c == canvas.cmdMenu && !thinking) {
            fen = chess.board.getFen();
            chess.saveGame();
            chess.wasSaved = true;
            chess.saveSettings();
            chess.showMenu();
        }
    }

    public synchronized void onKeyPressed(int keyCode, int gameAction) {
        int keyMap[] = chess.keyMap;
        // No input while the computer thinks, after the game ends or under a panel.
        if (thinking || chess.gameOver || panelTitle != null)
            return;
        // keyMap entries 0 to 5 are left, right, up, down, select and take back; each arrow stops
        // at the board edge.
        if (keyCode == keyMap[0] || gameAction == Canvas.LEFT)
            cursor -= (cursor & 7) > 0 ? 1 : 0;
        else if (keyCode == keyMap[1] || gameAction == Canvas.RIGHT)
            cursor += (cursor & 7) < 7 ? 1 : 0;
        else if (keyCode == keyMap[2] || gameAction == Canvas.UP)
            cursor -= cursor >= 8 ? 8 : 0;
        else if (keyCode == keyMap[3] || gameAction == Canvas.DOWN)
            cursor += cursor < 56 ? 8 : 0;
        else if (keyCode == keyMap[5]) {
            picked = -1;
            takeBack();
        } else if (keyCode == keyMap[4] || gameAction == Canvas.FIRE) {
            // With nothing picked, picked * 64 + square is negative and never legal.
            int square = square(cursor), move = picked * 64 + square;
            // A first press picks a piece of the side to move; the next press tries the move and
            // clears the pick, so pressing an own piece again just drops it.
            if (picked < 0 && AiEngine.colorOf(chess.board.board[square]) == chess.board.side)
                picked = square;
            else {
                picked = -1;
                if (isLegal(move))
                    play(move);
            }
        }
        draw();
    }

    /** The board square under a screen square: the player's colour is at the bottom. */
    private int square(int screen) {
        // With black at the bottom the board is turned: screen 52, the start cursor, is e2 for
        // white and 63 - 52 = 11, d7, for black.
        return myColor == 0 ? screen : 63 - screen;
    }

    /** Counts down the clock of the side to move, then draws. */
    public synchronized void refreshScreen() {
        // timerPeriod is added per call; each full 1000 takes one second from the side to move,
        // and at zero the other side wins.
        if (clockMinutes > 0 && !chess.gameOver) {
            ticks += chess.canvas.timerPeriod;
            if (ticks >= 1000) {
                ticks -= 1000;
                if (chess.board.side == 0)
                    whiteClockSec--;
                else
                    blackClockSec--;
                if (whiteClockSec <= 0 || blackClockSec <= 0)
                    finish(chess.board.side ^ 1, "Time is up");
            }
        }
        draw();
    }

    private void draw() {
        BoardCanvas canvas = chess.canvas;
        Graphics g = canvas.bufferGraphics;
        AiEngine board = chess.board;
        int x0 = canvas.originX, y0 = canvas.originY;
        canvas.drawBorder();
        g.setClip(x0, y0, Chess.BOARD_WIDTH, Chess.BOARD_HEIGHT);
        g.setColor(0);
        g.fillRect(x0, y0, Chess.BOARD_WIDTH, Chess.BOARD_HEIGHT);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        for (int i = 0; i < 64; i++) {
            int sq = square(i), p = board.board[sq], x = x0 + (i & 7) * SQUARE, y = y0 + (i >> 3) * SQUARE;
            // (i >> 3) + i has the parity of row plus column, so the top left square is light.
            g.setColor(sq == picked ? 0x88C070 : ((i >> 3) + i) % 2 == 0 ? 0xF0D9B5 : 0xB58863);
            g.fillRect(x, y, SQUARE, SQUARE);
            g.setColor(0x2050E0);
            if (sq == lastFrom || sq == lastTo)
                g.drawRect(x, y, SQUARE - 1, SQUARE - 1);
            if (p != Chess.EMPTY) {
                // Each piece is a white or black disc with its letter in the other colour.
                int white = AiEngine.colorOf(p) == 0 ? 0xFFFFFF : 0;
                g.setColor(white);
                g.fillArc(x + 2, y + 2, SQUARE - 4, SQUARE - 4, 0, 360);
                g.setColor(0xFFFFFF - white);
                g.drawArc(x + 2, y + 2, SQUARE - 5, SQUARE - 5, 0, 360);
                g.drawChar("PNBRQK".charAt(AiEngine.typeOf(p) - 1), x + SQUARE / 2, y + 4, Graphics.TOP | Graphics.HCENTER);
            }
            g.setColor(0x20A020);
            // With hints on, small squares mark where the picked piece may legally go.
            if (chess.hintsOn && picked >= 0 && isLegal(picked * 64 + sq))
                g.fillRect(x + SQUARE / 2 - 3, y + SQUARE - 7, 6, 6);
            g.setColor(0xE02020);
            if (i == cursor) {
                g.drawRect(x + 1, y + 1, SQUARE - 3, SQUARE - 3);
                g.drawRect(x + 2, y + 2, SQUARE - 5, SQUARE - 5);
            }
        }
        canvas.setFonts(0, 0);
        canvas.setColors(0xFFFFFF, 0xFFFFFF);
        canvas.setHighlight(-1, -1);
        canvas.lineSpacing = 2;
        String text = chess.lastMove + "  " + (thinking ? "Thinking" : (board.side == 0 ? "White" : "Black") + " to move");
        // With a clock, both times come first, then a '|' and the status line.
        if (clockMinutes > 0)
            text = canvas.formatTimeRow("White", whiteClockSec, 12, '.') + " "
                    + canvas.formatTimeRow("Black", blackClockSec, 12, '.') + "|" + text;
        // The text goes below the board, whose squares take BOARD_WIDTH in height.
        canvas.drawWrappedText(text, x0, y0 + Chess.BOARD_WIDTH + 4, Chess.BOARD_WIDTH, 40, 0, BoardCanvas.ALIGN_LEFT);
        // The message panel from start is drawn over the board until OK clears panelTitle.
        if (panelTitle != null) {
            canvas.drawPanel(x0 + 8, y0 + 48, 160, 80, false);
            canvas.drawTitle(x0 + 11, y0 + 51, 154, 12, panelTitle);
            canvas.setFonts(0, 0);
            canvas.lineSpacing = 2;
            canvas.drawWrappedText(panelText, x0 + 14, y0 + 70, 148, 52, 0, BoardCanvas.ALIGN_CENTER);
        }
        canvas.repaint();
    }
}
