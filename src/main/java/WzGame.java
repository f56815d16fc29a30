/*
 * Runs one client's screen for a two-player networked game on a 13 by 13 board, drawn into a 128
 * by 149 area. Server text lines go through processMessages, which turns each into board, turn,
 * player and result state held in the fields. paint draws that state in layers on every call and
 * advances the animations and the move timer, which count paint calls. handleKey moves the cursor
 * and, on the player's turn, places a piece and reports it through MainCanvas.dispatchMessage as a
 * letter-coded move. The state field goes from waiting (0) through the player intro (1) and play
 * (2) to a result (3).
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WzGame implements GameListener {
  private Image boardImage, tileImage, blackImage, whiteImage, crossImage, warnImage, cursorImage;
  private Image[] cursorImages = new Image[2];
  /**
   * Indexed [col][row]; 0 is empty, 1 draws the black image and 2 the white one, the same values
   * myColor takes.
   */
  private byte[][] board = new byte[13][13];
  /**
   * Starts at the centre cell (6,6); handleKey keeps both values in 0..12 by wrapping.
   */
  private int cursorCol = 6, cursorRow = 6;
  /**
   * The last move's cell. -50 puts the cross off screen: 16 + (-50) * 8 - 2 = -386.
   */
  private int lastCol = -50, lastRow = -50;
  /**
   * Set to 1 or 2 by "<*>E" and written straight into board when the player places a piece.
   */
  public byte myColor;
  /**
   * showCross stays false until the player first places a piece, so the last-move cross is hidden
   * before then.
   */
  private boolean myTurn = true, showCross;
  /**
   * Icon indices for MainCanvas.drawIcon: [0] is the own side and [1] the opponent, each built as
   * first digit * 9 + second digit, so "23" gives 21.
   */
  public int[] avatars = new int[2];
  /**
   * slideOffset runs 0..16 for the turn banner and slideX drives the intro; countdown counts paint
   * calls, restarts at 600 on each turn change and is shown divided by 10, so 600 displays as 60.
   */
  public int slideOffset, slideX, countdown = 600;
  private int state;
  public String[] names = new String[2];
  /**
   * Set to 1 by "not"; with state 3 it makes any key leave the game and shows the exit prompt.
   */
  public int gameOver;
  public String statusText, exitPrompt = "按任意键退出";
  public byte myId;
  /**
   * Latch for "<*>F" result messages: the first arrival only sets it, and the result is shown on
   * the next pass.
   */
  public int drawRequested;
  /**
   * Text appended to result dialogs; cleared by "<*>C" and set by "<*>score ".
   */
  private String score;
  /**
   * x position of the tip being scrolled; 128 starts it at the right edge.
   */
  public int scrollX = 128;
  public Vector tips = new Vector();
  private String myScoreLabel = "", oppScoreLabel = "";
  /**
   * Up to five two-character codes per side, taken from "<*>phiz " and drawn by drawScores.
   */
  private String[] myMarks = new String[5], oppMarks = new String[5];
  public String waitText = null;

  public WzGame() {
    this.loadImages();
    // Registers itself as MainCanvas.gameScreen; with state 0, paint shows the waiting screen.
    MainCanvas.dispatchMessage("z");
    MainCanvas.gameScreen = this;
    this.state = 0;
  }

  private void loadImages() {
    this.boardImage = MainCanvas.loadImage("board");
    this.tileImage = MainCanvas.loadImage("b");
    this.blackImage = MainCanvas.loadImage("black");
    this.whiteImage = MainCanvas.loadImage("white");
    this.crossImage = MainCanvas.loadImage("redcross");
    this.warnImage = MainCanvas.loadImage("warn");
    this.cursorImage = MainCanvas.loadImage("x");
    this.cursorImages[0] = MainCanvas.loadImage("cursorb");
    this.cursorImages[1] = MainCanvas.loadImage("cursors");
  }

  public final void parseCommand(String command) {
    // Reads fixed positions: the digit at index 11 is this client's id, the digits at 13 and 14
    // form the own icon index, and everything from index 17 is the own name. A shorter string or a
    // non-digit there throws.
    this.myId = (byte) Integer.parseInt(command.substring(11, 12));
    this.avatars[0] = Integer.parseInt(command.substring(13, 14)) * 9
        + Integer.parseInt(command.substring(14, 15));
    this.names[0] = command.substring(17);
  }

  // Handled messages are removed from the queue; a negative result stops processing.
  public final byte processMessages(Vector messages) {
    // index moves only past messages kept in the queue; after a removal the next message shifts
    // into the same index and is read without incrementing.
    int index = 0;

    while (index < messages.size()) {
      byte result;
      if ((result = this.handleMessage((String) messages.elementAt(index))) == 0) {
        ++index;
        continue;
      }

      messages.removeElementAt(index);
      if (result < 0) {
        break;
      }
    }

    return 0;
  }

  // Returns 1 when the message was consumed, 0 when it was not handled here.
  private byte handleMessage(String message) {
    // Needs at least five space-separated fields: a tag, own score label, opponent score label,
    // own mark list and opponent mark list; fewer makes elementAt throw.
    if (message.startsWith("<*>phiz ")) {
      Vector parts = new Vector();
      int start = 0;

      for (int pos = 0; pos < message.length(); ++pos) {
        if (message.charAt(pos) == ' ') {
          parts.addElement(message.substring(start, pos));
          start = pos + 1;
        }
      }

      // The text after the last space is the final field.
      parts.addElement(message.substring(start));
      this.myScoreLabel = String.valueOf(parts.elementAt(1));
      this.oppScoreLabel = String.valueOf(parts.elementAt(2));
      String myMarkList = String.valueOf(parts.elementAt(3));
      String oppMarkList = String.valueOf(parts.elementAt(4));
      parts.removeAllElements();
      start = 0;

      int pos;
      // Mark lists are entries that each end in '}'. The size()-1 bound drops the fragment after
      // the last '}', and substring(2) strips two leading characters, so "{@a4}{@12}" yields "a4"
      // and "12".
      for (pos = 0; pos < myMarkList.length(); ++pos) {
        if (myMarkList.charAt(pos) == '}') {
          parts.addElement(myMarkList.substring(start, pos));
          start = pos + 1;
        }
      }

      parts.addElement(myMarkList.substring(start));

      // At most five entries are kept; slots past the new count keep their earlier values.
      for (pos = 0; pos < parts.size() - 1 && pos < this.myMarks.length; ++pos) {
        this.myMarks[pos] = String.valueOf(parts.elementAt(pos)).substring(2);
      }

      // An opponent list of exactly "{@rb}" leaves oppMarks as they were.
      if (oppMarkList.equals("{@rb}")) {
        return 1;
      } else {
        parts.removeAllElements();
        int oppStart = 0;

        for (pos = 0; pos < oppMarkList.length(); ++pos) {
          if (oppMarkList.charAt(pos) == '}') {
            parts.addElement(oppMarkList.substring(oppStart, pos));
            oppStart = pos + 1;
          }
        }

        parts.addElement(oppMarkList.substring(oppStart));

        for (pos = 0; pos < parts.size() - 1 && pos < this.oppMarks.length; ++pos) {
          this.oppMarks[pos] = String.valueOf(parts.elementAt(pos)).substring(2);
        }

        for (pos = 0; pos < this.oppMarks.length; ++pos) {
          System.out.println(this.oppMarks[pos]);
        }

        return 1;
      }
    } else if (message.startsWith("<*> tip:")) {
      // Queues the text after the 8-character prefix for the scroller in paint.
      this.tips.addElement(message.substring(8, message.length()));
      return 1;
    } else if (message.equals("<*>u")) {
      // Returning 0 leaves this message in the queue.
      return 0;
    } else if (message.equals("con")) {
      MainCanvas.dispatchMessage("con");
      return 1;
    } else if (message.startsWith("<*>o")) {
      // The digit at index 4 picks names[0] or names[1] as the sender; the text from index 5 on
      // becomes a popup after that name, and a digit above 1 throws.
      int sender = Integer.parseInt(message.substring(4, 5));
      MainCanvas.menuScreen.addPopup("<smg>" + this.names[sender] + "\uff1a" + message.substring(5), '0');
      return 1;
    } else if (!message.equals("<*>Q") && !message.equals("<*>x")) {
      if (message.startsWith("<*>R")) {
        // Back to the waiting screen; a null names[1] makes drawWaitingScreen show the
        // wait-for-opponent text and hide the opponent icon.
        this.state = 0;
        this.names[1] = null;
        return 1;
      } else if (message.equals("not")) {
        MainCanvas.dispatchMessage("not");
        this.gameOver = 1;
        return 1;
      } else if (message.equals("<*>end")) {
        MainCanvas.dispatchMessage("end");
        return 1;
      } else if (message.equals("<*>!")) {
        return 1;
      } else if (message.equals("quit")) {
        return 0;
      } else if (message.startsWith("<*>A")) {
        // Each move is three characters: column letter, row letter, piece colour.
        for (int pos = 4; pos + 3 <= message.length(); pos += 3) {
          String move = message.substring(pos, pos + 3);
          // Letters from 'a' give 0..12, so "gg1" sets cell (6,6) to 1. Out-of-range cells are
          // skipped, and the loop bound ignores a trailing move shorter than three characters.
          int col = move.charAt(0) - 97;
          int row = move.charAt(1) - 97;
          if (col < 0 || col >= this.board.length || row < 0 || row >= this.board[col].length) {
            continue;
          }
          this.board[col][row] = (byte) Integer.parseInt(move.substring(2));
          // The last move parsed becomes the position of the red cross.
          this.lastCol = col;
          this.lastRow = row;
        }

        return 1;
      } else {
        if (message.startsWith("<*>C")) {
          // With score cleared, later dialogs have no suffix until a new "<*>score " arrives.
          this.score = null;
          Vector parts = new Vector();
          // Fields start after the 4-character prefix and end at a comma; text after the last
          // comma is dropped, so four commas are needed. "<*>C23,x,05,y," gives own icon 21, name
          // x, opponent icon 5, name y.
          int start = 4;

          for (int pos = 0; pos < message.length(); ++pos) {
            if (message.charAt(pos) == ',') {
              parts.addElement(message.substring(start, pos));
              start = pos + 1;
            }
          }

          this.avatars[0] = Integer.parseInt(String.valueOf(parts.elementAt(0))
              .substring(0, 1))
              * 9
              + Integer.parseInt(String.valueOf(parts.elementAt(0)).substring(1));
          this.avatars[1] = Integer.parseInt(String.valueOf(parts.elementAt(2))
              .substring(0, 1))
              * 9
              + Integer.parseInt(String.valueOf(parts.elementAt(2)).substring(1));
          this.names[0] = String.valueOf(parts.elementAt(1));
          this.names[1] = String.valueOf(parts.elementAt(3));
          return 1;
        } else {
          // Only the own id matches here; "<*>D" with another id falls through every later check,
          // returns 0 and stays queued.
          if (message.equals("<*>D" + this.myId)) {
            this.myTurn = true;
            // Restarts the banner slide and the move timer for this turn.
            this.slideOffset = 0;
            this.countdown = 600;
            return 1;
          }

          if (message.equals("<*>end")) {
            MainCanvas.dispatchMessage("end");
            return 1;
          }

          // New game: resets the cursor, the timer, the last-move cross and the board, and state 1
          // starts the intro. myTurn stays false until a matching "<*>D" arrives.
          if (message.startsWith("<*>E")) {
            this.cursorCol = 6;
            this.cursorRow = 6;
            this.gameOver = 0;
            this.state = 1;
            this.countdown = 600;
            this.myTurn = false;
            this.lastCol = -50;
            this.lastRow = -50;

            for (int col = 0; col < this.board.length; ++col) {
              for (int row = 0; row < this.board[0].length; ++row) {
                this.board[col][row] = (byte) 0;
              }
            }

            // The player whose id follows "E" gets colour 1 (black), so "<*>E1" with myId 1 gives
            // myColor 1.
            if (this.myId == Integer.parseInt(message.substring(4))) {
              this.myColor = (byte) 1;
            } else {
              this.myColor = (byte) 2;
            }

            return 1;
          }

          // The exact "<*>F" must be tested before the startsWith check below, or a draw would be
          // read as a win or loss; it shows the draw (和局) dialog, with score added when known.
          if (message.equals("<*>F")) {
            if (this.score == null) {
              MainCanvas.menuScreen
                  .addDialog("<pmg(c:[\u001bcon]再来|[\u001bnot]结束)>和局");
            } else {
              MainCanvas.menuScreen
                  .addDialog("<pmg(c:[\u001bcon]再来|[\u001bnot]结束)>和局" + this.score);
            }

            return 1;
          }

          if (message.startsWith("<*>F")) {
            // Returning 0 keeps the message in the queue, so it is shown on the next
            // processMessages pass, when drawRequested is 1.
            if (this.drawRequested == 0) {
              this.drawRequested = 1;
              return 0;
            }

            // State 3 stops the countdown and cursor moves and hides the turn banner once gameOver
            // is 1.
            this.state = 3;
            // Length 6 is "<*>F" plus two characters: if the first equals the own id the opponent
            // resigned (对家认输), otherwise the player resigned (你认输了).
            if (message.length() == 6) {
              if (message.substring(4, 5).equals(String.valueOf(this.myId))) {
                if (this.score == null) {
                  MainCanvas.menuScreen
                      .addDialog("<pmg(c:[\u001bcon]再来|[\u001bnot]结束)>对家认输");
                } else {
                  MainCanvas.menuScreen
                      .addDialog("<pmg(c:[\u001bcon]再来|[\u001bnot]结束)>对家认输" + this.score);
                }
              } else if (this.score == null) {
                MainCanvas.menuScreen
                    .addDialog("<pmg(c:[\u001bcon]再来|[\u001bnot]结束)>你认输了");
              } else {
                MainCanvas.menuScreen
                    .addDialog("<pmg(c:[\u001bcon]再来|[\u001bnot]结束)>你认输了" + this.score);
              }
            } else if (message.substring(4).equals(String.valueOf(this.myId))) {
              if (this.score == null) {
                MainCanvas.menuScreen
                    .addDialog("<pmg(c:[\u001bcon]再来|[\u001bnot]结束)>你赢了");
              } else {
                MainCanvas.menuScreen
                    .addDialog("<pmg(c:[\u001bcon]再来|[\u001bnot]结束)>你赢了" + this.score);
              }
            } else if (this.score == null) {
              MainCanvas.menuScreen
                  .addDialog("<pmg(c:[\u001bcon]再来|[\u001bnot]结束)>你输了");
            } else {
              MainCanvas.menuScreen
                  .addDialog("<pmg(c:[\u001bcon]再来|[\u001bnot]结束)>你输了" + this.score);
            }

            // Clears the latch so the next result message is again deferred one pass.
            this.drawRequested = 0;
            return 1;
          }

          if (message.startsWith("<*>score ")) {
            // Everything after the 9-character prefix becomes the dialog suffix.
            this.score = message.substring(9);
            return 1;
          }

          // Any "<*>G" message shows the draw dialog; unlike "<*>F..." it leaves state unchanged.
          if (message.startsWith("<*>G")) {
            if (this.score == null) {
              MainCanvas.menuScreen
                  .addDialog("<pmg(c:[\u001bcon]再来|[\u001bnot]结束)>和局");
            } else {
              MainCanvas.menuScreen
                  .addDialog("<pmg(c:[\u001bcon]再来|[\u001bnot]结束)>和局" + this.score);
            }

            return 1;
          }
        }

        // Unmatched messages stay in the queue.
        return 0;
      }
    } else {
      return 0;
    }
  }

  public final void paint(Graphics graphics) {
    graphics.setClip(0, 0, 128, 149);
    // Layers go back to front: background and board, then pieces and cursor, then overlays. Each
    // overlay method checks state itself, so only the matching ones draw.
    this.drawTile(graphics);
    this.drawPieces(graphics);
    this.drawTurnBanner(graphics);
    this.drawWaitingScreen(graphics);
    this.drawCountdown(graphics);
    this.drawIntro(graphics);
    this.drawPrompt(graphics);
    // Scroll the current tip from right to left, then move on to the next one.
    if (!this.tips.isEmpty()) {
      if (this.scrollX > -MainCanvas.font.stringWidth(this.tips.elementAt(0).toString())) {
        graphics.setClip(0, 0, 128, 149);
        graphics.setColor(16777215);
        graphics.fillRect(
            this.scrollX,
            74 - MainCanvas.fontHeight / 2,
            MainCanvas.font.stringWidth(this.tips.elementAt(0).toString()),
            MainCanvas.fontHeight);
        graphics.setColor(0);
        graphics.drawString(
            this.tips.elementAt(0).toString(),
            this.scrollX,
            74 - MainCanvas.fontHeight / 2,
            20);
        // Moves 5 px per paint: a 40-px tip is drawn 34 times, from 128 down to -37, and is
        // removed when scrollX reaches -42.
        this.scrollX -= 5;
      } else {
        this.scrollX = 128;
        this.tips.removeElementAt(0);
      }
    }
  }

  private void drawTile(Graphics graphics) {
    graphics.setColor(255, 255, 255);
    graphics.fillRect(0, 0, 128, 149);

    // The +1 adds a partly visible tile at each far edge: a 16-px tile gives 9 columns covering
    // 144 px of the 128.
    for (int col = 0; col < 128 / this.tileImage.getWidth() + 1; ++col) {
      for (int row = 0; row < 149 / this.tileImage.getHeight() + 1; ++row) {
        graphics.drawImage(
            this.tileImage,
            col * this.tileImage.getWidth(),
            row * this.tileImage.getHeight(),
            20);
      }
    }

    // The board image is centred in the 128 by 149 area.
    graphics.drawImage(this.boardImage, (128 - this.boardImage.getWidth()) / 2,
        (149 - this.boardImage.getHeight()) / 2, 20);
  }

  private void drawPieces(Graphics graphics) {
    for (int col = 0; col < this.board.length; ++col) {
      for (int row = 0; row < this.board[0].length; ++row) {
        if (this.board[col][row] == 1) {
          // Cells sit on an 8-px grid with each piece's top-left at (12 + 8*col, 23 + 8*row), so
          // cell (6,6) draws at (60,71).
          graphics.drawImage(this.blackImage, 16 + col * 8 - 4, 11 + row * 8 - 4 + 16, 20);
        } else if (this.board[col][row] == 2) {
          graphics.drawImage(this.whiteImage, 16 + col * 8 - 4, 11 + row * 8 - 4 + 16, 20);
        }
      }
    }

    // On the own turn the cursor swaps between two images and shifts one pixel with frameCounter %
    // 2, so it flickers; otherwise a still cursor is drawn.
    if (this.myTurn) {
      graphics.drawImage(
          this.cursorImages[MainCanvas.frameCounter % 2],
          16 + this.cursorCol * 8 - 5 + MainCanvas.frameCounter % 2,
          11 + this.cursorRow * 8 - 5 + MainCanvas.frameCounter % 2 + 16,
          20);
    } else {
      graphics.drawImage(this.cursorImage, 16 + this.cursorCol * 8 - 4,
          11 + this.cursorRow * 8 - 4 + 16, 20);
    }

    if (this.showCross) {
      graphics.drawImage(this.crossImage, 16 + this.lastCol * 8 - 2, 11 + this.lastRow * 8 - 2 + 16,
          20);
    }

  }

  private void drawTurnBanner(Graphics graphics) {
    // Shown in states 1 and 2, and in state 3 until gameOver is 1.
    if ((this.state != 3 || this.gameOver != 1) && this.state != 0) {
      // Rises 4 px per paint and stops at 16, so it settles with its icon at y = 133 after four
      // paints.
      if (this.slideOffset < 16) {
        this.slideOffset += 4;
      }

      graphics.setColor(255, 255, 255);
      graphics.fillRect(20, 149 - this.slideOffset + 4, 48, 12);
      graphics.setColor(0, 0, 0);
      if (this.myTurn) {
        MainCanvas.drawIcon(graphics, 0, 149 - this.slideOffset, this.avatars[0]);
        graphics.drawString("轮到你下", 20, 149 - this.slideOffset + 4, 20);
      } else {
        MainCanvas.drawIcon(graphics, 0, 149 - this.slideOffset, this.avatars[1]);
        graphics.drawString("对手下棋", 20, 149 - this.slideOffset + 4, 20);
      }

    }
  }

  private void drawWaitingScreen(Graphics graphics) {
    if (this.state == 0) {
      // No opponent name yet: two lines, the first ending at y = 74 and the second starting there.
      // waitText is reused to hold each line.
      if (this.names[1] == null) {
        this.waitText = "请等待别的朋友加入游戏";
        graphics.setColor(16777215);
        graphics.fillRect(
            64 - MainCanvas.font.stringWidth(this.waitText) / 2,
            74 - MainCanvas.fontHeight,
            MainCanvas.font.stringWidth(this.waitText),
            MainCanvas.fontHeight);
        graphics.setColor(0);
        graphics.drawString(
            this.waitText,
            64 - MainCanvas.font.stringWidth(this.waitText) / 2,
            74 - MainCanvas.fontHeight,
            20);
        this.waitText = "按左键小菜单可边打边聊";
        graphics.setColor(16777215);
        graphics.fillRect(
            64 - MainCanvas.font.stringWidth(this.waitText) / 2,
            74,
            MainCanvas.font.stringWidth(this.waitText),
            MainCanvas.fontHeight);
        graphics.setColor(0);
        graphics.drawString(
            this.waitText,
            64 - MainCanvas.font.stringWidth(this.waitText) / 2,
            74,
            20);
      } else {
        // Once an opponent is known, a fixed 60 by 20 box centred on (64,74) holds 请等候.
        graphics.setColor(255, 255, 255);
        graphics.fillRect(34, 64, 60, 20);
        graphics.setColor(0, 0, 0);
        graphics.drawString(
            "请等候",
            64 - MainCanvas.font.stringWidth("请等候") / 2,
            74 - MainCanvas.font.getHeight() / 2,
            20);
      }

      // Own icon bottom-left, opponent icon top-right.
      if (this.names[0] != null) {
        MainCanvas.drawIcon(graphics, 0, 133, this.avatars[0]);
      }

      if (this.names[1] != null) {
        MainCanvas.drawIcon(graphics, 88, 0, this.avatars[1]);
      }
    }

  }

  private void drawCountdown(Graphics graphics) {
    if (this.state == 2) {
      // Ticks once per paint in state 2, on either player's turn, and stops at 0.
      if (this.countdown > 0) {
        this.countdown--;
      }

      graphics.setColor(0, 0, 0);
      graphics.drawString(
          String.valueOf(this.countdown / 10),
          78,
          137,
          20);
      // Below 100 (shown as 9 or less) the warning image blinks on even frames.
      if (this.countdown < 100) {
        if (MainCanvas.frameCounter % 2 == 0) {
          graphics.drawImage(
              this.warnImage,
              88,
              149 - this.warnImage.getHeight() + 5,
              20);
        }
      }

      // Time ran out on our turn: give up the game.
      if (this.countdown == 0 && this.myTurn) {
        MainCanvas.dispatchMessage("giveup");
        // Clearing myTurn makes "giveup" go out only once.
        this.myTurn = false;
      }

      // Shows the colour of the side to move: with myColor 1 (black) it is black on the own turn
      // and white on the opponent's.
      if (this.myTurn) {
        if (this.myColor != 1) {
          graphics.drawImage(this.whiteImage, 68, 139, 20);
          return;
        }
      } else if (this.myColor == 1) {
        graphics.drawImage(this.whiteImage, 68, 139, 20);
        return;
      }

      graphics.drawImage(this.blackImage, 68, 139, 20);
    }

  }

  private void drawIntro(Graphics graphics) {
    if (this.state == 1) {
      // Grows 4 per paint: the own icon moves right from the left with its name ending at slideX,
      // and the opponent's moves left from 128 - slideX with its name 16 px to its right.
      this.slideX += 4;
      MainCanvas.drawIcon(graphics, this.slideX, 43, this.avatars[0]);
      graphics.setColor(255, 255, 255);
      graphics.fillRect(
          this.slideX - Font.getDefaultFont().stringWidth(this.names[0]),
          43,
          Font.getDefaultFont().stringWidth(this.names[0]),
          12);
      graphics.setColor(0, 0, 0);
      graphics.drawString(
          this.names[0],
          this.slideX - Font.getDefaultFont().stringWidth(this.names[0]),
          43,
          20);
      MainCanvas.drawIcon(
          graphics,
          128 - this.slideX,
          89,
          this.avatars[1]);
      graphics.setColor(255, 255, 255);
      graphics.fillRect(
          128
              - this.slideX
              + 16,
          89,
          Font.getDefaultFont().stringWidth(this.names[1]),
          12);
      graphics.setColor(0, 0, 0);
      graphics.drawString(
          this.names[1],
          128
              - this.slideX
              + 16,
          89,
          20);
      graphics.setColor(255, 255, 255);
      graphics.fillRect(
          64
              - Font.getDefaultFont().stringWidth("对战")
              / 2,
          74
              - Font.getDefaultFont().getHeight()
              / 2,
          Font.getDefaultFont().stringWidth("对战"),
          12);
      graphics.setColor(0, 0, 0);
      graphics.drawString(
          "对战",
          64
              - Font.getDefaultFont().stringWidth("对战")
              / 2,
          74
              - Font.getDefaultFont().getHeight()
              / 2,
          20);
      // The score rows ride along at the same x as the icons.
      this.drawScores(graphics, this.slideX, 43,
          89);
      // The 22nd paint brings slideX to 88, past 85; play starts and slideX is reset for the next
      // intro.
      if (this.slideX > 85) {
        this.slideX = 0;
        this.state = 2;
      }
    }

  }

  public final int handleKey(int keyCode) {
    // Returns -1000 for every key, except in state 3 before gameOver, where the key code is handed
    // back unchanged.
    int result = -1000;
    if (this.state == 3) {
      if (this.gameOver == 1) {
        // Sends "quit" and clears MainCanvas.gameScreen only if it still points at this screen.
        MainCanvas.dispatchMessage("quit");
        if (MainCanvas.gameScreen == this) {
          MainCanvas.gameScreen = null;
        }

        System.gc();
        return -1000;
      }

      return keyCode;
    } else {
      // Key code -21 opens the menu built from the cached "gameS1" value in states 0 to 2.
      if (keyCode == -21) {
        MainCanvas.menuScreen.buildMenu(MainCanvas.getCacheValue("gameS1"), true);
        return -1000;
      }

      // States 0 and 1 ignore every other key.
      if (this.state != 0 && this.state != 1) {
        int gameAction = MainCanvas.instance.getGameAction(keyCode);
        // The 5 key and -20 place a piece, and every other key moves the cursor.
        if (keyCode != Canvas.KEY_NUM5 && keyCode != -20) {
          // Move the cursor, wrapping around the 13x13 board.
          if (gameAction == Canvas.UP) {
            if (this.cursorRow > 0) {
              --this.cursorRow;
            } else {
              this.cursorRow = 12;
            }
          } else if (gameAction == Canvas.DOWN) {
            if (this.cursorRow < 12) {
              ++this.cursorRow;
            } else {
              this.cursorRow = 0;
            }
          } else if (gameAction == Canvas.LEFT) {
            if (this.cursorCol > 0) {
              --this.cursorCol;
            } else {
              this.cursorCol = 12;
            }
          } else if (gameAction == Canvas.RIGHT) {
            if (this.cursorCol < 12) {
              ++this.cursorCol;
            } else {
              this.cursorCol = 0;
            }
          }

          result = -1000;
        } else {
          // A piece goes down only on the own turn and only on an empty cell; an occupied cell
          // leaves the turn unchanged.
          if (this.myTurn) {
            if (!this.showCross) {
              this.showCross = true;
            }

            if (this.board[this.cursorCol][this.cursorRow] == 0) {
              this.board[this.cursorCol][this.cursorRow] = this.myColor;
              this.lastCol = this.cursorCol;
              this.lastRow = this.cursorRow;
              // Uses the same letter coding as "<*>A": cell (6,6) is sent as "Agg".
              MainCanvas.dispatchMessage("A" + (char) (97 + this.cursorCol) + (char) (97 + this.cursorRow));
              // The turn ends locally; the banner and the timer restart.
              this.myTurn = false;
              this.slideOffset = 0;
              this.countdown = 600;
            }
          }

          result = -1000;
        }
      } else {
        result = -1000;
      }

      return result;
    }
  }

  /**
   * The own label ends at x on row myY + 16, the mark icons follow from x every 16 px, and ")"
   * closes after the last one; the opponent's row mirrors this from 128 - x, after its label.
   */
  private void drawScores(Graphics graphics, int x, int myY, int oppY) {
    int myEnd = 0;
    int oppEnd = 0;
    graphics.drawString(
        "(" + this.myScoreLabel + "分",
        x
            - MainCanvas.font.stringWidth(
                "(" + this.myScoreLabel + "分"),
        myY + 16,
        20);

    int first;
    char digit;
    for (int index = 0; index < this.myMarks.length; ++index) {
      if (this.myMarks[index] != null) {
        // First character is a base-36 digit, second a decimal digit.
        if ((first = this.myMarks[index].charAt(0)) >= 97) {
          // "b3" maps 'b' to 11, giving icon 11*9 + 3 = 102.
          digit = (char) (first - 97 + 10);
        } else {
          digit = (char) (first - 48);
        }

        MainCanvas.drawIcon(
            graphics,
            x + index * 16,
            myY + 16,
            digit * 9 + (this.myMarks[index].charAt(1) - 48));
        // Set by the highest filled slot, so empty slots before it still take space.
        myEnd = (index + 1) * 16;
      }

      if (this.oppMarks[index] != null) {
        if ((first = this.oppMarks[index].charAt(0)) >= 97) {
          digit = (char) (first - 97 + 10);
        } else {
          digit = (char) (first - 48);
        }

        MainCanvas.drawIcon(
            graphics,
            128
                - x
                + MainCanvas.font.stringWidth(
                    "(" + this.oppScoreLabel + "分")
                + index * 16,
            oppY
                + 16,
            digit * 9 + (this.oppMarks[index].charAt(1) - 48));
        oppEnd = (index + 1) * 16;
      }
    }

    graphics.drawString(")", x + myEnd, myY + 16, 20);
    // An opponent label of "r" hides the opponent's label and closing bracket; its mark icons are
    // still drawn.
    if (!this.oppScoreLabel.equals("r")) {
      graphics.drawString(
          "(" + this.oppScoreLabel + "分",
          128 - x, oppY + 16, 20);
      graphics.drawString(")",
          128
              - x
              + MainCanvas.font.stringWidth(
                  "(" + this.oppScoreLabel + "分")
              + oppEnd,
          oppY
              + 16,
          20);
    }

  }

  private void drawPrompt(Graphics graphics) {
    // After "not", with state 3: statusText, when set, goes at y = 137 above the exit prompt on
    // the bottom line.
    if (this.state == 3 && this.gameOver == 1) {
      if (this.statusText != null) {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(
            64
                - MainCanvas.font.stringWidth(this.statusText)
                / 2,
            137,
            MainCanvas.font.stringWidth(this.statusText),
            10);
        graphics.setColor(0, 0, 0);
        graphics.drawString(
            this.statusText,
            64
                - MainCanvas.font.stringWidth(this.statusText)
                / 2,
            137,
            20);
      }

      graphics.setColor(255, 255, 255);
      graphics.fillRect(
          64
              - MainCanvas.font.stringWidth(this.exitPrompt)
              / 2,
          149
              - MainCanvas.fontHeight,
          MainCanvas.font.stringWidth(this.exitPrompt),
          10);
      graphics.setColor(0, 0, 0);
      graphics.drawString(
          this.exitPrompt,
          64
              - MainCanvas.font.stringWidth(this.exitPrompt)
              / 2,
          149
              - MainCanvas.fontHeight,
          20);
    }

  }
}
