/*
 * A game screen that draws every view into an off-screen image the size of the screen and copies
 * it to the display in paint, at an offset that is non-zero only during slide transitions.
 * Commands and keys are routed by mode either to the game controller or to the menu state. A
 * repeating timer calls refresh, which updates music and asks the active handler to redraw the
 * buffer; it is skipped while a slide runs. Text is drawn from bitmap glyph sheets, and
 * drawWrappedText reads the shared state set by setFonts, setHighlight, setColors and lineSpacing,
 * so set these before each call.
 */
package chess;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BoardCanvas extends Canvas implements CommandListener {
	/**
	 * Gives access to game, controller, the music update and the gameOver flag.
	 */
	private Chess chess;
//screen size
	public int width = getWidth();
	/**
	 * Read once when the object is created; the buffer and all clipping use these values.
	 */
	public int height = getHeight();
//Scroll data
	public int scrollX = 0;
	/**
	 * Offset at which the buffer is copied to the screen; startScroll moves it back to zero over
	 * ten ticks.
	 */
	public int scrollY = 0;
	/**
	 * Per-tick change of the offset; startScroll picks its sign so the offset moves toward zero.
	 */
	int stepX;
	int stepY;
//Timers (general use)
	public Timer repaintTimer;//refreshes the current screen every timerPeriod ms
	/**
	 * Read only when the timer is scheduled in the constructor, so changing it later does not
	 * change the refresh rate.
	 */
	public int timerPeriod = 200;
	Timer scrollTimer;
//Drawing modes
	public static final int MODE_GAME = 1;//Normal "game mode", GameController handles things
	public static final int MODE_MENU = 2;//Non-game; in menu/controller handles things
	/**
	 * Zero matches neither mode, so commands and keys are ignored and refresh only updates music.
	 */
	public int mode = 0;

//Common commands (each screen can use)
	private Command cmdLeft = null;
	private Command cmdRight = null;
	public final Command cmdSelect = new Command("Select", Command.OK, 1);
	public final Command cmdExit = new Command("Exit", Command.EXIT, 1);
	public final Command cmdBack = new Command("Back", Command.BACK, 1);
	public final Command cmdMenu = new Command("Menu", Command.OK, 1);
	public final Command cmdView = new Command("View", Command.EXIT, 1);
	public final Command cmdChange = new Command("Change", Command.OK, 1);
	public final Command cmdOk = new Command("OK", Command.OK, 1);
	public final Command cmdCancel = new Command("Cancel", Command.EXIT, 1);
	public final Command cmdShare = new Command("Share", Command.OK, 1);
	public final Command cmdYes = new Command("Yes", Command.OK, 1);
	public final Command cmdNo = new Command("No", Command.BACK, 1);
	public Command cmdDefault;
//Other screen settings
	private int reserved;
	/**
	 * Glyph i sits at column i % CHARS_PER_ROW and row i / CHARS_PER_ROW of a sheet. A character
	 * not listed here, including the space, draws nothing but still moves the cursor one cell.
	 */
	private static final String CHARSET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.,:!@#$%&*()<>;-©+=?/\\\'\"[]_~";//order of the glyphs in the font images
	private static final int CHARS_PER_ROW = 13;
	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_RIGHT = 2;
	public static final int SPACING = 8;
	private static final int FONT_COUNT = 5;
	/**
	 * Cell size of each font. drawWrappedText always uses the normal font's size, even for
	 * highlighted rows.
	 */
	public int[] charWidths = new int[FONT_COUNT];
	public int[] charHeights = new int[FONT_COUNT];
	public Image[] fontImages = new Image[FONT_COUNT];
	private Font font;
	public Image buffer;
	public Graphics bufferGraphics;
	private int normalFontIndex = 0;
	private int selectedFontIndex = 0;
	public int lineSpacing = 0;
	public boolean active = true;
	public boolean scrolling = false;
	/**
	 * Inclusive range of rows to draw in the selected font, counted from the first row of the text
	 * including skipped rows; -1 to -1 matches no row.
	 */
	private int highlightStart = -1;
	private int highlightEnd = -1;
	private int normalColor = 0;
	private int highlightColor = 0;
//Board layout
	private boolean framed = false;
	public int originX; // board origin (top-left) on screen
	public int originY;

	public int boardWidth;
	public int boardHeight;

	public BoardCanvas(Chess chess) {
		this.chess = chess;
		//board area is 176x220, centered on larger screens
		this.originX = Math.max(0, (this.width - Chess.BOARD_WIDTH) / 2);
		this.originY = Math.max(0, (this.height - Chess.BOARD_HEIGHT) / 2);
		boardWidth = Math.min(width, Chess.BOARD_WIDTH);
		boardHeight = Math.min(height, Chess.BOARD_HEIGHT);

		// All fonts are 7 pixels wide; fonts 0 to 2 have 10-pixel cells and fonts 3 and 4 have
		// 6-pixel cells.
		charWidths[0] = 7;
		charHeights[0] = 10;
		charWidths[1] = 7;
		charHeights[1] = 10;
		charWidths[2] = 7;
		charHeights[2] = 10;
		charWidths[3] = 7;
		charHeights[3] = 6;
		charWidths[4] = 7;
		charHeights[4] = 6;

		// Every draw method paints into this buffer; paint only copies it.
		buffer = Image.createImage(width, height);
		bufferGraphics = buffer.getGraphics();
		this.setCommandListener(this);
		
		//periodic refresh, paused while scrolling
		repaintTimer = new Timer();
		// Runs on a timer thread, not the UI thread. The scrolling test keeps the buffer unchanged
		// while a slide is shown.
		repaintTimer.schedule(new TimerTask() { public void run() {
			if (repaintTimer!=null && !scrolling) refresh();
		}}, 1, timerPeriod);
	}

	/**
	 * Shows the soft-key commands of the current view in place of those shown before; null shows
	 * none on that side.
	 */
	public void setCommands(Command left, Command right) {
		if (cmdLeft != null) removeCommand(cmdLeft);
		if (cmdRight != null) removeCommand(cmdRight);
		cmdLeft = left;
		cmdRight = right;
		if (left != null) addCommand(left);
		if (right != null) addCommand(right);
	}

	/**
	 * The displayed screen handles the command, chosen by mode; a null handler drops it.
	 */
	public void commandAction(Command c, Displayable d) {
		switch (mode) {
			case MODE_GAME: {
				if(chess.game != null) chess.game.commandAction(c, d); break; }
			case MODE_MENU: {
				if(chess.controller != null) chess.controller.commandAction(c, d); break; }
		}
	}

	public void keyPressed(int keyCode) {
		switch (mode) {
			case MODE_GAME: {
				// Passes both the raw key code and its game action.
				if(chess.game != null) chess.game.onKeyPressed(keyCode, getGameAction(keyCode)); break; }
			case MODE_MENU: {
				if(chess.controller != null) chess.controller.handleKey(keyCode, getGameAction(keyCode)); break; }
		}
	}

	public void refresh() {
		// Music advances only as often as the refresh timer fires.
		chess.updateMusic(); //this only gets called every ~200ms!

		if (mode == MODE_GAME && chess.game != null) {
			chess.game.refreshScreen();
		} else if(mode == MODE_MENU && chess.controller != null) {
			chess.controller.updateFrame();
		}
	}

	protected void paint(Graphics g) {
		// For a framed board, the clip is the overlap of the board rectangle and its shifted copy,
		// [origin + max(0, offset), width 176 - |offset|]. Only that overlap is drawn, and the
		// area outside the frame is not painted.
		if (framed && scrollX + scrollY != 0){
			//while scrolling, only draw inside the framed board area
			int clipX = Math.max(originX, originX + scrollX);
			int clipY = Math.max(originY, originY + scrollY);
			g.setClip(clipX, clipY, Chess.BOARD_WIDTH - Math.abs(scrollX), Chess.BOARD_HEIGHT - Math.abs(scrollY));
			g.drawImage(buffer, scrollX, scrollY, Graphics.TOP | Graphics.LEFT);
		} else {
			// Unframed: the clip runs from the shifted origin to the screen edge.
			g.setClip(scrollX, scrollY, width-scrollX, height-scrollY);
			g.drawImage(buffer, scrollX, scrollY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * The signs of x and y choose the direction. The offset starts ten steps away and reaches zero
	 * after ten 50 ms ticks. Example with width 176 and x=1: stepX=17, scrollX starts at -170 and
	 * rises by 17 each tick.
	 */
	public void startScroll(int x, int y) { //play transition animation, moving screen left, right, up, or down
		scrolling = true;
		stepX = 0;
		stepY = 0;
		if (x!=0) stepX = width/10;
		if (y!=0) stepY = height/10;
		//set initial offset
		this.scrollX = stepX*10;
		this.scrollY = stepY*10;
		//then set up left, right, up, or down direction
		if (x>0) this.scrollX = -this.scrollX;
		else stepX = -stepX;
		if (y>0) this.scrollY = -this.scrollY;
		else stepY = -stepY;

		//this gives 10 step animation
		if (scrollTimer != null) scrollTimer.cancel();
		scrollTimer = new Timer();
		scrollTimer.schedule(new TimerTask() { public void run() {
			scrollX+=stepX;
			scrollY+=stepY;
			// The sum of the offsets is tested. With one moving axis it becomes zero exactly on
			// the tenth tick. scrolling is cleared only after serviceRepaints, so refresh stays
			// paused until the final frame has been painted.
			if ( scrollX+scrollY == 0 ) {//offset removed; scrolling done
				scrollTimer.cancel();
				scrollTimer = null;
				repaint();
				serviceRepaints();
				scrolling = false;
			} else {
				repaint();//still moving
			}
		}}, 1, 50);
	}

	public void drawBorder() {
		// Fills the whole buffer black and draws two gold outlines around the board area; callers
		// draw the board content afterwards.
		if (width>Chess.BOARD_WIDTH || height>Chess.BOARD_HEIGHT) {//only when the screen is larger than the board area
			framed = true;
			int xt = originX-2;
			int yt = originY-2;
			bufferGraphics.setClip(0, 0, width, height);
			bufferGraphics.setColor(0,0,0);
			bufferGraphics.fillRect(0, 0, width, height);
			bufferGraphics.setColor(240, 177, 37);
			bufferGraphics.drawRect(xt, yt, boardWidth+3, boardHeight+3);
			bufferGraphics.drawRect(xt-2, yt-2, boardWidth+7, boardHeight+7);//border around border!
		}
	}

	/**
	 * Glyph sheets are loaded on first use; a missing image is ignored and leaves the slot null.
	 */
	private void loadFont(int i) {
		try {
			fontImages[i] = Image.createImage("/font" + i + ".png");
		} catch (Exception e) {}
	}

	/**
	 * Drops all glyph sheets unless the game is over; the next text draw reloads the ones it
	 * needs.
	 */
	public void releaseFonts() {
		if (!chess.gameOver){
			for (int i=0; i<FONT_COUNT; i++) {
				fontImages[i] = null;
			}
		}
	}

	/**
	 * An index outside 0 to 4 is ignored and the previous font is kept.
	 */
	public void setFonts(int normal, int highlighted) {
		if (normal >=0 && normal < FONT_COUNT) this.normalFontIndex = normal;
		if (highlighted >=0 && highlighted < FONT_COUNT) this.selectedFontIndex = highlighted;
	}

	public void setHighlight(int from, int to) {
		highlightStart = from;
		highlightEnd = to;
	}

	public void setColors(int normal, int highlighted) {
		normalColor = normal;
		highlightColor = highlighted;
	}

	/**
	 * Draws a 12-pixel gradient bar and centers the title in font 2. It overwrites the normal
	 * font, lineSpacing and the highlight, so callers must set them again afterwards.
	 */
	public void drawTitle (int xt, int yt, int w, int h, String title) {
		//gradient
		bufferGraphics.setClip(xt, yt, w, h);
		bufferGraphics.setColor(144,136,136);
		bufferGraphics.fillRect(xt, yt, w, 5);
		bufferGraphics.setColor(128,120,120);
		bufferGraphics.fillRect(xt, yt+5, w, 2);
		bufferGraphics.setColor(112,104,112);
		bufferGraphics.fillRect(xt, yt+7, w, 2);
		bufferGraphics.setColor(88,80,96);
		bufferGraphics.fillRect(xt, yt+9, w, 2);
		bufferGraphics.setColor(72,64,80);
		bufferGraphics.fillRect(xt, yt+11, w, 1);
		//text
		setFonts(2, selectedFontIndex);
		lineSpacing = 0;
		setHighlight(-1, -1);
		drawWrappedText(title, xt+2, yt+1, w-4, charHeights[2], 0, ALIGN_CENTER);
	}

	/**
	 * Draws three nested outlines on a black fill; the clip stays at the panel bounds for later
	 * drawing.
	 */
	public void drawPanel(int xt, int yt, int w, int h, boolean scrollbar) {
		bufferGraphics.setClip(xt, yt, w, h);
		bufferGraphics.setStrokeStyle(Graphics.SOLID);
		bufferGraphics.setColor(0, 0, 0);
		bufferGraphics.fillRect(xt, yt, w, h);//background
		bufferGraphics.setColor(112,104,112);
		bufferGraphics.drawRect(xt, yt, w-1, h-1);
		bufferGraphics.setColor(144,136,136);
		bufferGraphics.drawRect(xt+1, yt+1, w-3, h-3);
		bufferGraphics.setColor(56,48,72);
		bufferGraphics.drawRect(xt+2, yt+2, w-5, h-5);
		if (scrollbar) {//vertical line where scrollbar would be (light-dark)
			bufferGraphics.setColor(144,136,136);
			bufferGraphics.drawLine(xt+w-8, yt+2, xt+w-8, yt+h-2);
			bufferGraphics.setColor(56,48,72);
			bufferGraphics.drawLine(xt+w-8-1, yt+2, xt+w-8-1, yt+h-3);
		}
	}

	/**
	 * size is the total row count, window the number of visible rows and pos the first visible
	 * row. The bar is a 5-pixel column starting 2 pixels right of the content width w.
	 */
	public void drawScrollbar(int size, int window, int pos, int xt, int yt, int w, int h) {
		int scrollHeight = 5;
		xt = xt+w+2;
		yt = yt-1;
		int sw = scrollHeight;
		int sh = h+2;
		bufferGraphics.setClip(xt, yt, sw, sh);
		bufferGraphics.setColor(40, 32, 64);
		bufferGraphics.fillRect(xt, yt, sw, sh);//background
		bufferGraphics.setColor(56,48,72);
		bufferGraphics.drawRect(xt, yt+1, sw-1, sh-2);

		// The thumb is drawn only when content overflows, which also keeps size-window above zero.
		// Example: size 20, window 5, h 50, pos 15 gives sh=52, thumb=max(13,5)=13 and
		// offset=(50-13+1)*15/15=38.
		if (size>window){
			// Thumb height
			int thumb = Math.max(sh*window / size, scrollHeight);//min 5px
			//Thumb position
			int offset = (h - thumb + 1)*pos/(size-window);
			//Vertical solid bar
			bufferGraphics.setColor(173, 173, 173);
			bufferGraphics.fillRect(xt, yt+offset, sw, thumb);
			bufferGraphics.setColor(255, 255, 255);
			bufferGraphics.drawLine(xt, yt+offset, xt+sw, yt+offset);
			bufferGraphics.drawLine(xt, yt+offset, xt, yt+offset+thumb);
			bufferGraphics.setColor(0, 0, 0);
			bufferGraphics.drawLine(xt+sw-1, yt+offset, xt+sw-1, yt+offset+thumb);
			bufferGraphics.drawLine(xt+1, yt+offset+thumb, xt+scrollHeight+3, yt+offset+thumb);
		}
	}

	/**
	 * Wraps text into rows and stops after maxNrOfLines visible rows. A '|' forces a break and is
	 * printed as a space that trimming removes.
	 */
	public boolean drawWrappedText(String line, int xt, int yt, int w, int h, int skipLines, int align) {
		//Returns true if end wasn't reached => drawing aborted
		//skipLines = number of leading rows to skip, align = ALIGN_LEFT/CENTER/RIGHT
		int len = line.length();
		int nrOfLines = 0;
		int pos = 0; int lastSpace = 0; int charIndex = 0; int charRow = 0;//pos=wrapping point, later the row's y
		String str = line;
		boolean aborted = false;

		int currentFontIndex = normalFontIndex;
		if (fontImages[normalFontIndex]==null) loadFont(normalFontIndex);
		if (fontImages[selectedFontIndex]==null) loadFont(selectedFontIndex);
		// Clamps the height so rows below the screen are neither counted nor drawn.
		if (yt+h > height) h = height - yt;//hide extra part
		int maxCharsPerRow = w/charWidths[normalFontIndex];
		// Example: h=60, 10-pixel font and lineSpacing 2 give 5 visible rows.
		int maxNrOfLines = h/(charHeights[normalFontIndex] + lineSpacing);

		while (len>0 && nrOfLines < maxNrOfLines + skipLines) {
		//break string if too long
			boolean underlined = false;
			if (nrOfLines >= highlightStart && nrOfLines <= highlightEnd) {
				currentFontIndex = selectedFontIndex;
			} else {
				currentFontIndex = normalFontIndex;
			}
			//a leading ` marks a row to be underlined
			if (str.charAt(0) == '`') {
				underlined = true;
				str = str.substring(1);
				len--;
			}

			pos = str.indexOf('|');
			// A bar at index maxCharsPerRow still fits because it is not printed. Example with 5
			// chars per row and "ab cdefg": index 5 is 'e', the last space is at 2, so the row is
			// "ab" and "cdefg" remains.
			if (pos != -1 && pos <= maxCharsPerRow) {
				pos += 1;//the character itself will not be printed
			} else if (len <= maxCharsPerRow){//rest of string fits on row
				pos = len;
			} else if (str.charAt(maxCharsPerRow)==32) {//space at break point
				pos = maxCharsPerRow;
			} else {//break point is inside a word
				lastSpace = str.substring(0,maxCharsPerRow).lastIndexOf(32);
				if (lastSpace!=-1) {//string contains space(s)
					pos = lastSpace;//cut off before space
				} else {	//  no spaces in this word => word is too long; cut it at the row end
					pos = maxCharsPerRow;
				}
			}
			line = str.substring(0,pos).replace('|',' ');
			str = str.substring(pos).trim();//cut off string part to print and trim the remainder
			len = str.length();
			String row = line.trim();//remove '|' and begin/end spaces
			int rowCharCount = row.length();
			// pos now holds the row's y; skipped rows would get negative offsets but are never
			// drawn.
			pos = yt + (nrOfLines-skipLines) * (charHeights[normalFontIndex] + lineSpacing);
			int cursorX = 0;
			if (align == ALIGN_LEFT) {
				cursorX = xt;
			} else if (align == ALIGN_CENTER) {
				// Centering uses the trimmed row length in cells of the normal font.
				cursorX = xt + (w - rowCharCount*charWidths[normalFontIndex])/2;
			} else {//ALIGN_RIGHT
				cursorX = xt + w - rowCharCount*charWidths[normalFontIndex];
			}
			if (nrOfLines >= skipLines) {
				if (underlined) {//underline the marked row
					if (nrOfLines >= highlightStart && nrOfLines <= highlightEnd) {
						bufferGraphics.setColor(highlightColor);
					} else {
						bufferGraphics.setColor(normalColor);
					}
					// The underline lies on the bottom pixel row of the character cell.
					bufferGraphics.setClip(cursorX, pos+charHeights[normalFontIndex]-1, charWidths[normalFontIndex]*rowCharCount, 1);
					bufferGraphics.drawLine(cursorX, pos+charHeights[normalFontIndex]-1, cursorX + charWidths[normalFontIndex]*rowCharCount, pos+charHeights[normalFontIndex]-1);
				}
				for (int i=0; i < rowCharCount; i++) {
					//Get index of char in pic
					charIndex = CHARSET.indexOf(row.charAt(i));
					charRow = 0;
					if (charIndex!=-1) {
						charRow = charIndex / CHARS_PER_ROW;
						// charIndex becomes the glyph's pixel x inside the sheet. The whole sheet
						// is drawn shifted so that glyph falls inside the clipped cell. Example:
						// 'Q' is index 16, so row 1 and column 3, at sheet offset (21,10) in font
						// 0.
						charIndex = (charIndex - charRow*CHARS_PER_ROW ) * charWidths[normalFontIndex];
						bufferGraphics.setClip(cursorX, pos, charWidths[normalFontIndex], charHeights[normalFontIndex]);
						bufferGraphics.drawImage(fontImages[currentFontIndex], cursorX-charIndex, pos-charRow*charHeights[normalFontIndex], Graphics.TOP | Graphics.LEFT);
					}
					cursorX += charWidths[normalFontIndex];// go to next address on screen
				}
			}
			nrOfLines++;
		}
		if (len>0) aborted = true;
		return aborted;
	}

	/**
	 * Uses the same break rules as drawWrappedText without drawing and without a row limit; an
	 * empty string gives 0.
	 */
	public int countLines (String line, int xt, int yt, int w, int h) {
		int len = line.length();
		int nrOfLines = 0;
		int pos = 0;
		int lastSpace = 0;
		String str = line;

		if (yt+h > height) h = height - yt;//hide extra part
		int maxCharsPerRow = w/charWidths[normalFontIndex];
		while (len>0) {
		//break string if too long
			if (str.charAt(0) == '`') {//remove underline marker
				str = str.substring(1);
				len--;
			}
			pos = str.indexOf('|');//find separators first
			if ( pos!=-1 && pos <= maxCharsPerRow ) {//linebreak found within line
				pos = pos + 1;
			} else if (len <= maxCharsPerRow){//rest of string fits on row
				pos = len;
			} else if (str.charAt(maxCharsPerRow)==32) {//space at limit
				pos = maxCharsPerRow;
			} else {
				lastSpace = str.substring(0,maxCharsPerRow).lastIndexOf(32);
				if (lastSpace!=-1){
					pos = lastSpace;
				} else {
					pos = maxCharsPerRow;
				}
			}
			str = str.substring(pos).trim();
			len = str.length();
			nrOfLines++;
		}
		return nrOfLines;
	}

	/**
	 * Example: "Time", "5:07", length 12 gives "Time" + 4 separators + "5:07". When the parts are
	 * too long, right is cut and ends in "~" so the result is exactly length characters.
	 */
	public String padBetween(String left, String right, int length, char separator) {
		StringBuffer sb = new StringBuffer(length+1);
		int space = length - (left.length()+right.length());
		right.trim();
		sb.append(left);
		for (int i=0; i<space; i++) sb.append(separator);
		if ( space <0 ) {//abbreviate
			sb.append(right.substring(0, length-left.length()-1) + "~");
		} else {
			sb.append(right);
		}
		return sb.toString();
	}

	/**
	 * time is in seconds; for example 125 becomes "2:05".
	 */
	public String formatTimeRow(String heading, long time, int length, char separator) {
		long minutes = time/60;
		long seconds = time-minutes*60;
		String formatted = "";
		if (seconds<10) formatted = minutes+":0"+seconds;
		else formatted = minutes+":"+seconds;
		return padBetween(heading, formatted, length, separator);
	}

} // BoardCanvas
