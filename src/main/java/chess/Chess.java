/*
 * Starts the chess application, builds its screens once, and keeps the shared application state in
 * public fields that the other classes read and write. Two record stores persist that state: one
 * for settings and statistics, one for a single game in progress. Each save deletes its store and
 * adds one new record that begins with FORMAT_VERSION. Each load reads every record in the store
 * and applies only those whose version matches. The fields must be read back in exactly the order
 * they were written, and strings are written as an int length followed by two-byte chars, which
 * readString reverses.
 */
package chess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Chess extends MIDlet {
    public static final String lookupKey = "APP_KEY_PLACEHOLDER";
    public static final int EMPTY = 0;
    public static final int PAWN = 1, KNIGHT = 2, BISHOP = 3,
                            ROOK = 4, QUEEN = 5, KING = 6;
    public static final int WHITE_MARK = 7;
    public static final int TYPE_COUNT = 8;
    public static final int MAX_DEPTH = 5;
    public static final int DEFAULT_DEPTH = 6;
    public static final int BOARD_WIDTH = 176;
    /**
     * With BOARD_WIDTH at 176, this is 176 + 44 = 220.
     */
    public static final int BOARD_HEIGHT = BOARD_WIDTH + 44;
    public static final String version = "1.0.0.1";

    private static final String settingsStoreName = "Chess";
    private static final String gameStoreName = "ChessGame";
    /** Record format version; a record with another version is skipped on load. */
    public static final int FORMAT_VERSION = 34;
    public static final boolean DEBUG = false;

    /**
     * Set by the constructor so that the static exitApp can reach the running application.
     */
    private static Chess instance;

    public BoardCanvas canvas = null;
    public ChessMenuScreen controller;
    public GameScreen game;
    public AiEngine board;
    /**
     * Shared by all callers and reseeded with the current time when the application is
     * constructed, so each run gets a different sequence.
     */
    public static final Random random = new Random();
    public boolean soundOn = true;
    public int state;
    public Display display;
    public String whiteName = "", blackName = "-", timeControl = "-";
    public long whiteTime = 0;
    public long blackTime = 0;
    public long lastMoveTime = 0;
    public long startTime = System.currentTimeMillis();
    public boolean gameOver = false;
    public String lastMove = "-";
    /**
     * Eight key codes, filled with keypad defaults in startApp and replaced by the saved values
     * when a settings record matches.
     */
    public int keyMap[] = new int[8];
    public String turnMark = "", opponentName = "", resultText = "";
    public String highScores[] = new String[5];
    public boolean paused = false, hintsOn = true;
    public int moveCount = 0;
    public int clockOption = 0, difficulty = 0;
    public boolean wasSaved = false, hasSavedGame = false;
    public int savedCount = 0;
    public int timeControls[] = { 100, 200, 300, 400 };
    public int timeOptions[] = { 0, 5, 10, 15, 30, 40, 60 };
    /**
     * With four time controls this gives max(0, 4 - 2) = 2; the max keeps the result at zero or
     * above if the array ever has fewer than two entries.
     */
    public int defaultOption = Math.max(0, timeControls.length - 2);
    /**
     * Each statistics table has 7 rows of 2 columns, indexed [f][c]. clearStats, saveSettings and
     * loadSettings all walk f before c, and the save and load methods handle five ints per cell in
     * the same order.
     */
    public int wins[][] = new int[7][2], losses[][] = new int[7][2],
               draws[][] = new int[7][2], points[][] = new int[7][2],
               ratings[][] = new int[7][2];
    public String status = "n/a";
    public boolean flagA = false, flagB = false;
    public boolean debugMode = false;

    /**
     * Records this object as the single instance before anything else runs, then seeds the shared
     * Random from the wall clock.
     */
    public Chess() {
        instance = this;
        long now = new Date().getTime();
        random.setSeed(now);
    }

    protected void startApp() throws MIDletStateChangeException {
        // A null canvas marks the first start, so the screens are built only once. A later call,
        // such as a resume after a pause, keeps the existing objects and state.
        if (canvas == null) {
            // With debugMode false by default, sound starts off here. loadSettings below can
            // switch it back on from a saved record.
            if (!debugMode)
                soundOn = false;
            canvas = new BoardCanvas(this);
            controller = new ChessMenuScreen(this);
            controller.onResume(true);
            display = Display.getDisplay(this);
            display.setCurrent(canvas);
            game = new GameScreen(this);
            turnMark = "?";
            opponentName = "";
            resultText = "-";
            // Default keypad layout
            keyMap[0] = Canvas.KEY_NUM4;
            keyMap[1] = Canvas.KEY_NUM6;
            keyMap[2] = Canvas.KEY_NUM2;
            keyMap[3] = Canvas.KEY_NUM8;
            keyMap[5] = Canvas.KEY_NUM0;
            keyMap[4] = Canvas.KEY_NUM5;
            keyMap[6] = Canvas.KEY_NUM1;
            keyMap[7] = Canvas.KEY_NUM3;
            // These defaults take effect only when loadSettings finds no record with a matching
            // version. A matching record overwrites them, and any empty saved score is turned back
            // into the same placeholder.
            for (int i = 0; i < 5; i++)
                highScores[i] = "<none>";
            // Zeroing the statistics before loading means a missing or mismatched settings record
            // leaves clean tables. The menu list is built last so that it sees the loaded
            // settings.
            clearStats();
            loadSettings();
            controller.buildList();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Stops the canvas repaint timer so that no further ticks run once the application is
        // being destroyed.
        canvas.repaintTimer.cancel();
        canvas.repaintTimer = null;
    }

    /**
     * Relies on the static instance set by the constructor. The instance is destroyed, the
     * platform is told, and the reference is then dropped.
     */
    public static void exitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public void showMessage(String title, String message) {
        game.start(title, message);
    }

    public void showMenu() {
        controller.startMenu(true);
    }

    /** A short looping tune, one MIDI note a tick. */
    private static final int TUNE[] = { 67, 72, 76, 72, 74, 71, 67, 62 };
    int note = 0;

    /**
     * Plays the next note of the tune while sound is on; a phone without sound stays silent.
     */
    public void updateMusic() {
        // With sound off, the note counter does not move, so the tune later resumes from the same
        // note.
        if (!soundOn)
            return;
        try {
            // The counter grows without limit, and the modulo maps it onto the eight-note tune.
            // For example, note 9 gives index 9 % 8 = 1, which plays 72. Each tone lasts one timer
            // period at volume 40, and any playback exception is swallowed, leaving the phone
            // silent.
            javax.microedition.media.Manager.playTone(TUNE[note++ % TUNE.length], canvas.timerPeriod, 40);
        } catch (Exception e) {
        }
    }

    public void clearStats() {
        for (int f = 0; f < 7; f++)
            for (int c = 0; c < 2; c++)
                wins[f][c] = losses[f][c] = draws[f][c] = points[f][c] = ratings[f][c] = 0;
    }

    /**
     * Reads an int count and then that many chars of two bytes each, the layout written by
     * writeInt(length) followed by writeChars. For example, "ab" is read from 00 00 00 02 00 61 00
     * 62. A zero or negative count gives an empty string. A failed read returns only the chars
     * read before the failure.
     */
    public String readString(DataInputStream dis) {
        String s = "";
        char c;
        try {
            int len = dis.readInt();
            for (int i = 0; i < len; i++) {
                c = dis.readChar();
                s += c;
            }
        } catch (Exception ex) {
        }
        return s;
    }

    /**
     * Restores the saved game into the fields of the game screen. Every record with a matching
     * version is applied in turn, so the last such record wins. saveGame leaves only one record.
     * If a read throws, the fields already read keep their new values and the rest keep their old
     * ones.
     */
    public void loadGame() {
        int recordId;
        try {
            RecordStore r = RecordStore.openRecordStore(gameStoreName, true);
            RecordEnumeration rEnum = r.enumerateRecords(null, null, false);
            //Read the next record if available
            while (rEnum.hasNextElement()) {
                recordId = rEnum.nextRecordId();
                byte[] buffer = new byte[r.getRecordSize(recordId)];
                // The stream wraps the buffer before getRecord fills it. This works because the
                // stream reads straight from the same array, and reset returns it to position
                // zero.
                ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
                DataInputStream dis = new DataInputStream(bais);
                r.getRecord(recordId, buffer, 0);
                dis.reset();
                // Load the version number
                int rsVersion = dis.readInt();
                if (rsVersion == FORMAT_VERSION) {
                    game.fen = readString(dis);
                    game.moveHistory = readString(dis);
                    // The undo stack is stored as a byte count followed by that many raw bytes, so
                    // the count must be read before the bytes.
                    game.undoStackTop = dis.readInt();
                    dis.read(game.undoStack, 0, game.undoStackTop);
                    game.positionLength = dis.readInt();
                    game.positionCount = dis.readInt();
                    // The position history holds positionLength * positionCount * 2 bytes. For
                    // example, a length of 10 with 3 positions reads 60 bytes. Both counts must be
                    // read before this line.
                    dis.read(game.positionHistory, 0, game.positionLength * game.positionCount * 2);

                    game.whiteClockSec = dis.readInt();
                    game.blackClockSec = dis.readInt();
                    game.humanOpponent = dis.readBoolean();
                    game.myColor = dis.readInt();
                    game.clockMinutes = dis.readInt();
                    game.gameNumber = dis.readInt();
                    game.lastFrom = dis.readInt();
                    game.lastTo = dis.readInt();
                }
            }
            r.closeRecordStore();
        } catch (Exception re) {
        }
    }

    /**
     * Returns true once any record with a matching version is found, even if reading that record
     * later fails partway. Fields read before such a failure keep their loaded values.
     */
    public boolean loadSettings() {
        int recordId;
        boolean ok = false;
        try {
            RecordStore r = RecordStore.openRecordStore(settingsStoreName, true);
            RecordEnumeration rEnum = r.enumerateRecords(null, null, false);
            //Read the next record if available
            while (rEnum.hasNextElement()) {
                recordId = rEnum.nextRecordId();
                byte[] buffer = new byte[r.getRecordSize(recordId)];
                ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
                DataInputStream dis = new DataInputStream(bais);
                r.getRecord(recordId, buffer, 0);
                dis.reset();
                // Load the version number
                int rsVersion = dis.readInt();
                if (rsVersion == FORMAT_VERSION) {
                    ok = true;
                    soundOn = dis.readBoolean();
                    for (int i = 0; i < 8; i++)
                        keyMap[i] = dis.readInt();
                    turnMark = readString(dis);
                    opponentName = readString(dis);
                    resultText = readString(dis);
                    lastMove = readString(dis);
                    for (int i = 0; i < 5; i++) {
                        highScores[i] = readString(dis);
                        // A stored empty score is shown as the placeholder rather than left blank.
                        if (highScores[i].length() == 0)
                            highScores[i] = "<none>";
                    }
                    startTime = dis.readLong();
                    whiteTime = dis.readLong();
                    blackTime = dis.readLong();
                    lastMoveTime = dis.readLong();
                    whiteName = readString(dis);
                    blackName = readString(dis);
                    timeControl = readString(dis);
                    gameOver = dis.readBoolean();
                    for (int f = 0; f < 7; f++)
                        for (int c = 0; c < 2; c++) {
                            wins[f][c] = dis.readInt();
                            losses[f][c] = dis.readInt();
                            draws[f][c] = dis.readInt();
                            points[f][c] = dis.readInt();
                            ratings[f][c] = dis.readInt();
                        }
                    status = readString(dis);
                    paused = dis.readBoolean();
                    hintsOn = dis.readBoolean();
                    difficulty = dis.readInt();
                    clockOption = dis.readInt();
                    defaultOption = dis.readInt();
                    moveCount = dis.readInt();
                    wasSaved = dis.readBoolean();
                    hasSavedGame = dis.readBoolean();
                    savedCount = dis.readInt();
                }
            }
            r.closeRecordStore();
        } catch (Exception re) {
        }
        return ok;
    }

    /**
     * Deleting the store first leaves exactly one game record after the add. If the store does not
     * exist yet, the delete failure is ignored.
     */
    public void saveGame() {
        DataOutputStream dos = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);
        try {
            RecordStore.deleteRecordStore(gameStoreName);
        } catch (Exception ex) {
        }
        RecordStore r = null;
        try {
            r = RecordStore.openRecordStore(gameStoreName, true);
            dos.writeInt(FORMAT_VERSION);
            // The length is written as a char count, and writeChars then writes two bytes per
            // char, which is the layout readString expects.
            dos.writeInt(game.fen.length());
            dos.writeChars(game.fen);
            dos.writeInt(game.moveHistory.length());
            dos.writeChars(game.moveHistory);
            // The field order from here on must match loadGame exactly, because the record carries
            // no field names.
            dos.writeInt(game.undoStackTop);
            dos.write(game.undoStack, 0, game.undoStackTop);
            dos.writeInt(game.positionLength);
            dos.writeInt(game.positionCount);
            dos.write(game.positionHistory, 0, game.positionLength * game.positionCount * 2);
            dos.writeInt(game.whiteClockSec);
            dos.writeInt(game.blackClockSec);
            dos.writeBoolean(game.humanOpponent);
            dos.writeInt(game.myColor);
            dos.writeInt(game.clockMinutes);
            dos.writeInt(game.gameNumber);
            dos.writeInt(game.lastFrom);
            dos.writeInt(game.lastTo);
            dos.flush();
            byte[] record = baos.toByteArray();
            r.addRecord(record, 0, record.length);
            r.closeRecordStore();
            dos.close();
            baos.close();
            dos = null;
            baos = null;
            record = null;
        } catch (Exception re) {
            try {
                if (r != null)
                    r.closeRecordStore();
            } catch (Exception ex) {
            }
            return;
        }
        // These two assignments run only when the record was written.
        hasSavedGame = game.humanOpponent;
        savedCount = game.gameNumber;
    }

    /**
     * Writes the settings, strings, statistics tables and flags in the exact order that
     * loadSettings reads them. Any field added here must be added at the same position there.
     */
    public void saveSettings() {
        DataOutputStream dos = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);
        try {
            RecordStore.deleteRecordStore(settingsStoreName);
        } catch (Exception ex) {
        }
        RecordStore r = null;
        try {
            r = RecordStore.openRecordStore(settingsStoreName, true);
            // loadSettings uses this leading version to skip records written in an older or newer
            // layout.
            dos.writeInt(FORMAT_VERSION);
            dos.writeBoolean(soundOn);
            for (int i = 0; i < 8; i++)
                dos.writeInt(keyMap[i]);
            dos.writeInt(turnMark.length());
            dos.writeChars(turnMark);
            dos.writeInt(opponentName.length());
            dos.writeChars(opponentName);
            dos.writeInt(resultText.length());
            dos.writeChars(resultText);
            dos.writeInt(lastMove.length());
            dos.writeChars(lastMove);
            for (int i = 0; i < 5; i++) {
                dos.writeInt(highScores[i].length());
                dos.writeChars(highScores[i]);
            }
            dos.writeLong(startTime);
            dos.writeLong(whiteTime);
            dos.writeLong(blackTime);
            dos.writeLong(lastMoveTime);
            dos.writeInt(whiteName.length());
            dos.writeChars(whiteName);
            dos.writeInt(blackName.length());
            dos.writeChars(blackName);
            dos.writeInt(timeControl.length());
            dos.writeChars(timeControl);
            dos.writeBoolean(gameOver);
            // The f-then-c loop order, with five ints per cell, must stay identical to the read
            // loop in loadSettings.
            for (int f = 0; f < 7; f++)
                for (int c = 0; c < 2; c++) {
                    dos.writeInt(wins[f][c]);
                    dos.writeInt(losses[f][c]);
                    dos.writeInt(draws[f][c]);
                    dos.writeInt(points[f][c]);
                    dos.writeInt(ratings[f][c]);
                }
            dos.writeInt(status.length());
            dos.writeChars(status);
            dos.writeBoolean(paused);
            dos.writeBoolean(hintsOn);
            dos.writeInt(difficulty);
            dos.writeInt(clockOption);
            dos.writeInt(defaultOption);
            dos.writeInt(moveCount);
            dos.writeBoolean(wasSaved);
            dos.writeBoolean(hasSavedGame);
            dos.writeInt(savedCount);
            dos.flush();
            byte[] record = baos.toByteArray();
            r.addRecord(record, 0, record.length);
            r.closeRecordStore();
            dos.close();
            baos.close();
            dos = null;
            baos = null;
            record = null;
        } catch (Exception re) {
            try {
                if (r != null)
                    r.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }
}
