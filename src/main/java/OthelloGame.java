/*
 * Runs a two-player networked Othello match on a 128x149 screen. Text messages pass through
 * processMessages and handleMessage, which set up a match, apply the remote player's moves and
 * record the outcome, while handleKey moves a cursor and places the local player's piece. Both
 * kinds of move go through tryPlace: canPlace checks the cell, flipPieces turns captured pieces,
 * and updateCounts recounts and, through checkMobility, decides whether the turn passes, comes
 * back or the game ends. The board is a 64-int array indexed row*8+col holding 1, -1 or 0, and
 * currentPlayer is the value being placed. paint draws by stage (waiting screen, intro stages 1
 * and 2, board at stage 3) plus a scrolling tip ticker, and several drawing steps advance state,
 * so repaints drive the animations.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 黑白棋游戏控制类。
 */
public final class OthelloGame implements GameListener {
  /**
   * Pixel offset of the intro animation; it grows on each intro paint and goes back to 0 when an
   * intro stage ends.
   */
  private int animOffset;

  /**
   * Outcome frame picked by drawResult: 0 after a lose message, 1 after a win message, 2 after a
   * ping message.
   */
  private int result;

  /**
   * Left edge of the board grid; initGame sets (20, 30), so eight 11-pixel cells span x 20 to 107
   * and y 30 to 117.
   */
  private int boardX;

  private int boardY;

  /**
   * Set only by the win, lose and ping messages and cleared by initGame; while true, handleKey
   * ignores board keys and paint shows the result.
   */
  private boolean gameOver;

  /**
   * Strip of 11-pixel piece frames; callers clip to one cell and shift the image so the frame at
   * offset 0 shows value -1 and the frame at offset 11 shows value 1.
   */
  private Image pieceImage;

  private Image background;

  private Image vsImage;

  private Image endImage;

  public int lineColor;

  /**
   * Row-major cells, index = row*8+col; 1 and -1 are the two sides and 0 is empty.
   */
  public int[] board;

  public int movesLeft;

  /** 40：刚开局；4：对方无子可下；10/20/30：胜/负/平 */
  private int turnState;

  /**
   * Value that canPlace tests and flipPieces writes, 1 or -1; checkMobility may negate it as a
   * side effect.
   */
  public int currentPlayer;

  public int myPlayer;

  /**
   * Number of value-1 cells, counted by updateCounts whatever myPlayer is; oppCount counts value
   * -1.
   */
  public int ownCount;

  public int oppCount;

  /** 0：当前方可下；1：换对方下；2：双方都无子可下 */
  public int moveState;

  /** 1、2：开场动画；3：对局中；waitingStage：等待对手 */
  private int stage;

  /**
   * Index 0 is the local player (setLocalPlayerInfo), index 1 the opponent (match-start message);
   * playerNames uses the same indices, and a null opponent name means nobody has joined.
   */
  public int[] avatarIds;

  private int cursorX;

  private int cursorY;

  public String[] playerNames;

  /**
   * Gates handleKey: board keys act only while this is true and gameOver is false.
   */
  public boolean myTurn;

  /**
   * True when the match-start message gave this device a value other than 1; paint then swaps the
   * header pieces and score positions.
   */
  public boolean secondPlayer;

  /**
   * Tells tryPlace whether the move came from this device's keys, and so whether to send it;
   * handleKey sets it and handleRemotePlace clears it.
   */
  public boolean localMove;

  /**
   * Only picks the status label; flipped per remote place message and per local move that ends the
   * turn.
   */
  public boolean opponentTurn;

  /**
   * Set by initGame and cleared once drawResult posts the replay dialog, so that dialog appears
   * once per game even though drawResult runs on every paint.
   */
  private boolean promptPending;

  /**
   * Stage value for the waiting screen; 100 keeps it apart from stages 1, 2 and 3.
   */
  public int waitingStage;

  /**
   * Text from a score message; when present, the end dialog shows it in place of the default
   * question. Cleared at match start.
   */
  private String scoreText;

  /**
   * Left x of the tip being scrolled, starting at the right screen edge, 128.
   */
  public int tipX;

  public Vector tips;

  private String myScore;

  private String opponentScore;

  /**
   * Up to five two-character codes per side; drawScores turns each into an icon index.
   */
  private String[] myIcons;

  private String[] opponentIcons;

  public OthelloGame() {
    this.boardX = 0;
    this.boardY = 0;
    this.animOffset = 0;
    this.result = 0;
    this.gameOver = false;
    this.board = new int[64];
    this.cursorX = 0;
    this.cursorY = 0;
    this.myTurn = false;
    this.secondPlayer = false;
    this.promptPending = false;
    this.localMove = false;
    this.waitingStage = 100;
    this.stage = 0;
    this.avatarIds = new int[2];
    this.playerNames = new String[2];
    this.background = null;
    this.pieceImage = null;
    this.vsImage = null;
    this.endImage = null;
    this.tipX = 128;
    this.tips = new Vector();
    this.myScore = "";
    this.opponentScore = "";
    this.myIcons = new String[5];
    this.opponentIcons = new String[5];
    // Any exception here is only printed, and stage then stays 0 instead of the waiting stage.
    try {
      this.loadResources();
      this.initGame();
      MainCanvas.dispatchMessage("z");
      // Registers this instance in MainCanvas.gameScreen; handleMessage clears that field on its
      // exit messages.
      MainCanvas.gameScreen = this;
      this.stage = this.waitingStage;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** 加载并缓存所有图形资源，只在游戏启动时进行 */
  private void loadResources() throws IOException {
    this.lineColor = 15400838;
    this.background = MainCanvas.loadImage("bwbackground");
    this.pieceImage = MainCanvas.loadImage("soldier");
    this.vsImage = MainCanvas.loadImage("vs");
    this.endImage = MainCanvas.loadImage("end");
    MainCanvas.loadImage("wbnum");
  }

  /** 初始化游戏数据 */
  private void resetBoard() {
    // Uses myPlayer as it is at call time; the match-start handler calls initGame before reading
    // the new side and overwrites currentPlayer afterwards.
    this.currentPlayer = this.myPlayer;
    System.out.println("player = " + this.currentPlayer);
    // 60 is the number of empty cells left after the four opening pieces (64 - 4).
    this.movesLeft = 60;
    for (int i = 0; i < 64; ++i) {
      this.board[i] = 0;
    }
    // Opening square: indices 27 (row 3, col 3) and 36 (row 4, col 4) hold -1, and 28 and 35 hold
    // 1.
    this.board[27] = -1;
    this.board[28] = 1;
    this.board[35] = 1;
    this.board[36] = -1;
  }

  /** 初始化一局游戏 */
  private void initGame() {
    // Counts and mobility are computed for the fresh board before the first board frame;
    // updateCounts also requests a repaint.
    this.resetBoard();
    this.updateCounts();
    this.gameOver = false;
    this.promptPending = true;
    this.cursorY = 3;
    this.cursorX = 3;
    // Assigned after updateCounts so that 40 replaces any value it set; paint hides the piece
    // counts while turnState is 40 and lowers it to 39 on the first board frame.
    this.turnState = 40;
    this.boardX = 20;
    this.boardY = 30;
  }

  /** 游戏进行中处理当前用户的输入信息 */
  public final int handleKey(int keyCode) {
    // The menu key works in every state, even when it is not this player's turn.
    if (keyCode == -21) { // 菜单键
      MainCanvas.menuScreen.buildMenu(MainCanvas.getCacheValue("gameS1"), true);
      MainCanvas.instance.repaint();
      return -1000;
    }
    if (!this.gameOver && this.myTurn) {
      switch (keyCode) {
        default:
          break;
        case -20: // 确定
        case '5':
          // Marks the move as local so tryPlace sends it; on an illegal cell tryPlace changes
          // nothing, but updateCounts still recounts and repaints.
          this.localMove = true;
          this.tryPlace(this.cursorX, this.cursorY);
          this.updateCounts();
          return -1000;
        case -1: // 上
        case '2':
          // Adding 7 modulo 8 steps back one cell with wrap-around: row 5 becomes 4 and row 0
          // becomes 7. The x axis works the same way.
          this.cursorY = (this.cursorY + 7) % 8;
          return -1000;
        case -6: // 下
        case '8':
          this.cursorY = (this.cursorY + 1) % 8;
          return -1000;
        case -2: // 左
        case '4':
          this.cursorX = (this.cursorX + 7) % 8;
          return -1000;
        case -5: // 右
        case '6':
          this.cursorX = (this.cursorX + 1) % 8;
          return -1000;
      }
    }

    // Reached only for keys that are unhandled or blocked; cursor moves return earlier without
    // calling this repaint.
    MainCanvas.instance.repaint();
    return -1000;
  }

  /**
   * Messages that handleMessage handles (nonzero result) are removed, and the index advances past
   * unhandled ones, which stay in the vector. A negative result stops the scan right after its
   * removal, leaving later messages queued. The return value is 0 on every path.
   */
  public final byte processMessages(Vector messages) {
    int i = 0;
    while (i < messages.size()) {
      byte handled;
      if ((handled = this.handleMessage((String) messages.elementAt(i))) == 0) {
        ++i;
      } else {
        messages.removeElementAt(i);
        if (handled < 0) {
          break;
        }
      }
    }
    return 0;
  }

  /**
   * 根据接受到的当前用户的输入对当前状态进行修改
   */
  private byte handleMessage(String message) {
    String s = message;
    if (s.startsWith("<*>phiz ")) {
      // 服务器返回的分数信息
      Vector fields = new Vector();
      // Splits on single spaces; fields 1 to 4 are read, so a message with fewer than four spaces
      // makes Vector.elementAt throw ArrayIndexOutOfBoundsException.
      int j = 0;
      for (int i = 0; i < s.length(); ++i) {
        if (s.charAt(i) == ' ') {
          fields.addElement(s.substring(j, i));
          j = i + 1;
        }
      }
      fields.addElement(s.substring(j));
      this.myScore = String.valueOf(fields.elementAt(1));
      this.opponentScore = String.valueOf(fields.elementAt(2));
      String myIconList = String.valueOf(fields.elementAt(3));
      String opponentIconList = String.valueOf(fields.elementAt(4));
      fields.removeAllElements();
      // Splits the icon list on '}'. The size()-1 bound skips the piece after the last '}', at
      // most five codes are kept, and each drops its first two characters. For example,
      // "AAb3}AA05}" yields "b3" and "05". Slots past the new codes keep their earlier values.
      j = 0;
      for (int i = 0; i < myIconList.length(); ++i) {
        if (myIconList.charAt(i) == '}') {
          fields.addElement(myIconList.substring(j, i));
          j = i + 1;
        }
      }
      fields.addElement(myIconList.substring(j));
      for (int i = 0; i < fields.size() - 1 && i < this.myIcons.length; ++i) {
        this.myIcons[i] = String.valueOf(fields.elementAt(i)).substring(2);
      }
      // When the opponent list equals "{@rb}", opponentIcons is left unchanged; both branches
      // report the message as handled.
      if (!opponentIconList.equals("{@rb}")) {
        fields.removeAllElements();
        j = 0;
        for (int i = 0; i < opponentIconList.length(); ++i) {
          if (opponentIconList.charAt(i) == '}') {
            fields.addElement(opponentIconList.substring(j, i));
            j = i + 1;
          }
        }
        fields.addElement(opponentIconList.substring(j));
        for (int i = 0; i < fields.size() - 1 && i < this.opponentIcons.length; ++i) {
          this.opponentIcons[i] = String.valueOf(fields.elementAt(i)).substring(2);
        }
        for (int i = 0; i < this.opponentIcons.length; ++i) {
          System.out.println(this.opponentIcons[i]);
        }
        return 1;
      }
      return 1;
    }
    byte handled;
    if (s.startsWith("<*> tip:")) {
      // 8 is the length of the prefix "<*> tip:", so only the tip text is queued.
      this.tips.addElement(s.substring(8, s.length()));
      handled = 1;
    }
    else if (s.equals("<*>win")) {
      this.result = 1;
      this.gameOver = true;
      handled = 1;
    }
    else if (s.endsWith("<*>lose")) {
      this.result = 0;
      this.gameOver = true;
      handled = 1;
    }
    else if (s.startsWith("<*>score ")) {
      // 9 is the length of "<*>score ".
      this.scoreText = s.substring(9);
      handled = 1;
    }
    else if (s.startsWith("<*>1")) {
      this.initGame();
      this.scoreText = null;
      if (s.length() != 4) {
        MainCanvas.menuScreen.busy = false;
        MainCanvas.lobby = null;
        Vector fields = new Vector();
        int j = 0;
        for (int i = 0; i < s.length(); ++i) {
          if (s.charAt(i) == ' ') {
            fields.addElement(s.substring(j, i));
            j = i + 1;
          }
        }
        fields.addElement(s.substring(j));
        this.currentPlayer = Integer.parseInt(String.valueOf(fields.elementAt(3)));
        this.myPlayer = Integer.parseInt(String.valueOf(fields.elementAt(3)));
        // Side 1 moves first, so it gets input and its moves are sent; any other value waits for
        // the opponent.
        if (this.myPlayer == 1) {
          this.myTurn = true;
          this.secondPlayer = false;
          this.opponentTurn = false;
          this.localMove = true;
        }
        else {
          this.myTurn = false;
          this.secondPlayer = true;
          this.opponentTurn = true;
          this.localMove = false;
        }
        s = (String) fields.elementAt(1);
        // Two digit characters combine as first*9+second, e.g. "23" gives 2*9+3 = 21, the same
        // formula as setLocalPlayerInfo.
        this.avatarIds[1] = (s.charAt(0) - '0') * 9 + s.charAt(1) - '0';
        this.playerNames[1] = String.valueOf(fields.elementAt(2));
        // Stage 1 starts the intro animation in drawIntro.
        this.stage = 1;
        handled = 1;
      }
      else {
        this.stage = this.waitingStage;
        this.playerNames[1] = null;

        handled = 1;
      }
    }
    else if (s.endsWith("<*>ping")) {
      this.result = 2;
      System.out.println("<*>ping");
      this.gameOver = true;
      handled = 1;
    }
    else if (s.equals("<*>x")) {
      MainCanvas.menuScreen.busy = false;
      MainCanvas.gameScreen = null;
      System.gc();
      // The -1 makes processMessages stop after removing this message, because this screen is now
      // detached.
      handled = -1;
    }
    else if (s.equals("<*>end")) {
      MainCanvas.dispatchMessage("end");
      handled = 1;
    }
    else if (s.equals("con")) {
      MainCanvas.dispatchMessage("con");
      // Plain "con" forwards and returns to the waiting screen; "<*>con" forwards and detaches
      // gameScreen instead.
      this.stage = this.waitingStage;
      handled = 1;
    }
    else if (s.equals("<*>con")) {
      MainCanvas.dispatchMessage("con");
      MainCanvas.gameScreen = null;
      handled = 1;
    }
    else if (s.startsWith("<*>Q")) {
      MainCanvas.menuScreen.addDialog("<pmg(c:[\u001bexit2]\u7ed3\u675f|[\u001b\u7b49\u5f85])>\u5bf9\u65b9\u9000\u51fa");
      handled = 1;
    }
    else if (s.equals("<*> you")) {
      // Gives the turn back to this device and resets currentPlayer to its side.
      this.myTurn = true;
      this.currentPlayer = this.myPlayer;
      handled = 1;
    }
    else if (s.startsWith("<*> place ")) {
      // The label flips before the move is applied; handleRemotePlace then applies it as a
      // non-local move.
      this.opponentTurn = !this.opponentTurn;
      this.handleRemotePlace(s);
      handled = 1;
    }
    else if (s.equals("<*> online")) {
      MainCanvas.dispatchMessage("<*> online");
      handled = 1;
    }
    else {
      // 0 leaves the message in the caller's vector.
      handled = 0;
    }
    return handled;
  }

  /**
   * 绘制游戏画面
   */
  public final void paint(Graphics g) {
    // Drawing assumes a fixed 128x149 screen; the clip is reset to the full screen before most
    // draws because the cell and piece drawing narrows it.
    g.setClip(0, 0, 128, 149);
    if (this.stage == this.waitingStage) {
      g.drawImage(this.background, 0, 0, 20);
      this.drawAvatars(g);
      g.setClip(0, 0, 128, 149);
      if (this.playerNames[1] == null) {
        String waitText = "请等待别的朋友加入游戏";
        g.setColor(16777215);
        // x = 64 - width/2 centres each line on the screen's middle column; the two lines sit on
        // white strips, one ending at y 74 and one starting there.
        g.fillRect(64 - MainCanvas.font.stringWidth(waitText) / 2, 74 - MainCanvas.fontHeight,
            MainCanvas.font.stringWidth(waitText), MainCanvas.fontHeight);
        g.setColor(0);
        g.drawString(waitText, 64 - MainCanvas.font.stringWidth(waitText) / 2, 74 - MainCanvas.fontHeight, 20);
        String chatHint = "按左键小菜单可边打边聊";
        g.setColor(16777215);
        g.fillRect(
            64 - MainCanvas.font.stringWidth(chatHint) / 2, 74, MainCanvas.font.stringWidth(chatHint),
            MainCanvas.fontHeight);
        g.setColor(0);
        g.drawString(chatHint, 64 - MainCanvas.font.stringWidth(chatHint) / 2, 74, 20);
      }
    }
    else if (this.stage == 3) {
      int i;
      g.setClip(0, 0, 128, 149);
      g.drawImage(this.background, 0, 0, 20);
      g.setClip(0, 0, 128, 149);
      g.setColor(this.lineColor);
      // The cursor outline is 10x10, inside the 11-pixel cell.
      g.drawRect(
          this.boardX + this.cursorX * 11, this.boardY + this.cursorY * 11, 10, 10);
      // Header pieces use clip windows at x 24 and x 93; drawing the image 11 pixels left of a
      // window shows the value-1 frame. The second player gets the offset-0 frame on the left and
      // the value-1 frame on the right, and the first player gets the reverse.
      if (this.secondPlayer) {
        g.setClip(0, 0, 128, 149);
        g.setClip(24, 6, 11, 11);
        g.drawImage(this.pieceImage, 24, 6, 20);
        g.setClip(0, 0, 128, 149);
        g.setClip(0, 0, 128, 149);
        g.setClip(93, 6, 11, 11);
        g.drawImage(this.pieceImage, 82, 6, 20);
        g.setClip(0, 0, 128, 149);
      }
      else {
        g.setClip(0, 0, 128, 149);
        g.setClip(24, 6, 11, 11);
        g.drawImage(this.pieceImage, 13, 6, 20);
        g.setClip(0, 0, 128, 149);
        g.setClip(0, 0, 128, 149);
        g.setClip(93, 6, 11, 11);
        g.drawImage(this.pieceImage, 93, 6, 20);
        g.setClip(0, 0, 128, 149);
      }
      this.drawAvatars(g);
      // j is the row and i the column, as drawCell expects.
      for (int j = 0; j < 8; ++j) {
        for (i = 0; i < 8; ++i) {
          this.drawCell(g, j, i);
        }
      }
      g.setColor(16777215);
      // Counts above 10 are drawn 3 pixels further left, e.g. 12 at x 2 and 9 at x 5. The first
      // player sees value-1 counts on the left; the second player sees them on the right.
      if (this.turnState != 40) {
        g.setColor(16777215);
        if (!this.secondPlayer) {
          if (this.ownCount > 10) {
            g.drawString(Integer.toString(this.ownCount), 2, 23, 20);
          }
          else {
            g.drawString(Integer.toString(this.ownCount), 5, 23, 20);
          }
          if (this.oppCount > 10) {
            g.drawString(Integer.toString(this.oppCount), 113, 23, 20);
          }
          else {
            g.drawString(Integer.toString(this.oppCount), 116, 23, 20);
          }
        }
        else {
          if (this.ownCount > 10) {
            g.drawString(Integer.toString(this.ownCount), 113, 23, 20);
          }
          else {
            g.drawString(Integer.toString(this.ownCount), 116, 23, 20);
          }
          if (this.oppCount > 10) {
            g.drawString(Integer.toString(this.oppCount), 2, 23, 20);
          }
          else {
            g.drawString(Integer.toString(this.oppCount), 5, 23, 20);
          }
        }
      }

      // turnState values 4 and 40 last for a single board frame (4 becomes 3, 40 becomes 39); 10,
      // 20 and 30 are left as they are.
      switch (this.turnState) {
        case 4:
          --this.turnState;
          break;
        case 40:
          --this.turnState;
          break;
      }
      if (this.gameOver) {
        this.drawResult(g);
        // Anchor 33 is BOTTOM|HCENTER, so the text is centred on x 64 with its bottom at y -6.
        g.drawString("游戏结束", 64, -6, 33);
      }
      else {
        g.setClip(0, 0, 128, 149);
        g.setColor(0);
        g.fillRect(41, 3, 46, 19);
        g.setColor(16777215);
        if (this.opponentTurn) {
          g.drawString("对方下", 64, 14, 33);
        }
        else {
          g.drawString("我方下", 64, 14, 33);
        }
      }
    }
    else {
      g.drawImage(this.background, 0, 0, 20);
      if (this.secondPlayer) {
        g.setClip(0, 0, 128, 149);
        g.setClip(24, 6, 11, 11);
        g.drawImage(this.pieceImage, 24, 6, 20);
        g.setClip(0, 0, 128, 149);
        g.setClip(0, 0, 128, 149);
        g.setClip(93, 6, 11, 11);
        g.drawImage(this.pieceImage, 82, 6, 20);
        g.setClip(0, 0, 128, 149);
      }
      else {
        g.setClip(0, 0, 128, 149);
        g.setClip(24, 6, 11, 11);
        g.drawImage(this.pieceImage, 13, 6, 20);
        g.setClip(0, 0, 128, 149);
        g.setClip(0, 0, 128, 149);
        g.setClip(93, 6, 11, 11);
        g.drawImage(this.pieceImage, 93, 6, 20);
        g.setClip(0, 0, 128, 149);
      }
      this.drawIntro(g);
    }
    // Each paint moves the first tip 5 pixels left while tipX > -width; the next paint then resets
    // tipX and drops it. With width 40, it is drawn at x 128, 123, ..., -37 (34 paints), and tipX
    // -42 triggers the removal.
    if (!this.tips.isEmpty()) {
      if (this.tipX > -MainCanvas.font.stringWidth(this.tips.elementAt(0).toString())) {
        g.setClip(0, 0, 128, 149);
        g.setColor(16777215);
        g.fillRect(
            this.tipX, 74 - MainCanvas.fontHeight / 2,
            MainCanvas.font.stringWidth(this.tips.elementAt(0).toString()),
            MainCanvas.fontHeight);
        g.setColor(0);
        g.drawString(
            this.tips.elementAt(0).toString(), this.tipX, 74 - MainCanvas.fontHeight / 2, 20);
        this.tipX -= 5;
      }
      else {
        this.tipX = 128;
        this.tips.removeElementAt(0);
      }
    }
  }

  /** 绘制对战双方头像 */
  private void drawAvatars(Graphics g) {
    // Each avatar is drawn only once its name is known: the local one at (3,3) and the opponent at
    // (109,3).
    if (this.playerNames[0] != null) {
      MainCanvas.drawIcon(g, 3, 3, this.avatarIds[0]);
    }
    if (this.playerNames[1] != null) {
      MainCanvas.drawIcon(g, 109, 3, this.avatarIds[1]);
    }
  }

  /** 绘制开场动画 */
  private void drawIntro(Graphics g) {
    // In stage 1 the local avatar slides right above the vs image, with its name ending at the
    // avatar's x, and the opponent slides left below it, with its name 18 pixels to the right.
    if (this.stage == 1) {
      g.setColor(0, 0, 0);
      this.animOffset += 5;
      MainCanvas.drawIcon(
          g, this.animOffset, (149 - this.vsImage.getHeight()) / 2 - 16 - 10,
          this.avatarIds[0]);
      g.drawString(
          this.playerNames[0], this.animOffset
              - Font.getDefaultFont().stringWidth(this.playerNames[0]), (
                  149 - this.vsImage.getHeight()) / 2
                  - 16 - 10, 20);
      MainCanvas.drawIcon(
          g, 128 - this.animOffset, (149 + this.vsImage.getHeight()) / 2 + 10,
          this.avatarIds[1]);
      g.drawString(
          this.playerNames[1], 128 - this.animOffset + 18, (149 + this.vsImage.getHeight()) / 2 + 10, 20);
      g.drawImage(this.vsImage, (128 - this.vsImage.getWidth()) / 2, (149 - this.vsImage.getHeight()) / 2, 20);
      drawScores(g, this.animOffset, (149 - this.vsImage.getHeight()) / 2 - 16 - 10, (
          149 + this.vsImage.getHeight()) / 2 + 10);
      // 134 is reached after 27 paints (27*5 = 135); the one-second sleep blocks the painting
      // thread before stage 2 starts.
      if (this.animOffset >= 134) {
        try {
          Thread.sleep(1000L);
        }
        catch (Exception localException) {
        }
        this.stage = 2;
        this.animOffset = 0;
      }
    }
    else if (this.stage == 2) {
      // In stage 2 the local avatar moves up-left and the opponent up-right by 3 pixels per paint;
      // 42 is reached after 14 paints, which switches to the board.
      this.animOffset += 3;
      MainCanvas.drawIcon(
          g, 64 - this.animOffset + 10, (149 - this.vsImage.getHeight()) / 2 - 10 - this.animOffset - 10, this.avatarIds[0]);
      MainCanvas.drawIcon(
          g, 64 + this.animOffset - 24, (149 + this.vsImage.getHeight()) / 2 - this.animOffset - 18, this.avatarIds[1]);
      if (this.animOffset >= 42) {
        this.stage = 3;
        this.animOffset = 0;
      }
    }
    else {
      // Other stages place the avatars in the corners, as drawAvatars does.
      if (this.playerNames[0] != null) {
        MainCanvas.drawIcon(g, 3, 3, this.avatarIds[0]);
      }
      if (this.playerNames[1] != null) {
        MainCanvas.drawIcon(g, 109, 3, this.avatarIds[1]);
      }
    }
  }

  /** 绘制战果信息 */
  private void drawScores(Graphics g, int x, int myY, int oppY) {
    // The local text "(" + score + "分" ends at x; icons follow from x in 16-pixel steps, then ")".
    g.drawString(
        "(" + this.myScore + "分",
        x - MainCanvas.font.stringWidth(
            "(" + this.myScore + "分"), myY + 16,
            20);
    int myWidth = 0;
    int oppWidth = 0;
    for (int i = 0; i < this.myIcons.length; ++i) {
      if (this.myIcons[i] != null) {
        char myFirst;
        char myDigit;
        // A first character 'a' or later counts from 10 and a digit counts as itself; the index is
        // first*9 + second digit. "b3" gives 11*9+3 = 102 and "05" gives 5.
        if ((myFirst = this.myIcons[i].charAt(0)) >= 'a') {
          myDigit = (char) (myFirst - 87);
        }
        else {
          myDigit = (char) (myFirst - 48);
        }
        MainCanvas.drawIcon(
            g, x + i * 16, myY + 16, myDigit * 9 + (this.myIcons[i].charAt(1) - 48));
        // Holds the right end of the last non-null slot, so null gaps before it don't move the
        // closing bracket left.
        myWidth = (i + 1) * 16;
      }
      if (this.opponentIcons[i] != null) {
        char oppFirst;
        char oppDigit;
        if ((oppFirst = this.opponentIcons[i].charAt(0)) >= 'a') {
          oppDigit = (char) (oppFirst - 87);
        }
        else {
          oppDigit = (char) (oppFirst - 48);
        }
        // Opponent icons start after the width of the opponent's score text, beginning at 128-x,
        // mirroring the local row.
        MainCanvas.drawIcon(
            g, 128 - x + MainCanvas.font.stringWidth(
                "(" + this.opponentScore + "分") + i * 16, oppY + 16,
                oppDigit * 9 + (this.opponentIcons[i].charAt(1) - 48));
        oppWidth = (i + 1) * 16;
      }
    }
    g.drawString(")", x + myWidth, myY + 16, 20);
    // When opponentScore is "r" the bracketed text is skipped, but the opponent's icons are still
    // drawn above.
    if (!this.opponentScore.equals("r")) {
      g.drawString(
          "(" + this.opponentScore + "分", 128 - x,
              oppY + 16, 20);
      g.drawString(")", 128
          - x + MainCanvas.font.stringWidth(
              "(" + this.opponentScore + "分") + oppWidth, oppY + 16, 20);
    }
  }

  /** 绘制对局结果 */
  private void drawResult(Graphics g) {
    // Clipping selects a frame of endImage. Result 0 shows columns 72 to 143 through a 72-pixel
    // window at x 28. Result 1 shows columns 0 to 71 at the fixed y 56. Result 2 shows columns 144
    // to 243 through a 100-pixel window at x 14.
    if (this.result == 0) {
      g.setClip(0, 0, 128, 149);
      g.setClip(
          28, 74 - this.endImage.getHeight() / 2, 72, 36);
      g.drawImage(this.endImage, -44, 74 - this.endImage.getHeight() / 2, 20);
      g.setClip(0, 0, 128, 149);
    }
    else if (this.result == 1) {
      g.setClip(0, 0, 128, 149);
      g.setClip(
          28, 74 - this.endImage.getHeight() / 2, 72, 36);
      g.drawImage(this.endImage, 28, 56, 20);
      g.setClip(0, 0, 128, 149);
    }
    else if (this.result == 2) {
      g.setClip(0, 0, 128, 149);
      g.setClip(
          14, 74 - this.endImage.getHeight() / 2, 100, 36);
      g.drawImage(this.endImage, -130, 74 - this.endImage.getHeight() / 2, 20);
      g.setClip(0, 0, 128, 149);
    }
    try {
      // Sleeps 500 ms on every paint while the game is over, slowing redraws.
      Thread.sleep(500L);
    }
    catch (Exception e) {
    }
    if (this.promptPending) {
      if (this.scoreText == null) {
        MainCanvas.menuScreen.addDialog("<pmg(c:[\u001bcon]再来|[end]结束)>是否再玩一局?");
      }
      else {
        MainCanvas.menuScreen.addDialog("<pmg(c:[\u001bcon]再来|[end]结束)>" + this.scoreText);
      }
      this.promptPending = false;
    }
  }

  /** 绘制一个棋格 */
  private void drawCell(Graphics g, int row, int col) {
    g.setClip(0, 0, 128, 149);
    // Value 1 shifts the image 11 pixels left to show its frame, and -1 uses offset 0. An empty
    // cell that is legal for currentPlayer gets an X from (3,3) to (7,7) inside the cell,
    // whichever side is to move.
    if (this.board[row * 8 + col] == 1) {
      g.setClip(0, 0, 128, 149);
      g.setClip(this.boardX + col * 11, this.boardY + row * 11, 11, 11);
      g.drawImage(this.pieceImage, this.boardX + col * 11 - 11, this.boardY + row * 11, 20);
      g.setClip(0, 0, 128, 149);
    }
    else if (this.board[row * 8 + col] == -1) {
      g.setClip(0, 0, 128, 149);
      g.setClip(this.boardX + col * 11, this.boardY + row * 11, 11, 11);
      g.drawImage(this.pieceImage, this.boardX + col * 11 + 0, this.boardY + row * 11, 20);
      g.setClip(0, 0, 128, 149);
    }
    else if (this.canPlace(row, col)) {
      g.setColor(0);
      g.drawLine(
          this.boardX + col * 11 + 3, this.boardY + row * 11 + 3, this.boardX
              + col * 11 + 7, this.boardY + row * 11 + 7);
      g.drawLine(
          this.boardX + col * 11 + 7, this.boardY + row * 11 + 3, this.boardX
              + col * 11 + 3, this.boardY + row * 11 + 7);
    }
  }

  /**
   * Recounts both values, then checks mobility for currentPlayer. Both sides stuck ends the game;
   * only the other side able to move sets turnState 4, which tryPlace reads. It requests a repaint
   * on every path.
   */
  private void updateCounts() {
    this.ownCount = 0;
    this.oppCount = 0;
    for (int i = 0; i < 64; ++i) {
      if (this.board[i] == 1) {
        ++this.ownCount;
      }
    }
    for (int i = 0; i < 64; ++i) {
      if (this.board[i] == -1) {
        ++this.oppCount;
      }
    }
    // checkMobility leaves currentPlayer negated when it returns 1.
    this.moveState = this.checkMobility();
    if (this.moveState != 0) {
      if (this.moveState == 2) {
        if (this.ownCount > this.oppCount) {
          MainCanvas.dispatchMessage("<*> win 1");
          this.turnState = 10;
        }
        else if (this.ownCount < this.oppCount) {
          MainCanvas.dispatchMessage("<*> win -1");
          this.turnState = 20;
        }
        else if ((this.ownCount == this.oppCount)
            && ((this.ownCount > 3) || (this.oppCount > 3))) {
          MainCanvas.dispatchMessage("<*> ping");
          this.turnState = 30;
        }
      }
      else if (this.moveState == 1) {
        this.turnState = 4;
      }
    }
    MainCanvas.instance.repaint();
  }

  /**
   * Visits each of the 64 cells once (rows 3 down to 0, then rows 4 to 7) and returns at the first
   * legal cell; the order only affects how soon it stops.
   */
  private boolean hasAnyMove() {
    for (int j = 3; j >= 0; --j) {
      for (int i = 7; i >= 0; --i) {
        if (this.canPlace(j, i)) {
          return true;
        }
      }
    }
    for (int j = 4; j < 8; ++j) {
      for (int i = 0; i < 8; ++i) {
        if (this.canPlace(j, i)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * An empty cell is legal if, in any of the eight directions, one or more non-empty cells that
   * are not currentPlayer run up to a currentPlayer piece; an empty cell or the edge ends a
   * direction. On the opening board with currentPlayer 1, cell (2,3) is legal: index 27 holds -1
   * and index 35 holds 1 at distance 2.
   */
  private boolean canPlace(int row, int col) {
    int index = row * 8 + col;
    boolean result = false;
    if (this.board[index] != 0) {
      return false;
    }
    int right = 1;
    int left = 1;
    int down = 1;
    int up = 1;
    int downRight = 1;
    int upRight = 1;
    int upLeft = 1;
    int downLeft = 1;
    // The column limit (right + col < 8) keeps index + right in the same row. Without it the scan would
    // wrap onto the next row.
    while ((right + col < 8) && (this.board[index + right] != 0)) {
      if (this.board[index + right] == this.currentPlayer) {
        // Distance 1 means an adjacent own piece with nothing between, which does not make this
        // direction legal.
        if (right != 1) {
          result = true;
        }
        break;
      }
      ++right;
    }
    // left <= col keeps index - left at column 0 or higher. The vertical and diagonal scans combine row
    // and column limits in the same way.
    while ((left <= col) && (this.board[index - left] != 0)) {
      if (this.board[index - left] == this.currentPlayer) {
        if (left != 1) {
          result = true;
        }
        break;
      }
      ++left;
    }
    while ((down + row < 8) && (this.board[index + down * 8] != 0)) {
      if (this.board[index + down * 8] == this.currentPlayer) {
        if (down != 1) {
          result = true;
        }
        break;
      }
      ++down;
    }
    while ((up <= row) && (this.board[index - up * 8] != 0)) {
      if (this.board[index - up * 8] == this.currentPlayer) {
        if (up != 1) {
          result = true;
        }
        break;
      }
      ++up;
    }
    while ((downRight + row < 8) && (downRight + col < 8)
        && (this.board[index + downRight * 8 + downRight] != 0)) {
      if (this.board[index + downRight * 8 + downRight] == this.currentPlayer) {
        if (downRight != 1) {
          result = true;
        }
        break;
      }
      ++downRight;
    }
    while ((upRight <= row) && (upRight + col < 8)
        && (this.board[index - upRight * 8 + upRight] != 0)) {
      if (this.board[index - upRight * 8 + upRight] == this.currentPlayer) {
        if (upRight != 1) {
          result = true;
        }
        break;
      }
      ++upRight;
    }
    while ((upLeft <= row) && (upLeft <= col)
        && (this.board[index - upLeft * 8 - upLeft] != 0)) {
      if (this.board[index - upLeft * 8 - upLeft] == this.currentPlayer) {
        if (upLeft != 1) {
          result = true;
        }
        break;
      }
      ++upLeft;
    }
    while ((downLeft + row < 8) && (downLeft <= col)
        && (this.board[index + downLeft * 8 - downLeft] != 0)) {
      if (this.board[index + downLeft * 8 - downLeft] == this.currentPlayer) {
        if (downLeft != 1) {
          result = true;
        }
        break;
      }
      ++downLeft;
    }
    return result;
  }

  /** 游戏状态评估函数 */
  private int checkMobility() {
    if (this.hasAnyMove()) {
      return 0;
    }
    // Tests the other side; currentPlayer stays negated when that side can move, and is restored
    // when neither side can.
    this.currentPlayer = -this.currentPlayer;
    if (this.hasAnyMove()) {
      return 1;
    }
    this.currentPlayer = -this.currentPlayer;
    return 2;
  }

  /** 反转棋子 */
  private void flipPieces(int row, int col) {
    // Expects the cell to have passed canPlace. Each direction finds the nearest own piece across
    // non-empty cells; end stays 1 when none is found or it is adjacent, so the fill loop does
    // nothing. On the opening board, 1 at (2,3) finds index 35 at i = 2 and turns index 27 to 1.
    int index = row * 8 + col;
    this.board[index] = this.currentPlayer;
    int end = 1;
    for (int i = 1; (i + col < 8) && (this.board[index + i] != 0); ++i) {
      if (this.board[index + i] == this.currentPlayer) {
        end = i;
        break;
      }
    }
    for (int i = 1; i < end; ++i) {
      this.board[index + i] = this.currentPlayer;
    }
    end = 1;
    for (int i = 1; (i <= col) && (this.board[index - i] != 0); ++i) {
      if (this.board[index - i] == this.currentPlayer) {
        end = i;
        break;
      }
    }
    for (int i = 1; i < end; ++i) {
      this.board[index - i] = this.currentPlayer;
    }
    end = 1;
    for (int i = 1; (i + row < 8) && (this.board[index + i * 8] != 0); ++i) {
      if (this.board[index + i * 8] == this.currentPlayer) {
        end = i;
        break;
      }
    }
    for (int i = 1; i < end; ++i) {
      this.board[index + i * 8] = this.currentPlayer;
    }
    end = 1;
    for (int i = 1; (i <= row) && (this.board[index - i * 8] != 0); ++i) {
      if (this.board[index - i * 8] == this.currentPlayer) {
        end = i;
        break;
      }
    }
    for (int i = 1; i < end; ++i) {
      this.board[index - i * 8] = this.currentPlayer;
    }
    end = 1;
    for (int i = 1; (i + row < 8) && (i + col < 8) && (this.board[index + i * 8 + i] != 0); ++i) {
      if (this.board[index + i * 8 + i] == this.currentPlayer) {
        end = i;
        break;
      }
    }
    for (int i = 1; i < end; ++i) {
      this.board[index + i * 8 + i] = this.currentPlayer;
    }
    end = 1;
    for (int i = 1; (i <= row) && (i + col < 8) && (this.board[index - i * 8 + i] != 0); ++i) {
      if (this.board[index - i * 8 + i] == this.currentPlayer) {
        end = i;
        break;
      }
    }
    for (int i = 1; i < end; ++i) {
      this.board[index - i * 8 + i] = this.currentPlayer;
    }
    end = 1;
    for (int i = 1; (i <= row) && (i <= col) && (this.board[index - i * 8 - i] != 0); ++i) {
      if (this.board[index - i * 8 - i] == this.currentPlayer) {
        end = i;
        break;
      }
    }
    for (int i = 1; i < end; ++i) {
      this.board[index - i * 8 - i] = this.currentPlayer;
    }
    end = 1;
    for (int i = 1; (i + row < 8) && (i <= col) && (this.board[index + i * 8 - i] != 0); ++i) {
      if (this.board[index + i * 8 - i] == this.currentPlayer) {
        end = i;
        break;
      }
    }
    for (int i = 1; i < end; ++i) {
      this.board[index + i * 8 - i] = this.currentPlayer;
    }
  }

  /** 在 (col, row) 落子，成功时通知对方 */
  private boolean tryPlace(int col, int row) {
    // Flips, then hands the move to the other side before updateCounts, so mobility is checked for
    // the side to move next.
    if (this.canPlace(row, col)) {
      this.flipPieces(row, col);
      --this.movesLeft;
      this.currentPlayer = -this.currentPlayer;
      this.updateCounts();
      // turnState 4 means the side now to move had no legal cell and the turn came back. In that
      // case myTurn is left unchanged and a local move sends only the place message, with no "<*>
      // over".
      if (this.turnState != 4) {
        this.myTurn = false;
        if (this.localMove) {
          // Sends the cursor position; both callers set it to (col, row) before calling.
          MainCanvas.dispatchMessage(buildPlaceMessage(this.cursorX, this.cursorY));
          MainCanvas.dispatchMessage("<*> over");
          this.opponentTurn = !this.opponentTurn;
        }
      }
      else if (this.localMove) {
        MainCanvas.dispatchMessage(buildPlaceMessage(this.cursorX, this.cursorY));
      }
      return true;
    }
    return false;
  }

  /**
   * Produces text such as "<*> place 3,2", which handleRemotePlace parses back into x 3 and y 2.
   */
  private static String buildPlaceMessage(int x, int y) {
    return "<*> place " + x + ',' + y;
  }

  /** 处理收到的对方落子信息 */
  private void handleRemotePlace(String message) {
    // For the second player, the incoming move is applied as side 1.
    if (this.secondPlayer) {
      this.currentPlayer = 1;
    }
    this.localMove = false;
    // 10 is the length of "<*> place "; Integer.parseInt throws NumberFormatException on
    // non-numeric parts, and nothing here catches it.
    message = message.substring(10);
    int x = Integer.parseInt(message.substring(0, message.indexOf(",")));
    int y = Integer.parseInt(message.substring(message.indexOf(",") + 1));
    // Coordinates outside 0 to 7 are dropped before the cursor moves.
    if (x < 0 || x >= 8 || y < 0 || y >= 8) {
      return;
    }
    this.cursorX = x;
    this.cursorY = y;
    this.tryPlace(this.cursorX, this.cursorY);
    // Runs even when tryPlace rejects the move, so counts and mobility are refreshed and a repaint
    // is requested either way.
    this.updateCounts();
  }

  /** 更新本机用户信息 */
  public final void setLocalPlayerInfo(String message) {
    MainCanvas.menuScreen.busy = false;
    MainCanvas.lobby = null;
    Vector fields = new Vector();
    int j = 0;
    for (int i = 0; i < message.length(); ++i) {
      if (message.charAt(i) == ' ') {
        fields.addElement(message.substring(j, i));
        j = i + 1;
      }
    }
    fields.addElement(message.substring(j));
    // The first character of field 1 is multiplied by 9 and the rest is added, e.g. "23" gives
    // 2*9+3 = 21; field 2 becomes the local name.
    this.avatarIds[0] = (Integer.parseInt(
        String.valueOf(fields.elementAt(1)).substring(0, 1))
        * 9 + Integer.parseInt(String.valueOf(fields.elementAt(1)).substring(1)));
    this.playerNames[0] = String.valueOf(fields.elementAt(2));
  }
}
