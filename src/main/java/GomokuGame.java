/*
 * Runs one networked two-player game on an 8x8 board where a placed piece must close a line of the
 * other side's pieces, which then flip to the mover's value (1 or -1). Local key presses reach
 * handleKey, which moves a cursor and calls tryMove; the other side's moves, match setup, results,
 * tips and emoticon lists arrive as text through processMessages and handleMessage. tryMove,
 * canFlip, flipPieces and checkGameResult share the board array and currentPlayer, and moves and
 * results go out through MainCanvas.dispatchMessage. paint draws according to the state field:
 * waitingState, then intro frames 1 and 2, then the board at 3.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GomokuGame implements GameListener {
	/**
	 * Any exception from image loading or setup is only printed, so the object can exist with
	 * images still null.
	 */
	public GomokuGame() {
		try {
			loadImages();
			resetGame();
			// Sends "z" and registers this object as MainCanvas.gameScreen only after the images
			// and board are ready.
			MainCanvas.dispatchMessage("z");
			MainCanvas.gameScreen = this;
			state = waitingState;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadImages() throws IOException {
		// The same colour outlines the cursor square in paint.
		cursorColor = 0xeaff86;
		backgroundImage = MainCanvas.loadImage("wbbackground");
		soldierImage = MainCanvas.loadImage("soldier");
		vsImage = MainCanvas.loadImage("vs");
		endImage = MainCanvas.loadImage("end");
		digitImage = MainCanvas.loadImage("wbnum");
	}

	/**
	 * Board cells hold 1, -1 or 0 (empty) at index row*8+col; 27, 28, 35 and 36 are the four
	 * centre squares (3,3), (3,4), (4,3) and (4,4), seeded diagonally with -1 and 1.
	 */
	private void resetBoard() {
		movesLeft = 60;
		for (int i = 0; i < 64; i++) {
			board[i] = 0;
		}
		board[27] = -1;
		board[28] = 1;
		board[35] = 1;
		board[36] = -1;
	}

	private void resetGame() {
		resetBoard();
		// Counts must be recomputed after the board reset; at the opening position both counts are
		// 2, so a tie check here dispatches nothing.
		checkGameResult();
		gameOver = false;
		showEndPrompt = true;
		boardX = 24;
		boardY = 40;
		cursorX = 3;
		cursorY = 3;
		// Stage 40 stops paint from drawing the piece counts on the first board frame after a
		// reset.
		stage = 40;
	}

	// Negative codes are device keys: -1..-4 the joystick, -5 its centre, -6 the left soft key
	public final int handleKey(int keyCode) {
		// The old position is saved so that a cursor-only repaint can redraw the cell it left.
		prevCursorX = cursorX;
		prevCursorY = cursorY;

		if (keyCode == -6) {
			MainCanvas.menuScreen.buildMenu(MainCanvas.getCacheValue("gameS1"), true);
			// Every path returns -1000; the caller gets no per-key result.
			return -1000;
		}
		if (keyCode == Canvas.KEY_NUM1) {
			System.out.println("GAME_STATE =" + state);
			return -1000;
		}

		// Movement and placing are ignored once the game is over or while it is the other side's
		// turn.
		if (!gameOver && myTurn) {
			switch (keyCode) {
				case Canvas.KEY_NUM2:
				case -1:
					// Adding 8 before subtracting keeps the value non-negative, so row 0 wraps to
					// 7 instead of -1.
					cursorY = (cursorY + 8 - 1) % 8;
					// Clearing needsRedraw makes the next paint redraw only the cell under the
					// previous cursor, not the whole board.
					needsRedraw = false;
					return -1000;

				case Canvas.KEY_NUM8:
				case -2:
					cursorY = (cursorY + 1) % 8;
					needsRedraw = false;
					return -1000;

				case Canvas.KEY_NUM4:
				case -3:
					cursorX = (cursorX + 8 - 1) % 8;
					needsRedraw = false;
					return -1000;

				case Canvas.KEY_NUM6:
				case -4:
					cursorX = (cursorX + 1) % 8;
					needsRedraw = false;
					return -1000;

				case -5:
				case Canvas.KEY_NUM5:
					// isHost marks this move as local, so tryMove sends it to the other side.
					isHost = true;
					tryMove(cursorX, cursorY);
					needsRedraw = true;
					checkGameResult();
					return -1000;
			}
		}
		return -1000;
	}

	/**
	 * handleMessage returns 0 to leave a message queued, 1 to consume it, and -1 to consume it and
	 * stop. The index advances only on 0, because removing an element shifts the next one into the
	 * same index. For example, with ["a", "<*>x", "<*>win"], "a" is kept, "<*>x" is removed and
	 * the loop stops, so "<*>win" stays for a later call.
	 */
	public final byte processMessages(Vector messages) {
		int i = 0;
		while (i < messages.size()) {
			byte result;
			if ((result = handleMessage((String) messages.elementAt(i))) == 0) {
				i++;
				continue;
			}

			messages.removeElementAt(i);
			if (result < 0) {
				break;
			}
		}
		return 0;
	}

	public final void paint(Graphics graphics) {
		// Every drawing step resets the clip to the full 208x208 screen; the board, the icons and
		// the text all use fixed coordinates in that area.
		graphics.setClip(0, 0, 208, 208);

		if (state == waitingState) {
			graphics.drawImage(backgroundImage, 0, 0,
					Graphics.TOP | Graphics.LEFT);
			drawPlayerInfo(graphics);
			graphics.setClip(0, 0, 208, 208);
			drawWaiting(graphics);
		} else if (state == 3) {
			if (needsRedraw) {
				graphics.setClip(0, 0, 208, 208);
				graphics.drawImage(backgroundImage, 0, 0,
						Graphics.TOP | Graphics.LEFT);

				// flipped swaps which side each player is shown on, so the soldier image is drawn
				// at different offsets under fixed 16x16 clips.
				if (flipped) {
					graphics.setClip(0, 0, 208, 208);
					graphics.setClip(49, 9, 16, 16);
					graphics.drawImage(soldierImage, 49, 9, Graphics.TOP | Graphics.LEFT);
					graphics.setClip(0, 0, 208, 208);
					graphics.setClip(0, 0, 208, 208);
					graphics.setClip(144, 9, 16, 16);
					graphics.drawImage(soldierImage, 128, 9, Graphics.TOP | Graphics.LEFT);
					graphics.setClip(0, 0, 208, 208);
				} else {
					graphics.setClip(0, 0, 208, 208);
					graphics.setClip(49, 9, 16, 16);
					graphics.drawImage(soldierImage, 33, 9, Graphics.TOP | Graphics.LEFT);
					graphics.setClip(0, 0, 208, 208);
					graphics.setClip(0, 0, 208, 208);
					graphics.setClip(144, 9, 16, 16);
					graphics.drawImage(soldierImage, 144, 9, Graphics.TOP | Graphics.LEFT);
					graphics.setClip(0, 0, 208, 208);
				}

				drawPlayerInfo(graphics);
				graphics.setClip(0, 0, 208, 208);
				graphics.setColor(cursorColor);
				// The board's left edge is boardX + 16, so column c starts at 24 + 16 + 16c;
				// column 3 is at x=88.
				graphics.drawRect(boardX + 16 + cursorX * 16, boardY + cursorY * 16, 15, 15);
				for (int i = 0; i < 8; i++) {
					for (int j = 0; j < 8; j++) {
						drawCell(graphics, i, j);
					}
				}
			} else {
				// Cursor-only frame: only the cell at the old cursor position is repainted, and
				// the flag is set again so the following frame redraws everything.
				drawCell(graphics, prevCursorY, prevCursorX);
				needsRedraw = true;
			}

			graphics.setColor(0xFFFFFF);
			// Piece counts show on the left and right; under flipped the two counts swap sides to
			// follow the players.
			if (stage != 40) {
				graphics.setColor(0);
				if (!flipped) {
					graphics.fillRect(19, 33, 18, 14);
					drawScore(graphics, blackCount, 3, 33);
					graphics.fillRect(171, 33, 18, 14);
					drawScore(graphics, whiteCount, 155, 33);
				} else {
					graphics.fillRect(19, 33, 18, 14);
					drawScore(graphics, whiteCount, 3, 33);
					graphics.fillRect(171, 33, 18, 14);
					drawScore(graphics, blackCount, 155, 33);
				}
			}

			// Stages 4 and 40 each last for one painted frame. The 40 set by resetGame becomes 39,
			// which turns on the counts; the 4 set when a side must pass becomes 3. tryMove reads
			// stage before any paint runs.
			switch (stage) {
				case 4:
					stage--;
					break;
				case 40:
					stage--;
					break;
			}

			if (!gameOver) {
				graphics.setColor(0);
				graphics.fillRect(72, 5, 64, 26);
				graphics.setColor(0xFFFFFF);
				if (opponentTurn) {
					graphics.drawString("对方下", 104, 24, Graphics.HCENTER | Graphics.BOTTOM);
				} else {
					graphics.drawString("我方下", 104, 24, Graphics.HCENTER | Graphics.BOTTOM);
				}
			} else {
				drawEndResult(graphics);
				graphics.drawString("游戏结束", 104, 24, Graphics.HCENTER | Graphics.BOTTOM);
			}
		} else {
			graphics.drawImage(backgroundImage, 0, 0,
					Graphics.TOP | Graphics.LEFT);
			drawIntroAnimation(graphics);
		}

		// Only the first queued tip scrolls. It starts at x=208 and moves 5 pixels left each frame
		// until its left edge passes minus its width. Then tipX resets and the tip is dropped, so
		// the next tip starts from the right edge.
		if (!tips.isEmpty()) {
			if (tipX > -MainCanvas.font.stringWidth(tips
					.elementAt(0).toString())) {
				graphics.setClip(0, 0, 208, 208);
				graphics.setColor(0xFFFFFF);
				graphics.fillRect(tipX, 104 - MainCanvas.fontHeight / 2, MainCanvas.font.stringWidth(tips
						.elementAt(0).toString())
						, MainCanvas.fontHeight);
				graphics.setColor(0);
				graphics.drawString(tips.elementAt(0).toString(), this.tipX,
						104 - MainCanvas.fontHeight / 2, Graphics.TOP | Graphics.LEFT);
				tipX-=5;
			} else {
				tipX = 208;
				tips.removeElementAt(0);
			}

		}
	}

	private byte handleMessage(String message) {
		// The format is "<*>phiz leftScore rightScore leftList rightList". Each list is entries
		// closed by '}', and substring(2) drops each entry's two-character prefix. For example,
		// "{@a3}{@12}" splits into "{@a3", "{@12" and a trailing empty piece; the empty piece is
		// skipped by the size-1 bound, which leaves "a3" and "12".
		if (message.startsWith("<*>phiz ")) {
			Vector parts = new Vector();
			int start = 0;
			for (int i = 0; i < message.length(); i++) {
				if (message.charAt(i) == ' ') {
					parts.addElement(message.substring(start, i));
					start = i + 1;
				}
			}
			parts.addElement(message.substring(start));
			leftScore = String.valueOf(parts.elementAt(1));
			rightScore = String.valueOf(parts.elementAt(2));
			String left = String.valueOf(parts.elementAt(3));
			String right = String.valueOf(parts.elementAt(4));
			parts.removeAllElements();
			start = 0;

			for (int i = 0; i < left.length(); i++) {
				if (left.charAt(i) == '}') {
					parts.addElement(left.substring(start, i));
					start = i + 1;
				}
			}
			parts.addElement(left.substring(start));
			for (int i = 0; i < parts.size() - 1; i++) {
				leftPhiz[i] = String.valueOf(parts.elementAt(i))
						.substring(2);
			}
			// When the right list equals "{@rb}" it is not parsed, and rightPhiz keeps its earlier
			// contents.
			if (!right.equals("{@rb}")) {
				parts.removeAllElements();
				start = 0;
				for (int i = 0; i < right.length(); i++) {
					if (right.charAt(i) == '}') {
						parts.addElement(right.substring(start, i));
						start = i + 1;
					}
				}
				parts.addElement(right.substring(start));
				for (int i = 0; i < parts.size() - 1; i++) {
					rightPhiz[i] = String.valueOf(parts.elementAt(i))
							.substring(2);
				}
				for (int i = 0; i < rightPhiz.length; i++) {
					System.out.println(rightPhiz[i]);
				}
			}
			return 1;
		}

		if (message.startsWith("<*> tip:")) {
			// Index 8 is the length of the "<*> tip:" prefix, so only the tip text is queued.
			tips.addElement(message.substring(8,
					message.length()));
			return 1;
		}

		if (message.equals("<*>win")) {
			// gameResult selects the frame that drawEndResult cuts from endImage: 1, 0 and 2 for
			// these three endings.
			gameResult = 1;
			gameOver = true;
			return 1;
		}

		if (message.endsWith("<*>lose")) {
			gameResult = 0;
			gameOver = true;
			return 1;
		}

		if (message.endsWith("<*>ping")) {
			gameResult = 2;
			gameOver = true;
			return 1;
		}
		if (message.equals("<*>x")) {
			MainCanvas.menuScreen.busy = false;
			MainCanvas.gameScreen = null;
			System.gc();
			// A negative result makes processMessages stop, so messages behind this one stay
			// queued after the screen is detached.
			return -1;
		}

		if (message.startsWith("<*>score ")) {
			finalScore = message.substring(9);
			return 1;
		}

		if (message.startsWith("<*>1")) {
			// Four characters means exactly "<*>1" with no arguments; the match goes back to
			// waiting, and the opponent name is cleared so drawWaiting shows its text again.
			resetGame();
			finalScore = null;

			if (message.length() == 4) {
				state = waitingState;
				playerNames[1] = null;
				return 1;
			}

			MainCanvas.menuScreen.busy = false;
			MainCanvas.lobby = null;

			// The space-separated fields are [1] the opponent's two-digit avatar code, [2] the
			// opponent's name and [3] this side's colour, which is also the starting
			// currentPlayer.
			Vector parts = new Vector();
			int start = 0;
			for (int i = 0; i < message.length(); i++) {
				if (message.charAt(i) == ' ') {
					parts.addElement(message.substring(start, i));
					start = i + 1;
				}
			}
			parts.addElement(message.substring(start));
			currentPlayer = Integer.parseInt(String.valueOf(parts
					.elementAt(3)));
			myColor = Integer.parseInt(String.valueOf(parts
					.elementAt(3)));
			// Colour 1 moves first and is drawn unflipped; any other value waits for the other
			// side's first move.
			if (myColor == 1) {
				myTurn = true;
				flipped = false;
				opponentTurn = false;
				isHost = true;
			} else {
				myTurn = false;
				flipped = true;
				opponentTurn = true;
				isHost = false;
			}

			String avatarCode = (String) parts.elementAt(1);
			// Two ASCII digits combine as first*9 + second; "12" gives 1*9+2 = 11.
			avatarIds[1] = ((avatarCode.charAt(0) - 48) * 9)
					+ (avatarCode.charAt(1) - 48);
			playerNames[1] = String.valueOf(parts.elementAt(2));
			waitingForOpponent = 0;
			// State 1 starts the intro animation; paint goes on to state 3, the board, by itself.
			state = 1;
			return 1;
		}

		if (message.equals("<*>end")) {
			MainCanvas.dispatchMessage("end");
			return 1;
		}
		if (message.equals("con")) {
			MainCanvas.dispatchMessage("con");
			state = waitingState;
			waitingForOpponent = 1;
			return 1;
		}
		if (message.startsWith("<*>Q")) {
			MainCanvas.menuScreen.addDialog("<pmg(c:[\u001bexit2]\u7ed3\u675f|[\u001b\u7b49\u5f85])>\u5bf9\u65b9\u9000\u51fa");
			return 1;
		}
		if (message.equals("<*> you")) {
			// The other side has finished, so control passes here and currentPlayer is set back to
			// this side's colour before canFlip marks the legal cells.
			opponentTurn = !opponentTurn;
			myTurn = true;
			currentPlayer = myColor;
			needsRedraw = true;
			return 1;
		}
		if (message.startsWith("<*> place ")) {
			handlePlace(message);
			return 1;
		}
		if (message.equals("<*> online")) {
			MainCanvas.dispatchMessage("<*> online");
			return 1;
		}
		return 0;
	}

	/**
	 * Each avatar is drawn only once its name is known; names are set by handleSelfInfo and the
	 * "<*>1" setup message.
	 */
	private void drawPlayerInfo(Graphics graphics) {
		if (playerNames[0] != null) {
			MainCanvas.drawIcon(graphics, 23, 8, avatarIds[0]);
		}
		if (playerNames[1] != null) {
			MainCanvas.drawIcon(graphics, 169, 8, avatarIds[1]);
		}
	}

	private void drawIntroAnimation(Graphics graphics) {
		// State 1: each frame the left avatar slides 5 pixels right and the right one slides left
		// by the same amount. At 5 per frame, 30 frames reach 150 >= 149; a one-second pause
		// follows, then state 2.
		if (state == 1) {
			graphics.setColor(0, 0, 0);
			animOffset += 5;
			MainCanvas.drawIcon(graphics, animOffset, (208 - vsImage
					.getHeight())
					/ 2 - 16 - 10, avatarIds[0]);
			// Subtracting the name's width puts the name just left of the sliding icon.
			graphics.drawString(playerNames[0],
					animOffset
							- Font.getDefaultFont()
							.stringWidth(playerNames[0]),
					(208 - vsImage.getHeight()) / 2 - 16
							- 10, Graphics.TOP
							| Graphics.LEFT);
			MainCanvas.drawIcon(graphics, 208 - animOffset,
					(208 + vsImage.getHeight()) / 2 + 10,
					avatarIds[1]);
			graphics.drawString(playerNames[1], 208 - animOffset
					+ 18, (208 + vsImage.getHeight()) / 2 + 10,
					Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(vsImage, (208 - vsImage
					.getWidth()) / 2, (208 - vsImage.getHeight())
					/ 2, Graphics.TOP | Graphics.LEFT);
			drawScores(graphics, animOffset, (208 - vsImage
					.getHeight()) / 2 - 16 - 10, (208 + vsImage
					.getHeight()) / 2 + 10);
			if (animOffset >= 149) {
				try {
					Thread.sleep(1000L);
				} catch (Exception e) {
				}
				state = 2;
				animOffset = 0;
			}
		} else if (state == 2) {
			// State 2 moves both avatars 3 pixels per frame toward the top corners; 23 frames
			// reach 69, after which state 3 shows the board.
			animOffset += 3;
			MainCanvas.drawIcon(graphics, 104 - animOffset + 10,
					(208 - vsImage.getHeight()) / 2 - 10
							- animOffset - 10, avatarIds[0]);
			MainCanvas.drawIcon(graphics, 104 + animOffset - 24,
					(208 + vsImage.getHeight()) / 2
							- animOffset - 18, avatarIds[1]);
			if (animOffset >= 69) {
				state = 3;
				animOffset = 0;
			}
		}
	}

	/**
	 * row and col give board index row*8+col. soldierImage holds two 16-pixel frames side by side,
	 * and the 16x16 clip shows one of them: the frame at offset 16 for value 1 and the one at
	 * offset 0 for -1.
	 */
	private void drawCell(Graphics graphics, int row, int col) {
		graphics.setClip(0, 0, 208, 208);

		if (board[row * 8 + col] == 1) {
			graphics.setClip(0, 0, 208, 208);
			graphics.setClip(boardX + 16 + col * 16, boardY + row * 16, 16, 16);
			graphics.drawImage(soldierImage, boardX + 16 + col * 16 - 16,
					boardY + row * 16, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(0, 0, 208, 208);
			return;
		}
		if (board[row * 8 + col] == -1) {
			graphics.setClip(0, 0, 208, 208);
			graphics.setClip(boardX + 16 + col * 16, boardY + row * 16, 16, 16);
			graphics.drawImage(soldierImage, boardX + 16 + col * 16 + 0, boardY + row * 16,
					Graphics.TOP | Graphics.LEFT);
			graphics.setClip(0, 0, 208, 208);
			return;
		}

		// An empty cell where currentPlayer could legally play gets a small X, which marks the
		// legal moves.
		if (canFlip(row, col)) {
			graphics.setColor(0);
			graphics.drawLine(boardX + 16 + col * 16 + 6, boardY + row * 16 + 6, boardX + 16 + col * 16 + 10, boardY
					+ row * 16 + 10);
			graphics.drawLine(boardX + 16 + col * 16 + 10, boardY + row * 16 + 6, boardX + 16 + col * 16 + 6, boardY
					+ row * 16 + 10);
		}
	}

	private void checkGameResult() {
		blackCount = 0;
		whiteCount = 0;
		for (int i = 0; i < 64; i++) {
			if (board[i] == 1) {
				blackCount++;
			}
		}
		for (int i = 0; i < 64; i++) {
			if (board[i] == -1) {
				whiteCount++;
			}
		}

		// evaluateTurn may leave currentPlayer negated when only the other side can move, so this
		// must run after the move has already switched players.
		turnResult = evaluateTurn();

		if (turnResult == 0) {
			return;
		}
		// Neither side can move, so the larger count wins and the result is sent out; stage 10, 20
		// or 30 records the outcome.
		if (turnResult == 2) {
			if (blackCount > whiteCount) {
				MainCanvas.dispatchMessage("<*> win 1");
				stage = 10;
				return;
			}
			if (blackCount < whiteCount) {
				MainCanvas.dispatchMessage("<*> win -1");
				stage = 20;
				return;
			}
			if (blackCount == whiteCount && (blackCount > 3 || whiteCount > 3)) {
				MainCanvas.dispatchMessage("<*> ping");
				stage = 30;
				return;
			}
		} else if (turnResult == 1) {
			// Only the other side can move; evaluateTurn has already handed currentPlayer back to
			// the mover, and tryMove sees stage 4 and keeps the turn local.
			stage = 4;
			return;
		}
	}

	/**
	 * Both loops together check all 64 cells: rows 3 to 0, then rows 4 to 7. The scan order only
	 * changes how soon a legal cell is found, not the result.
	 */
	private boolean hasValidMove() {
		for (int row = 3; row >= 0; row--) {
			for (int col = 7; col >= 0; col--) {
				if (canFlip(row, col)) {
					return true;
				}
			}
		}
		for (int row = 4; row < 8; row++) {
			for (int col = 0; col < 8; col++) {
				if (canFlip(row, col)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A move is legal on an empty cell when, in at least one of eight directions, one or more
	 * non-empty cells that are not currentPlayer's are followed by a currentPlayer piece. Each
	 * loop stops at an empty cell or the board edge; an own piece directly adjacent (i == 1) ends
	 * that direction without a capture. For example, at row 3 with 1 at col 4 and -1 at col 5,
	 * player -1 can play col 3.
	 */
	private boolean canFlip(int row, int col) {
		int pos = row * 8 + col;
		if (board[pos] != 0) {
			return false;
		}
		int i;
		// i + col < 8 keeps the scan on the same row, so index pos+i never wraps into the next
		// row.
		for (i = 1; (i + col < 8) && board[pos + i] != 0; i++) {
			if (board[pos + i] == currentPlayer) {
				if (i == 1) {
					break;
				}
				return true;
			}
		}
		for (i = 1; (i <= col) && board[pos - i] != 0; i++) {
			if (board[pos - i] == currentPlayer) {
				if (i == 1) {
					break;
				}
				return true;
			}
		}
		for (i = 1; (i + row < 8) && board[pos + i * 8] != 0; i++) {
			if (board[pos + i * 8] == currentPlayer) {
				if (i == 1) {
					break;
				}
				return true;
			}
		}
		for (i = 1; (i <= row) && board[pos - i * 8] != 0; i++) {
			if (board[pos - i * 8] == currentPlayer) {
				if (i == 1) {
					break;
				}
				return true;
			}
		}
		// Diagonals have to check both the row bound and the column bound.
		for (i = 1; (i + row < 8) && (i + col < 8) && board[pos + i * 8 + i] != 0; i++) {
			if (board[pos + i * 8 + i] == currentPlayer) {
				if (i == 1) {
					break;
				}
				return true;
			}
		}
		for (i = 1; (i <= row) && (i + col < 8) && board[pos - i * 8 + i] != 0; i++) {
			if (board[pos - i * 8 + i] == currentPlayer) {
				if (i == 1) {
					break;
				}
				return true;
			}
		}
		for (i = 1; (i <= row) && (i <= col) && board[pos - i * 8 - i] != 0; i++) {
			if (board[pos - i * 8 - i] == currentPlayer) {
				if (i == 1) {
					break;
				}
				return true;
			}
		}
		for (i = 1; (i + row < 8) && (i <= col) && board[pos + i * 8 - i] != 0; i++) {
			if (board[pos + i * 8 - i] == currentPlayer) {
				if (i == 1) {
					break;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns 0 when currentPlayer can move, and 1 when only the other side can, leaving
	 * currentPlayer switched. It returns 2 when neither can, with currentPlayer restored.
	 */
	private int evaluateTurn() {
		if (hasValidMove()) {
			return 0;
		}
		currentPlayer = -currentPlayer;
		if (hasValidMove()) {
			return 1;
		}
		currentPlayer = -currentPlayer;
		return 2;
	}

	/**
	 * Uses the same eight scans as canFlip, but first places the piece. In each direction it finds
	 * the nearest own piece and fills the cells between them. end stays 1 when no own piece closes
	 * the line, so the fill loop does nothing.
	 */
	private void flipPieces(int row, int col) {
		int pos = row * 8 + col;
		board[pos] = currentPlayer;
		// distance to the nearest own piece in each direction; 1 leaves the line unchanged
		int end = 1;
		for (int i = 1; (i + col < 8) && board[pos + i] != 0; i++) {
			if (board[pos + i] == currentPlayer) {
				end = i;
				break;
			}
		}
		for (int j = 1; j < end; j++) {
			board[pos + j] = currentPlayer;
		}
		end = 1;
		for (int i = 1; (i <= col) && board[pos - i] != 0; i++) {
			if (board[pos - i] == currentPlayer) {
				end = i;
				break;
			}
		}
		for (int j = 1; j < end; j++) {
			board[pos - j] = currentPlayer;
		}
		end = 1;
		for (int i = 1; (i + row < 8) && board[pos + i * 8] != 0; i++) {
			if (board[pos + i * 8] == currentPlayer) {
				end = i;
				break;
			}
		}
		for (int j = 1; j < end; j++) {
			board[pos + j * 8] = currentPlayer;
		}
		end = 1;
		for (int i = 1; (i <= row) && board[pos - i * 8] != 0; i++) {
			if (board[pos - i * 8] == currentPlayer) {
				end = i;
				break;
			}
		}
		for (int j = 1; j < end; j++) {
			board[pos - j * 8] = currentPlayer;
		}
		end = 1;
		for (int i = 1; (i + row < 8) && (i + col < 8) && board[pos + i * 8 + i] != 0; i++) {
			if (board[pos + i * 8 + i] == currentPlayer) {
				end = i;
				break;
			}
		}
		for (int j = 1; j < end; j++) {
			board[pos + j * 8 + j] = currentPlayer;
		}
		end = 1;
		for (int i = 1; (i <= row) && (i + col < 8) && board[pos - i * 8 + i] != 0; i++) {
			if (board[pos - i * 8 + i] == currentPlayer) {
				end = i;
				break;
			}
		}
		for (int j = 1; j < end; j++) {
			board[pos - j * 8 + j] = currentPlayer;
		}
		end = 1;
		for (int i = 1; (i <= row) && (i <= col) && board[pos - i * 8 - i] != 0; i++) {
			if (board[pos - i * 8 - i] == currentPlayer) {
				end = i;
				break;
			}
		}
		for (int j = 1; j < end; j++) {
			board[pos - j * 8 - j] = currentPlayer;
		}
		end = 1;
		for (int i = 1; (i + row < 8) && (i <= col) && board[pos + i * 8 - i] != 0; i++) {
			if (board[pos + i * 8 - i] == currentPlayer) {
				end = i;
				break;
			}
		}
		for (int j = 1; j < end; j++) {
			board[pos + j * 8 - j] = currentPlayer;
		}
	}

	private boolean tryMove(int x, int y) {
		// x is the column and y the row, so the arguments to canFlip and flipPieces are swapped
		// here.
		if (canFlip(y, x)) {
			flipPieces(y, x);
			movesLeft--;
			// Passing currentPlayer before checkGameResult lets the pass check test the other
			// side's moves first.
			currentPlayer = -currentPlayer;
			checkGameResult();
			// In the normal case the turn passes: a local move is sent along with "<*> over". With
			// stage 4 the other side has no move, so only the placement is sent and myTurn stays
			// set.
			if (stage != 4) {
				myTurn = false;
				if (isHost) {
					// Both callers set cursorX and cursorY to x and y first, so the cursor
					// position is the move just made.
					MainCanvas.dispatchMessage(buildPlaceCommand(cursorX, cursorY));
					MainCanvas.dispatchMessage("<*> over");
					opponentTurn = !opponentTurn;
				}
			} else if (isHost) {
				MainCanvas.dispatchMessage(buildPlaceCommand(cursorX, cursorY));
			}
			return true;
		}
		// Illegal placements are ignored apart from this log line; the board and turn do not
		// change.
		System.out.println("此处不能下子");
		return false;
	}

	private void drawEndResult(Graphics graphics) {
		switch (gameResult) {
			case 0:
				graphics.setClip(0, 0, 208, 208);
				// Each result shows a different region of endImage inside a fixed clip around the
				// screen centre; the drawImage offsets decide which region.
				graphics.setClip(68, 104 - endImage.getHeight() / 2, 72, 36);
				graphics.drawImage(endImage, -4, 104 - endImage.getHeight() / 2,
						Graphics.TOP | Graphics.LEFT);
				graphics.setClip(0, 0, 208, 208);
				break;
			case 1:
				graphics.setClip(0, 0, 208, 208);
				graphics.setClip(68, 104 - endImage.getHeight() / 2, 72, 36);
				graphics.drawImage(endImage, 68, 86,
						Graphics.TOP | Graphics.LEFT);
				graphics.setClip(0, 0, 208, 208);
				break;
			case 2:
				graphics.setClip(0, 0, 208, 208);
				graphics.setClip(54, 104 - endImage.getHeight() / 2, 100, 36);
				graphics.drawImage(endImage, -90, 104 - endImage.getHeight() / 2,
						Graphics.TOP | Graphics.LEFT);
				graphics.setClip(0, 0, 208, 208);
				break;
		}

		// After the prompt has been shown once, waitingForOpponent is 1, and later frames show
		// only the waiting text and skip the 500 ms sleep and the dialog.
		if (waitingForOpponent == 1) {
			graphics.setColor(255, 255, 255);
			String msg = "等待对方开始";
			graphics.fillRect(104 - MainCanvas.font.stringWidth(msg) / 2, 104, MainCanvas.font.stringWidth(msg), MainCanvas.fontHeight);
			graphics.setColor(0, 0, 0);
			graphics.drawString(msg, 104 - MainCanvas.font.stringWidth(msg) / 2, 104,
					Graphics.TOP | Graphics.LEFT);
		} else {
			try {
				Thread.sleep(500L);
			} catch (Exception e) {
			}
			// showEndPrompt is reset to true only by resetGame, so the dialog is added once per
			// game.
			if (showEndPrompt) {
				if (finalScore == null) {
					MainCanvas.menuScreen.addDialog("<pmg(c:[con]再来|[end]结束)>是否再玩一局?");
				} else {
					MainCanvas.menuScreen.addDialog("<pmg(c:[con]再来|[end]结束)>" + finalScore);
				}
				showEndPrompt = false;
				waitingForOpponent = 1;
			}
		}
	}

	private static String buildPlaceCommand(int x, int y) {
		// "<*> place " plus "x,y", such as "<*> place 3,4", matches what handlePlace parses.
		return "<*> place " + x + ',' + y;
	}

	private void handlePlace(String message) {
		// A flipped side plays -1, so the incoming opponent move is made as player 1.
		if (flipped) {
			currentPlayer = 1;
		}

		// Clearing isHost stops tryMove from sending this remote move back out.
		isHost = false;
		// Index 10 skips "<*> place "; "<*> place 3,4" leaves "3,4", which gives x=3 and y=4.
		message = message.substring(10);
		int x = Integer.parseInt(message.substring(0,
				message.indexOf(",")));
		int y = Integer.parseInt(message.substring(
				message.indexOf(",") + 1));
		// Coordinates off the board are dropped before they can index board.
		if (x < 0 || x >= 8 || y < 0 || y >= 8) {
			return;
		}
		cursorX = x;
		cursorY = y;
		tryMove(cursorX, cursorY);
		needsRedraw = true;
		checkGameResult();
	}

	/**
	 * digitImage is a strip of 9-pixel-wide digits; each 9x14 clip shows one digit by shifting the
	 * strip left by 9 times its value. For 23, the ones clip shows offset -27 (digit 3) and the
	 * tens clip shows offset -18 (digit 2); only two digits are drawn.
	 */
	private void drawScore(Graphics graphics, int score, int scoreX, int scoreY) {
		int ones = score % 10;
		int tens = score / 10;

		graphics.setClip(0, 0, 208, 208);
		graphics.setClip(scoreX + 9 + 16, scoreY, 9, 14);
		graphics.drawImage(digitImage, scoreX + 16 + 9 - 9 * ones, 34, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, 208, 208);
		graphics.setClip(scoreX + 16, scoreY, 9, 14);
		graphics.drawImage(digitImage, scoreX + 16 - 9 * tens, 34, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, 208, 208);
	}

	public final void handleSelfInfo(String message) {
		MainCanvas.menuScreen.busy = false;
		MainCanvas.lobby = null;
		Vector parts = new Vector();
		int start = 0;
		for (int i = 0; i < message.length(); i++) {
			if (message.charAt(i) == ' ') {
				parts.addElement(message.substring(start, i));
				start = i + 1;
			}
		}
		parts.addElement(message.substring(start));
		// The avatar code's first digit times 9 plus the remaining digits; "25" gives 2*9+5 = 23,
		// which is stored in slot 0 for the local player.
		avatarIds[0] = Integer.parseInt(String.valueOf(parts.elementAt(1)).substring(0, 1)) * 9
				+ Integer.parseInt(String.valueOf(parts.elementAt(1)).substring(1));
		playerNames[0] = String.valueOf(parts.elementAt(2));
	}

	private void drawWaiting(Graphics graphics) {
		String msg;
		// The prompt appears only while no opponent name is known; two lines are centred on x=104,
		// one above and one below y=104.
		if (playerNames[1] == null) {
			msg = "请等待别的朋友加入游戏";
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(104 - MainCanvas.font.stringWidth(msg) / 2, 104 - MainCanvas.fontHeight, MainCanvas.font.stringWidth(msg), MainCanvas.fontHeight);
			graphics.setColor(0);
			graphics.drawString(msg, 104 - MainCanvas.font.stringWidth(msg) / 2, 104 - MainCanvas.fontHeight,
					Graphics.TOP | Graphics.LEFT);
			msg = "按左键小菜单可边打边聊";
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(104 - MainCanvas.font.stringWidth(msg) / 2, 104, MainCanvas.font.stringWidth(msg), MainCanvas.fontHeight);
			graphics.setColor(0);
			graphics.drawString(msg, 104 - MainCanvas.font.stringWidth(msg) / 2, 104,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	private void drawScores(Graphics gfx, int x, int leftY, int rightY) {
		// The left score text ends at x, so it slides in with the left avatar.
		gfx.drawString("(" + leftScore + "分", x
						- MainCanvas.font.stringWidth("(" + leftScore + "分"), leftY + 16,
				Graphics.TOP | Graphics.LEFT);

		int leftWidth = 0;
		int rightWidth = 0;
		for (int i = 0; i < leftPhiz.length; i++) {
			char first;
			if (leftPhiz[i] != null) {
				// An emoticon code's first character counts as 0 to 9 when it is a digit. From 'a'
				// upward, subtracting 'W' maps 'a' to 10. The icon index is that value*9 plus the
				// second digit: "a3" gives 10*9+3 = 93.
				if ((first = leftPhiz[i].charAt(0)) >= 'a') {
					first = (char) (first - 'W');
				} else {
					first = (char) (first - '0');
				}
				MainCanvas.drawIcon(gfx, x + i
						* 16, leftY + 16, first
						* 9 + (leftPhiz[i].charAt(1) - 48));
				// The width tracks the last filled slot, so ")" is placed after the final icon.
				leftWidth = 16 * (i + 1);
			}
			// rightPhiz is read at the same index because both arrays have five slots.
			if (rightPhiz[i] != null) {
				if ((first = rightPhiz[i].charAt(0)) >= 'a') {
					first = (char) (first - 'W');
				} else {
					first = (char) (first - '0');
				}
				MainCanvas.drawIcon(gfx, 208 - x
								+ MainCanvas.font.stringWidth("(" + rightScore + "分")
								+ 16 * i, rightY + 16,
						first * 9 + (rightPhiz[i].charAt(1) - 48));
				rightWidth = 16 * (i + 1);
			}
		}
		gfx.drawString(")", x + leftWidth, leftY + 16,
				Graphics.TOP | Graphics.LEFT);
		// A right score equal to "r" hides the right score text and its closing bracket; the right
		// icons are still drawn.
		if (!rightScore.equals("r")) {
			gfx.drawString("(" + rightScore + "分", 208 - x, rightY
					+ 16, Graphics.TOP | Graphics.LEFT);
			gfx
					.drawString(
							")",
							208
									- x
									+ MainCanvas.font
									.stringWidth("("
											+ rightScore + "分")
									+ rightWidth, rightY + 16,
							Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * WAITING_STATE is kept apart from the animation and board values 1 to 3.
	 */
	private static final int WAITING_STATE = 100;

	private Image backgroundImage;
	private Image soldierImage;
	private Image vsImage;
	private Image endImage;
	private Image digitImage;
	private int boardX = 0;
	private int boardY = 0;
	private int cursorX = 0;
	private int cursorY = 0;
	/**
	 * Field initialisers run in order, so both previous-cursor fields start at 0.
	 */
	private int prevCursorX = cursorX;
	private int prevCursorY = cursorY;
	private boolean gameOver = false;
	public boolean needsRedraw = true;
	public int cursorColor;
	public int[] board = new int[64];
	public int currentPlayer;
	public int myColor;
	public int movesLeft;
	/**
	 * stage: 40 after reset, 4 while one side must pass, 10, 20 or 30 once the game has ended.
	 */
	private int stage;
	public int blackCount;
	public int whiteCount;
	public int turnResult;
	public int waitingForOpponent;
	public int[] avatarIds = new int[2];
	/**
	 * state: waitingState, then 1 and 2 for the intro, then 3 for the board.
	 */
	private int state;
	private int animOffset;
	public String[] playerNames = new String[2];
	public boolean myTurn;
	public boolean flipped = false;
	private int gameResult;
	private boolean showEndPrompt;
	/**
	 * True when the move being made came from a local key press; handlePlace clears it.
	 */
	public boolean isHost;
	public boolean opponentTurn;
	public int waitingState = WAITING_STATE;
	private String finalScore;
	public int tipX = 208;
	public Vector tips = new Vector();
	private String leftScore = "";
	private String rightScore = "";
	/**
	 * Five emoticon slots per side, filled by "<*>phiz" messages and drawn by drawScores.
	 */
	private String[] leftPhiz = new String[5];
	private String[] rightPhiz = new String[5];
}
