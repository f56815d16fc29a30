/*
 * Runs one player's side of a two-player tile-matching duel on an 8x8 board stored row by row in
 * board, where -1 marks an empty cell and -4 a frozen one. Key presses move a wrapping cursor and
 * pair equal tiles. canConnect tries straight, one-turn, two-turn and board-edge routes, and each
 * removed pair raises progress and is reported to the peer through MainCanvas.dispatchMessage.
 * Incoming strings reach handleCommand through processMessages; they start rounds, sync the map
 * and item layouts, and apply effects sent by the opponent's items. paint drives the timed parts:
 * it fires items whose cell was cleared, ends freezes and hints after 33 frames, and steps the
 * intro, tip and result screens, so much of the state only changes while frames are drawn.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LinkGame implements GameListener {
  public byte[] board = new byte[64];        // 地图数据
  public int selectedIndex;     // 第一个选中的图案索引
  public int cursor = 0;        // 光标位置
  public Image tileImage;         // 方块图集
  public Image selectorImage;     // 选中框图集
  public Image itemIconImage;     // 道具图标图集
  /**
   * Scratch array that setupBoard fills with tile values and shuffles before copying them into
   * board.
   */
  public byte[] shuffleBuffer = new byte[64];

  /**
   * Tiles left on the board. removePair lowers it by two per pair, a freshly dealt round resets it
   * to 64, and reshuffleBoard does nothing once it reaches zero.
   */
  private int remainingCount = shuffleBuffer.length;
  private int[] hintResult = new int[1];                                  // 提示的方块对
  private boolean waitingForHint = false;                      // 是否等待显示提示效果
  private int hintFirst;                                   // 提示的第一个方块索引
  private int hintSecond;                                  // 提示的第二个方块索引
  private boolean showResult;                              // 是否显示最终结果
  public int progress = 0;                               // 当前进度
  public int timeLimit = 96;                             // 进度满值
  private int lastTapTime;                                // 上次消除时间
  private int tapTime;                                    // 本次消除时间
  /**
   * Starts above the 2000 ms fast-pair threshold, so the first pair of a session scores 3; it is
   * only recomputed once lastTapTime is non-zero.
   */
  private int tapInterval = 5001;                         // 消除时间间隔
  private int hintCount = 0;                              // 提示使用次数
  private Image winBadgeImage;                     // 胜利标志图
  private Image loseBadgeImage;                    // 失败标志图
  private Image winImage;                          // 获胜图
  private Image loseImage;                         // 失败图
  private Image backgroundImage;                     // 背景图
  private Image numberImage;                      // 数字图
  private Image versusImage;                       // 对战图
  private Image barImage;                    // 进度条图

  public int opponentProgress = 0;                       // 对方进度
  /**
   * Six slots of four ints each. The last int of a slot becomes -1 once its cell is cleared, which
   * stops its icon from being drawn.
   */
  private int[] propertyPairs = new int[24];          // 道具配置 [道具ID, 位置, 目标值, 使用状态]
  /**
   * Indexed by item ID. applyItem clears an entry when the item fires, and loadImages re-enables
   * all nine for the next round.
   */
  private boolean[] itemEnabled = new boolean[9];       // 道具启用状态
  public int[] avatarIds = new int[2];                  // 头像列表
  public String[] playerNames = new String[2];            // 玩家名称列表
  public int resultOffset = 0;                           // 结果动画偏移量
  public boolean playerWon;                                // 玩家是否胜利
  private boolean crossFreezeActive = false;                     // 是否处于十字冻结
  private boolean swapPending = false;                    // 是否需要放置新增图案
  private boolean confusionActive = false;                   // 是否处于光标混乱
  /**
   * Fifteen cells: the centre's whole column plus the other seven cells of its row, filled by
   * startCrossFreeze.
   */
  public int[] crossCells = new int[15];      // 十字冻结范围位置
  /**
   * The value -10 in slot 0 means nothing is waiting to be restored; restoreCrossCells tests only
   * that slot.
   */
  private byte[] boardBackup = new byte[15];      // 冻结前数据备份
  private int swapFirst = -1;                           // 第一个变化的方块索引
  private int swapSecond = -1;                          // 第二个变化的方块索引
  private byte swapRandom = 0;                            // 随机生成的图案
  private int stunStart = 0;                         // 不能移动开始帧
  private int confusionStart = 0;                           // 光标混乱开始帧
  private int crossFreezeCount = 0;                           // 十字冻结使用次数
  private String[] itemNames = new String[] {        // 道具名称表
    "炸弹", "3秒不能移动", "强制重排图案", "增加一对图案",
    "十字冻结", "光标混乱", "排序", "指南针", "得分倍增"
  };
  private String[] itemMessages = new String[] {  // 道具提示消息
    "一对图案被炸掉", "对方3秒不能动", "强制重排图案", "对方增加图象",
    "对方十字冻结", "对方光标混乱", "对方重排图案", "出现3秒提示", "自己得分加倍"
  };
  private int textOffset;                            // 文字偏移量
  private boolean tipShowing;                             // 是否显示道具名称
  private boolean messageShowing;                             // 是否显示提示消息
  public int messageIndex;                             // 当前提示消息索引
  private int crossFreezeStart;                            // 十字冻结开始帧
  private boolean swapDone;                               // 新增图案是否已放置
  private boolean swapRequested;                               // 是否请求新增图案
  private int cellX;                                // 临时X坐标
  private int cellY;                                // 临时Y坐标
  public int refreshCount = 0;                           // 重排次数
  private int lastLinkFrom = -1;                         // 上次连接起点
  private int lastLinkTo = -1;                           // 上次连接终点
  private boolean linkSpecial;                             // 是否快速连击
  private int messageStart;                         // 消息开始帧
  private int hintStart;                         // 提示开始帧
  private int failedFirst = -1;                         // 被炸掉的第一个方块
  private int failedSecond = -1;                        // 被炸掉的第二个方块
  private int failedStart;                          // 炸掉效果开始帧
  private boolean queuedMessage;                               // 是否排队消息
  private int queuedIndex;                              // 排队消息索引
  private boolean gameOverPending;                             // 游戏结束待处理
  private int messageKind;                              // 消息类型
  private boolean scoreDirty = false;                              // 分数是否改变
  private int screenState;                              // 屏幕状态
  private int animOffset;                               // 动画偏移量
  public int cellCount;                               // 图案种类数
  private String scoreText;                             // 分数文本
  /**
   * X position of the scrolling tip text. It starts at the right edge (128) and moves 5 px left on
   * each paint.
   */
  public int tipX = 128;
  /**
   * Strings queued by '<*> tip:' commands. paint scrolls only the first one and removes it once it
   * has left the screen.
   */
  public Vector tipQueue = new Vector();
    private String ownScoreText = "";              // 自己分数文本缓存
    private String opponentScoreText = "";             // 对手分数文本缓存

    private String[] ownIcons = new String[5];                 // 自己头像缓存
    private String[] opponentIcons = new String[5];                 // 对手头像缓存

    public String statusText = null;               // 状态文本


  /**
   * Resets round state and loads the images, announces itself with a dispatched message, then
   * registers as the canvas's active game screen so later input and messages reach it.
   */
  public LinkGame()
  {
    loadImages();
    MainCanvas.dispatchMessage("z");
    MainCanvas.gameScreen = this;
  }

  /**
   * Every path returns -1000. The left soft key (-21) opens the in-game menu even while stunned;
   * all other keys are ignored for 33 frames after stunStart.
   */
  public final int handleKey(int keyCode) {
    int actionCode;

    if (keyCode == -21) {
      // 左软键 - 菜单
      MainCanvas.menuScreen.buildMenu(MainCanvas.getCacheValue("gameS1"), true);

      MainCanvas.instance.repaint();
      return -1000;
    }
    if (MainCanvas.frameCounter < this.stunStart + 33) {
      // 不能移动期间忽略按键
      return -1000;
    }

    actionCode = MainCanvas.instance.getGameAction(keyCode);
    if (!this.confusionActive) {
      // 正常模式
      if (actionCode == Canvas.LEFT) {
        // 左
        if (this.cursor % 8 > 0) {
          --this.cursor;
        } else {
          this.cursor += 7;
        }
        MainCanvas.instance.repaint();
        return -1000;
      }
      // Key 1 is read as a raw key code, not a game action. The local reshuffle is allowed once
      // per round (refreshCount), but the refreshtime message is sent either way.
      if (keyCode == Canvas.KEY_NUM1) {
        // '1' - 重排，十字冻结期间不重排，刚结束的冻结先恢复，同对方的重排
        if (this.crossFreezeActive) {
          return -1000;
        }

        // Puts back cells from an expired freeze before shuffling; otherwise the -4 markers would
        // be mixed into the board.
        this.restoreCrossCells();

        if (this.refreshCount < 1) {
          this.reshuffleBoard();
          MainCanvas.dispatchMessage("<*> refreshtime " + refreshCount);
          ++this.refreshCount;
        } else {
          MainCanvas.dispatchMessage("<*> refreshtime " + refreshCount);
        }
        return -1000;
      }
      if (actionCode == Canvas.RIGHT) {
        // 右
        if (this.cursor % 8 < 7) {
          ++this.cursor;
        } else {
          this.cursor -= 7;
        }
        MainCanvas.instance.repaint();
        return -1000;
      }
      if (actionCode == Canvas.UP) {
        // 上
        if (this.cursor / 8 > 0) {
          this.cursor -= 8;
        } else {
          this.cursor = 56 + this.cursor % 8;
        }
        MainCanvas.instance.repaint();
        return -1000;
      }
      if (actionCode == Canvas.DOWN) {
        // 下
        if (this.cursor / 8 < 7) {
          this.cursor += 8;
        } else {
          this.cursor %= 8;
        }
        MainCanvas.instance.repaint();
        return -1000;
      }
      if (actionCode == Canvas.FIRE) {
        // 确认
        if (this.selectedIndex == -1) {
          this.selectedIndex = this.cursor;
          this.getOpenNeighbors(this.selectedIndex);
        } else if (this.canConnect(this.selectedIndex, this.cursor)) {
          // The link ends are stored before removePair, which clears selectedIndex. paint draws
          // the link once and hides the cursor on that frame.
          this.lastLinkFrom = this.selectedIndex;
          this.lastLinkTo = this.cursor;
          // Measures the time between consecutive removals in ms. The millisecond clock is
          // truncated to int, and only differences between readings are used.
          this.tapTime = (int)System.currentTimeMillis();
          if (this.lastTapTime != 0) {
            this.tapInterval = this.tapTime - this.lastTapTime;
          }
          this.removePair();
          // A pair made within 2000 ms of the previous one scores 6 instead of 3 and draws its
          // link in the fast style. For example, removals at t=1000 and t=2500 give an interval of
          // 1500, so +6.
          if (this.tapInterval < 2000) {
            this.linkSpecial = true;
            this.progress += 6;
          } else {
            this.progress += 3;
          }
          // The new progress is sent to the peer from drawScoreBars on the next paint, not here.
          this.scoreDirty = true;
          this.lastTapTime = (int)System.currentTimeMillis();
          this.waitingForHint = false;
          this.selectedIndex = -1;
        } else {
          // A second pick that cannot connect becomes the new anchor instead of cancelling the
          // selection.
          this.selectedIndex = this.cursor;
        }
        MainCanvas.instance.repaint();
        return -1000;
      }
    } else {
        // 光标混乱模式，方向相反
        if (MainCanvas.frameCounter >= this.confusionStart + 33) {
            this.confusionActive = false;
        }

      // Mirror of the normal moves: each direction action runs the opposite move. Key 1 has no
      // effect in this mode.
      if (actionCode == Canvas.RIGHT) {
        // 右键向左移
        if (this.cursor % 8 > 0) {
          --this.cursor;
        } else {
          this.cursor += 7;
        }
        MainCanvas.instance.repaint();
        return -1000;
      }
      if (actionCode == Canvas.LEFT) {
        // 左键向右移
        if (this.cursor % 8 < 7) {
          ++this.cursor;
        } else {
          this.cursor -= 7;
        }
        MainCanvas.instance.repaint();
        return -1000;
      }
      if (actionCode == Canvas.DOWN) {
        // 下键向上移
        if (this.cursor / 8 > 0) {
          this.cursor -= 8;
        } else {
          this.cursor = 56 + this.cursor % 8;
        }
        MainCanvas.instance.repaint();
        return -1000;
      }
      if (actionCode == Canvas.UP) {
        // 上键向下移
        if (this.cursor / 8 < 7) {
          this.cursor += 8;
        } else {
          this.cursor %= 8;
        }
        MainCanvas.instance.repaint();
        return -1000;
      }
      if (actionCode == Canvas.FIRE) {
        // 确认
        if (this.selectedIndex == -1) {
          this.selectedIndex = this.cursor;
          this.getOpenNeighbors(this.selectedIndex);
        } else {
          // Unlike normal mode, a failed second pick clears the selection. No link is drawn
          // because lastLinkFrom is not set.
          if (this.canConnect(this.selectedIndex, this.cursor)) {
            this.tapTime = (int)System.currentTimeMillis();
            if (this.lastTapTime != 0) {
              this.tapInterval = this.tapTime - this.lastTapTime;
            }
            this.removePair();
            if (this.tapInterval < 2000) {
              this.progress += 6;
            } else {
              this.progress += 3;
            }
            this.scoreDirty = true;
            this.lastTapTime = (int)System.currentTimeMillis();
            this.waitingForHint = false;
          }
          this.selectedIndex = -1;
        }
        MainCanvas.instance.repaint();
        return -1000;
      }
    }
    MainCanvas.instance.repaint();
    return -1000;
  }

  /**
   * Feeds each queued string to handleCommand. A result of 0 leaves the string in the vector for a
   * later pass, a non-zero result removes it, and a negative result (from '<*>x') stops the pass.
   * Removing an element shifts the next one into the same slot, so index only advances on 0. The
   * method always returns 0.
   */
  public final byte processMessages(Vector messages) {
    int result;
    int index = 0;
    while (index < messages.size()) {
      result = this.handleCommand((String)messages.elementAt(index));
      if (result != 0) {
        messages.removeElementAt(index);
        if (result < 0) {
          break;
        }
      } else {
        ++index;
      }
    }
    return 0;
  }

  /**
   * Screen state 100 is the waiting room, 1 and 2 are the intro animation, and 3 is play. Drawing
   * uses a 128x149 area with 12 px cells whose top-left corner is at column*12+15, row*12+18.
   */
  public final void paint(Graphics g)
  {
      switch(this.screenState) {
          case 100:
              g.setClip(0, 0, 128, 149);
              g.drawImage(this.backgroundImage, 0, 0, 20);
              drawScoreBars(g);
              drawIntro(g);
              drawWaitingHint(g);
              break;
          default:
              g.setClip(0, 0, 128, 149);
              g.drawImage(this.backgroundImage, 0, 0, 20);
              drawPlayerNames(g);

              g.setClip(0, 0, 128, 149);
              if(this.screenState == 3) {
                  // 地图初始化完成，绘制游戏场景
                  g.setClip(0, 0, 128, 149);
                  g.setColor(16777215);
                  g.fillRect(31, 127, 67, 14);

                  // 检查并激活道具
                  int itemIdx;
                  // Fires each enabled item whose cell has been emptied. applyItem disables the
                  // item so it does not repeat on the next frame; an item on cell 20 fires on the
                  // first paint after the tile at 20 is removed.
                  for(itemIdx = 0; itemIdx < this.propertyPairs.length / 4; ++itemIdx) {
                      if(this.board[this.propertyPairs[itemIdx * 4 + 1]] == -1 && this.itemEnabled[this.propertyPairs[itemIdx * 4]]) {
                          this.applyItem(this.propertyPairs[itemIdx * 4]);
                      }
                  }

                  // 恢复冻结区域
                  this.restoreCrossCells();

                  int j;
                  // Tiles are drawn from the last cell to the first. The tile strip is vertical,
                  // so value v is shown by shifting the image up 12*v px inside the cell clip.
                  // Empty (-1) and frozen (-4) cells are left blank here.
                  for(itemIdx = this.board.length - 1; itemIdx >= 0; --itemIdx) {
                      this.cellX = itemIdx % 8 * 12 + 15;
                      this.cellY = itemIdx / 8 * 12 + 18;
                      g.setClip(this.cellX, this.cellY, 12, 12);
                      if(this.board[itemIdx] != -1 && this.board[itemIdx] != -4) {
                          g.setClip(this.cellX, this.cellY, 12, 12);
                          g.drawImage(this.tileImage, this.cellX, this.cellY - 12 * this.board[itemIdx], 20);
                      }

                      // An item icon only shows while its cell still holds a tile and the slot's
                      // status is not -1.
                      for(j = 0; j < this.propertyPairs.length / 4; ++j) {
                          if(itemIdx == this.propertyPairs[j * 4 + 1] && this.board[this.propertyPairs[j * 4 + 1]] != -1 && this.propertyPairs[j * 4 + 3] != -1) {
                              this.drawSmallIcon(g, this.propertyPairs[j * 4 + 1] % 8 * 12 + 15, this.propertyPairs[j * 4 + 1] / 8 * 12 + 18, this.propertyPairs[j * 4]);
                          }
                      }

                      // Selection and cursor highlights are skipped on the frame that shows a
                      // fresh link. The cursor alternates between selector frames 1 and 0 on even
                      // and odd frames, so it blinks.
                      if(this.lastLinkFrom == -1) {
                          if(itemIdx == this.selectedIndex && this.selectedIndex != -1) {
                              this.drawSelector(g, this.selectedIndex % 8 * 12 + 15, this.selectedIndex / 8 * 12 + 18, 0);
                          }

                          if(itemIdx == this.cursor) {
                              if(MainCanvas.frameCounter % 2 == 0) {
                                  this.drawSelector(g, this.cursor % 8 * 12 + 15, this.cursor / 8 * 12 + 18, 1);
                              } else {
                                  this.drawSelector(g, this.cursor % 8 * 12 + 15, this.cursor / 8 * 12 + 18, 0);
                              }
                          }
                      }
                  }

                  // Link markers are drawn for one frame only, then cleared.
                  if(this.lastLinkFrom != -1) {
                      this.drawLink(g, this.lastLinkFrom % 8 * 12 + 15, this.lastLinkFrom / 8 * 12 + 18, this.linkSpecial);
                      this.drawLink(g, this.lastLinkTo % 8 * 12 + 15, this.lastLinkTo / 8 * 12 + 18, this.linkSpecial);
                      this.linkSpecial = false;
                      this.lastLinkFrom = -1;
                      this.lastLinkTo = -1;
                  }

                  // 十字冻结效果
                  if(this.crossFreezeActive) {
                      for(itemIdx = 0; itemIdx < this.crossCells.length; ++itemIdx) {
                          g.setClip(this.crossCells[itemIdx] % 8 * 12 + 15, this.crossCells[itemIdx] / 8 * 12 + 18, 12, 12);
                          g.drawImage(this.tileImage, this.crossCells[itemIdx] % 8 * 12 + 15, this.crossCells[itemIdx] / 8 * 12 + 18 - 240, 20);
                      }

                      if(MainCanvas.frameCounter >= this.crossFreezeStart + 33) {
                          this.crossFreezeActive = false;
                      }
                  }

                  // 放置新增图案
                  if(this.swapPending) {
                      this.board[this.swapFirst] = this.swapRandom;
                      this.board[this.swapSecond] = this.swapRandom;
                      this.drawCell(g, this.swapFirst % 8 * 12 + 15, this.swapFirst / 8 * 12 + 18, this.swapRandom);
                      this.drawCell(g, this.swapSecond % 8 * 12 + 15, this.swapSecond / 8 * 12 + 18, this.swapRandom);
                      MainCanvas.dispatchMessage(buildUpdateMessage(this.swapFirst, this.swapSecond, this.board[this.swapFirst], this.board[this.swapSecond]));
                      this.swapPending = false;
                  }

                  // 绘制进度条和文字
                  this.drawScoreBars(g);
                  this.drawTipText(g);

                  // 显示提示效果
                  if(this.waitingForHint && MainCanvas.frameCounter < this.hintStart + 33) {
                      this.drawSelector(g, this.hintSecond % 8 * 12 + 15, this.hintSecond / 8 * 12 + 18, 2);
                      this.drawSelector(g, this.hintFirst % 8 * 12 + 15, this.hintFirst / 8 * 12 + 18, 2);
                  }

                  // 处理新增图案请求
                  if(this.swapRequested && !this.swapDone && this.hasRemainingCells()) {
                      this.prepareSwap();
                      this.swapRequested = false;
                      this.swapDone = true;
                  }

                  // 显示被炸掉方块的效果
                  if(this.failedFirst != -1) {
                      if(MainCanvas.frameCounter < this.failedStart + 11) {
                          g.setClip(0, 0, 128, 149);
                          this.drawSelector(g, this.failedFirst % 8 * 12 + 15, this.failedFirst / 8 * 12 + 18, 3);
                          g.setClip(0, 0, 128, 149);
                          this.drawSelector(g, this.failedSecond % 8 * 12 + 15, this.failedSecond / 8 * 12 + 18, 3);
                      } else {
                          this.failedFirst = -1;
                          this.failedSecond = -1;
                      }
                  }

                  // 显示结果
                  if(this.showResult) {
                      g.setClip(0, 0, 128, 149);
                      this.drawResult(g);
                  }
              } else {
                  // 开场动画
                  g.drawImage(this.backgroundImage, 0, 0, 20);

                  for(int itemIdx = this.board.length - 1; itemIdx >= 0; --itemIdx) {
                      this.cellX = itemIdx % 8 * 12 + 15;
                      this.cellY = itemIdx / 8 * 12 + 15;
                      g.setClip(this.cellX, this.cellY, 16, 16);
                  }

                  this.drawIntro(g);
              }
      }
      // Scrolls the first queued tip from right to left across a white strip centred on y=74, 5 px
      // per paint. Once tipX falls to minus the tip's width, tipX resets to 128 and the tip is
      // dropped. For example, a 40 px tip starting at 128 is drawn on 34 paints.
      if(!this.tipQueue.isEmpty()) {
          if(this.tipX > -MainCanvas.font.stringWidth(this.tipQueue.elementAt(0).toString())) {
              g.setClip(0, 0, 128, 149);
              g.setColor(16777215);
              g.fillRect(this.tipX, 74 - MainCanvas.fontHeight / 2, MainCanvas.font.stringWidth(this.tipQueue.elementAt(0).toString()), MainCanvas.fontHeight);
              g.setColor(0);
              g.drawString(this.tipQueue.elementAt(0).toString(), this.tipX, 74 - MainCanvas.fontHeight / 2, 20);
              this.tipX -= 5;
          } else {
              this.tipX = 128;
              this.tipQueue.removeElementAt(0);
          }
      }

  }

    /**
     * Shown only while no opponent name is known: two lines centred on x=64, just above and just
     * below y=74, each on a white box the width of its text.
     */
    private void drawWaitingHint(Graphics g) {
        if (playerNames[1] == null) {
            statusText = "请等待别的朋友加入游戏";
            g.setColor(16777215);
            g.fillRect(64 - MainCanvas.font.stringWidth(statusText) / 2,
                    74 - MainCanvas.fontHeight,
                    MainCanvas.font.stringWidth(statusText),
                    MainCanvas.fontHeight);
            g.setColor(0);
            g.drawString(statusText, 64 - MainCanvas.font.stringWidth(statusText) / 2,
                    74 - MainCanvas.fontHeight, 20);

            statusText = "按左键小菜单可边打边聊";
            g.setColor(16777215);
            g.fillRect(64 - MainCanvas.font.stringWidth(statusText) / 2,
                    74,
                    MainCanvas.font.stringWidth(statusText),
                    MainCanvas.fontHeight);
            g.setColor(0);

            g.drawString(statusText, 64 - MainCanvas.font.stringWidth(statusText) / 2,
                    74, 20);
        }
    }

    /**
     * Returns 1 when the command was consumed, -1 for '<*>x' to stop processMessages, and 0 when
     * nothing matched. The '<*>t n' effects also return 0 while a result is showing, because they
     * fall through both if-chains, so they stay queued while showResult is set.
     */
    private byte handleCommand(String command)
  {
      int start;
      int pos;
      Vector params;
      // Profile line: space-separated fields 1 and 2 are the own and opponent score texts, and
      // fields 3 and 4 are icon lists.
      if (command.startsWith("<*>phiz ")) {
          params = new Vector();
          start = 0;

          for(pos = 0; pos < command.length(); ++pos) {
              if (command.charAt(pos) == ' ') {
                  params.addElement(command.substring(start, pos));
                  start = pos + 1;
              }
          }

          params.addElement(command.substring(start));

          this.ownScoreText = String.valueOf(params.elementAt(1)); // 自己分数
          this.opponentScoreText = String.valueOf(params.elementAt(2)); // 对手分数
          String ownIcon = String.valueOf(params.elementAt(3)); // 自己头像
          String opponentIcon = String.valueOf(params.elementAt(4)); // 对手头像

          params.removeAllElements();

          start = 0;

          // Icon lists are cut at each '}', and every piece except the trailing one loses its
          // first two characters, so '{@a3}{@12}' yields 'a3' and '12'. A list must hold at most
          // five icons to fit ownIcons.
          for(pos = 0; pos < ownIcon.length(); ++pos) {
              if (ownIcon.charAt(pos) == '}') {
                  params.addElement(ownIcon.substring(start, pos));
                  start = pos + 1;
              }
          }

          params.addElement(ownIcon.substring(start));

          for(pos = 0; pos < params.size() - 1; ++pos) {
              String icon = String.valueOf(params.elementAt(pos)).substring(2);
              this.ownIcons[pos] = icon;

          }

          // The literal '{@rb}' leaves the previous opponent icons untouched.
          if (!opponentIcon.equals("{@rb}")) {
              params.removeAllElements();

              start = 0;

              for(pos = 0; pos < opponentIcon.length(); ++pos) {
                  if (opponentIcon.charAt(pos) == '}') {
                      params.addElement(opponentIcon.substring(start, pos));
                      start = pos + 1;
                  }
              }

              params.addElement(opponentIcon.substring(start));

              for(pos = 0; pos < params.size() - 1; ++pos) {
                  String icon = String.valueOf(params.elementAt(pos)).substring(2);
                  this.opponentIcons[pos] = icon;
              }
              for (int i = 0; i < this.opponentIcons.length; i++) {
                  System.out.println(this.opponentIcons[i]);
              }

          }

          return 1;
      }
      else if (command.startsWith("<*> tip:")) {
          // The text after the eight-character prefix is queued for the scrolling display in
          // paint.
          this.tipQueue.addElement(command.substring(8, command.length()));
          return 1;
      }else if (command.equals("<*>win")) {
          this.playerWon = true;
          this.showResult = true;
          this.progress = 0;
          this.opponentProgress = 0;
          return 1;
      } else if (command.endsWith("<*>lose")) {
          this.playerWon = false;
          this.showResult = true;
            this.progress = 0;
            this.opponentProgress = 0;
          return 1;
      } else if (command.startsWith("<*>1")) {
          this.scoreText = null;
          this.loadImages();
          MainCanvas.dispatchMessage(this.buildMapMessage());
          MainCanvas.dispatchMessage(this.buildPropertyMessage());
          if (command.length() != 4) {
              // 解析对方信息
              params = new Vector();
              start = 0;

              for(pos = 0; pos < command.length(); ++pos) {
                  if (command.charAt(pos) == ' ') {
                      params.addElement(command.substring(start, pos));
                      start = pos + 1;
                  }
              }

              params.addElement(command.substring(start));
              String icon = (String)params.elementAt(1);

              // Icon code: the first digit times 9 plus the rest, so '23' gives 2*9+3 = 21.
              this.avatarIds[1] = Integer.parseInt(icon.substring(0, 1)) * 9 + Integer.parseInt(icon.substring(1));

              this.playerNames[1] = (String)params.elementAt(2);
              this.timeLimit = Integer.parseInt((String)params.elementAt(3));
              int mode = Integer.parseInt((String)params.elementAt(4));
              // Mode 1 only resends the current layout. Any other mode deals a fresh board and
              // item layout here and sends it.
              if (mode == 1) {

                  MainCanvas.dispatchMessage(this.buildMapMessage());
                  MainCanvas.dispatchMessage(this.buildPropertyMessage());
              } else {
                  this.setupBoard();
                  Vector itemPool = new Vector();

                  for(int id = 0; id < 9; ++id) {
                      itemPool.addElement(new Integer(id));
                  }

                  Random random = new Random();

                  // 随机挑选6个道具放到不同的格子上
                  for(int item = 0; item < 6; ++item) {
                      int pick = Math.abs(random.nextInt() % itemPool.size());
                      int itemId = ((Integer)itemPool.elementAt(pick)).intValue();
                      itemPool.removeElementAt(pick);
                      this.propertyPairs[item * 4] = itemId;

                      int position;
                      do {
                          position = Math.abs(random.nextInt() % 64);
                      } while(this.isPositionUsed(position, item));

                      // If the tile value at the chosen cell already belongs to an earlier item, a
                      // new cell is picked from 0..19 until the value is new. This way each item
                      // tracks its own tile value through reshuffles.
                      while(this.isTargetUsed(this.board[position], item)) {
                          position = Math.abs(random.nextInt() % 20);
                      }

                      this.propertyPairs[item * 4 + 1] = position;
                      // Slot layout: item ID, cell, tile value at that cell, and status 0 (the
                      // tile is still on the board).
                      this.propertyPairs[item * 4 + 2] = this.board[position];
                      this.propertyPairs[item * 4 + 3] = 0;
                  }

                  // -10 marks the freeze backup as empty, so restoreCrossCells does nothing.
                  for(int idx = 0; idx < this.boardBackup.length; ++idx) {
                      this.boardBackup[idx] = -10;
                  }

                  this.showResult = false;
                  MainCanvas.dispatchMessage(this.buildMapMessage());
                  MainCanvas.dispatchMessage(this.buildPropertyMessage());
                  this.progress = 0;
                  this.opponentProgress = 0;
                  this.refreshCount = 0;
                  this.remainingCount = 64;
              }

              // The intro animation starts here; drawIntro steps through states 1 and 2 to play
              // state 3.
              this.screenState = 1;
              return 1;
          }
          this.progress = 0;
          this.opponentProgress = 0;
          this.playerNames[1] = null;
          this.screenState = 100;
          return 1;
      } else if (command.startsWith("<*>score ")) {
          // The text after '<*>score ' replaces the default prompt in the result dialog.
          this.scoreText = command.substring(9);
          return 1;
      } else if (command.equals("<*>x")) {
          MainCanvas.menuScreen.busy = false;
          if (MainCanvas.gameScreen == this) {
              MainCanvas.gameScreen = null;
          }

          System.gc();
          return -1;
      } else if (command.equals("<*>t 1")) {
          if (!this.showResult) {
              // t 1: keys are ignored for 33 frames from now.
              this.markStunStart();
              this.tipShowing = true;
              this.messageShowing = false;
              this.queuedMessage = false;
              this.messageStart = MainCanvas.frameCounter;
              this.messageKind = 1;
              return 1;
          }
      } else if (command.equals("<*>t 2")) {
          if (!this.showResult) {
               // t 2: reshuffles unless a freeze is active; a finished freeze is restored first.
               if (this.crossFreezeActive) {
                  return 1;
              }

              this.restoreCrossCells();

              this.reshuffleBoard();
              this.tipShowing = true;
              this.messageShowing = false;
              this.queuedMessage = false;
              this.messageStart = MainCanvas.frameCounter;
              this.messageKind = 2;
              return 1;
          }
      } else if (command.equals("<*>t 3")) {
          if (!this.showResult) {
              // t 3: adds a pair now if an empty cell exists; otherwise swapRequested stays set so
              // paint retries.
              this.swapRequested = true;
              if (this.hasRemainingCells()) {
                  this.prepareSwap();
                  this.swapRequested = false;
              } else {
                  this.swapDone = false;
              }

              this.tipShowing = true;
              this.messageShowing = false;
              this.queuedMessage = false;
              this.messageStart = MainCanvas.frameCounter;
              this.messageKind = 3;
              return 1;
          }
      } else if (command.equals("<*>t 4")) {
          if (!this.showResult) {
              // t 4: freezes a cross only on the first request of a round; loadImages resets
              // crossFreezeCount.
              if (this.crossFreezeCount == 0) {
                  this.startCrossFreeze();
                  ++this.crossFreezeCount;
              } else {
                  this.crossFreezeActive = false;
              }

              this.tipShowing = true;
              this.messageShowing = false;
              this.queuedMessage = false;
              this.messageStart = MainCanvas.frameCounter;
              this.messageKind = 4;
              return 1;
          }
      } else if (command.equals("<*>t 5")) {
          if (!this.showResult) {
              this.startConfusion();
              this.tipShowing = true;
              this.messageShowing = false;
              this.queuedMessage = false;
              this.messageStart = MainCanvas.frameCounter;
              this.messageKind = 5;
              return 1;
          }
      } else if (command.startsWith("<*>s ")) {
          // The opponent's progress, drawn as the right-hand bar.
          this.opponentProgress = Integer.parseInt(command.substring(5));
          return 1;
      }

      if (command.equals("<*>end")) {
          MainCanvas.dispatchMessage("end");
          return 1;
      } else if (command.equals("con")) {
          MainCanvas.dispatchMessage("con");
          return 1;
      } else if (command.startsWith("<*>Q")) {
          MainCanvas.menuScreen.addDialog("<pmg(c:[exit2]结束|[\u001b等待])>对方退出");
          return 1;
      } else if (command.startsWith("<*> map:")) {
          this.applyMapMessage(command);
          return 1;
      } else if (command.startsWith("<*> property:")) {
          this.applyPropertyMessage(command);
          return 1;
      } else if (command.startsWith("<*>znz")) {
          // Compass request: highlights the first connectable pair for 33 frames. hintCount only
          // grows when a pair is found.
          this.waitingForHint = true;
          this.hintStart = MainCanvas.frameCounter;
          this.hintResult = this.findHintPair();
          if (this.hintResult[0] == -3 || this.hintResult[1] == -3) {
              return 1;
          }

          this.hintFirst = this.hintResult[0];
          this.hintSecond = this.hintResult[1];
          ++this.hintCount;
          return 1;
      } else if (command.startsWith("<*>cp")) {
          if (this.crossFreezeActive) {
              return 1;
          }

          this.restoreCrossCells();

          this.reshuffleBoard();
          return 1;
      } else {
          return 0;
      }
  }

    /**
     * Besides loading the images, resets per-round state: the waiting screen (100), no selection
     * or message, one freeze and one compass use available, the result dialog armed, and all nine
     * items re-enabled.
     */
    private void loadImages()
  {
    this.screenState = 100;
    this.crossFreezeCount = 0;
    this.hintCount = 0;
    this.selectedIndex = -1;
    this.textOffset = 0;
    this.messageIndex = -1;
    this.gameOverPending = true;

    // 加载游戏图片
      this.tileImage = MainCanvas.loadImage("llk_llk");
      this.selectorImage = MainCanvas.loadImage("llk_game_selector");
      this.itemIconImage = MainCanvas.loadImage("llk_dj");
      this.backgroundImage = MainCanvas.loadImage("background");
      this.numberImage = MainCanvas.loadImage("llk_numb");
      this.versusImage = MainCanvas.loadImage("vs");

    int i;
    for(i = 0; i < this.itemEnabled.length; ++i) {
      this.itemEnabled[i] = true;
    }

  }

  /**
   * True when one of the first count item slots already sits on position.
   */
  private boolean isPositionUsed(int position, int count)
  {
    int cx = 0;

    while(cx < count) {
      if (this.propertyPairs[cx * 4 + 1] == position) {
        return true;
      }

      ++cx;
    }

    return false;
  }

  /**
   * True when one of the first count item slots already tracks the tile value target.
   */
  private boolean isTargetUsed(int target, int count)
  {
    int cx = 0;

    while(cx < count) {
      if (target == this.propertyPairs[cx * 4 + 2]) {
        return true;
      }

      ++cx;
    }

    return false;
  }


    /**
     * Applies the effect of an item whose cell was cleared. Each case disables its item and shows
     * its itemMessages entry for 33 frames, or queues it if another message is on screen. Only one
     * message can wait, so a later item overwrites queuedIndex. messageIndex is only set when no
     * message is showing, so the current one keeps running.
     */
    private void applyItem(int eventId)
  {
    switch(eventId) {
      case 0:
        // Bomb: removes a random matching pair from the player's own board.
        this.revealHintPair();
        this.itemEnabled[0] = false;
        if (this.messageShowing) {
          this.queuedMessage = true;
          this.queuedIndex = 0;
        }

        this.messageShowing = true;
        this.tipShowing = false;
        this.messageStart = MainCanvas.frameCounter;
        if (this.messageIndex == -1) {
          this.messageIndex = 0;
        }
        break;
      case 1:
        // Effects aimed at the opponent are sent as '<*>t n' commands: 1 stuns, 3 adds a pair, 4
        // freezes a cross and 5 confuses, while case 6 sends 't 2' to reshuffle the opponent.
        MainCanvas.dispatchMessage("<*>t 1");
        this.itemEnabled[1] = false;
        if (this.messageShowing) {
          this.queuedMessage = true;
          this.queuedIndex = 1;
        }

        this.messageShowing = true;
        this.tipShowing = false;
        this.messageStart = MainCanvas.frameCounter;
        if (this.messageIndex == -1) {
          this.messageIndex = 1;
        }
        break;
      case 2:
          // Own reshuffle. While a freeze is active the item stays enabled and the method returns,
          // so it fires again on the next paint once the freeze ends.
          if (crossFreezeActive) {
              return;
          }

          restoreCrossCells();

          reshuffleBoard();
        this.itemEnabled[2] = false;
        if (this.messageShowing) {
          this.queuedMessage = true;
          this.queuedIndex = 2;
        }

        this.messageShowing = true;
        this.tipShowing = false;
        this.messageStart = MainCanvas.frameCounter;
        if (this.messageIndex == -1) {
          this.messageIndex = 2;
        }
        break;
      case 3:
        MainCanvas.dispatchMessage("<*>t 3");
        this.itemEnabled[3] = false;
        if (this.messageShowing) {
          this.queuedMessage = true;
          this.queuedIndex = 3;
        }

        this.messageShowing = true;
        this.tipShowing = false;
        this.messageStart = MainCanvas.frameCounter;
        if (this.messageIndex == -1) {
          this.messageIndex = 3;
        }
        break;
      case 4:
        MainCanvas.dispatchMessage("<*>t 4");
        this.itemEnabled[4] = false;
        if (this.messageShowing) {
          this.queuedMessage = true;
          this.queuedIndex = 4;
        }

        this.messageShowing = true;
        this.tipShowing = false;
        this.messageStart = MainCanvas.frameCounter;
        if (this.messageIndex == -1) {
          this.messageIndex = 4;
        }
        break;
      case 5:
        MainCanvas.dispatchMessage("<*>t 5");
        this.itemEnabled[5] = false;
        if (this.messageShowing) {
          this.queuedMessage = true;
          this.queuedIndex = 5;
        }

        this.messageShowing = true;
        this.tipShowing = false;
        this.messageStart = MainCanvas.frameCounter;
        if (this.messageIndex == -1) {
          this.messageIndex = 5;
        }
        break;
      case 6:
        MainCanvas.dispatchMessage("<*>t 2");
        this.itemEnabled[6] = false;
        if (this.messageShowing) {
          this.queuedMessage = true;
          this.queuedIndex = 6;
        }

        this.messageShowing = true;
        this.tipShowing = false;
        this.messageStart = MainCanvas.frameCounter;
        if (this.messageIndex == -1) {
          this.messageIndex = 6;
        }
        break;
      case 7:
        // Compass: the item is disabled in every case, but a hint only shows when none has been
        // used this round.
        this.itemEnabled[7] = false;
        if (this.hintCount == 0) {
          this.waitingForHint = true;
          this.hintStart = MainCanvas.frameCounter;
          this.hintResult = this.findHintPair();
          if (this.hintResult[0] != -3 && this.hintResult[1] != -3) {
            this.hintFirst = this.hintResult[0];
            this.hintSecond = this.hintResult[1];
            ++this.hintCount;
          }

          if (this.messageShowing) {
            this.queuedMessage = true;
            this.queuedIndex = 7;
          }

          this.messageShowing = true;
          this.tipShowing = false;
          this.messageStart = MainCanvas.frameCounter;
          if (this.messageIndex == -1) {
            this.messageIndex = 7;
          }
        }
        break;
      case 8:
        // Doubles the player's own progress, capped at timeLimit.
        this.doubleScore();
        this.itemEnabled[8] = false;
        if (this.messageShowing) {
          this.queuedMessage = true;
          this.queuedIndex = 8;
        }

        this.messageShowing = true;
        this.tipShowing = false;
        this.messageStart = MainCanvas.frameCounter;
        if (this.messageIndex == -1) {
          this.messageIndex = 8;
        }
    }

  }

    /**
     * Draws tile value image from the vertical tile strip into a 12x12 cell.
     */
    private void drawCell(Graphics graphics, int x, int y, int image)
      {
        graphics.setClip(x, y, 12, 12);
        graphics.drawImage(this.tileImage, x, y - 12 * image, 20);
      }

    /**
     * Item icons sit side by side, 8 px apart, in their strip; a 7x8 clip shows the icon numbered
     * image.
     */
    private void drawSmallIcon(Graphics graphics, int x, int y, int image)
      {
        graphics.setClip(x, y, 7, 8);
        graphics.drawImage(this.itemIconImage, x - 8 * image, y, 20);
      }

    /**
     * Selector frames are stacked vertically: 0 is the selection, 1 the cursor blink, 2 the hint
     * and 3 the bomb flash.
     */
    private void drawSelector(Graphics graphics, int x, int y, int image)
      {
        graphics.setClip(x, y, 12, 12);
        graphics.drawImage(this.selectorImage, x, y - 12 * image, 20);
      }

    /**
     * Builds 64 values in which every kind appears an even number of times, shuffles them and
     * copies them into board.
     */
    private void setupBoard()
  {
    // 初始化缓冲区
    int idx;
    for(idx = 0; idx < this.shuffleBuffer.length; ++idx) {
      this.shuffleBuffer[idx] = 0;
    }

    // 配对逻辑
    byte value;
    // Sixteen kinds with four copies each fill all 64 slots.
    for(value = 0; value < 16; ++value) {
      this.shuffleBuffer[value * 4] = value;
      this.shuffleBuffer[value * 4 + 1] = value;
      this.shuffleBuffer[value * 4 + 2] = value;
      this.shuffleBuffer[value * 4 + 3] = value;
    }

    idx = 0;

    // Each kind past 16 takes the first two copies of group extra. For example, cellCount 18 turns
    // slots 0 and 1 into 16 and slots 4 and 5 into 17, leaving kinds 0 and 1 with two copies each.
    // A cellCount of 16 or less adds nothing.
    for(int extra = 0; extra < this.cellCount - 16; ++extra) {
      this.shuffleBuffer[idx] = (byte)(16 + extra);
      this.shuffleBuffer[idx + 1] = (byte)(16 + extra);
      idx += 4;
    }

    shuffleArray(this.shuffleBuffer);

    // 复制到board
    for(idx = 0; idx < 64; ++idx) {
      this.board[idx] = this.shuffleBuffer[idx];
    }

    System.gc();
  }

  /**
   * Fisher-Yates shuffle from the end: each step swaps slot cx-1 with a random slot in 0..cx-1.
   * The generator is seeded with the current time.
   */
  private static void shuffleArray(byte[] array) {
    Random random = new Random(System.currentTimeMillis());

   int cx;
    for(cx = array.length; cx > 0; --cx) {
      int idx = Math.abs(random.nextInt()) % cx;
      byte temp = array[idx];
      array[idx] = array[cx - 1];
      array[cx - 1] = temp;
    }

    System.gc();
  }

  /**
   * Clears the selected cell and the cursor cell, reports both to the peer as -1, and drops the
   * selection. Callers check canConnect first.
   */
  private void removePair()
  {
    this.board[this.selectedIndex] = -1;
    this.board[this.cursor] = -1;
    MainCanvas.dispatchMessage(buildUpdateMessage(this.selectedIndex, this.cursor, -1, -1));
    this.selectedIndex = -1;
    this.remainingCount -= 2;

    int idx;
    // Each item whose cell is now empty gets status -1, and the property list is resent once for
    // each such slot, including slots cleared earlier.
    for(idx = 0; idx < this.propertyPairs.length / 4; ++idx) {
      if (this.board[this.propertyPairs[idx * 4 + 1]] == -1) {
        this.propertyPairs[idx * 4 + 3] = -1;
        MainCanvas.dispatchMessage(buildPropertyMessage());
      }
    }

  }

    /**
     * Both cells must hold a tile (neither empty -1 nor frozen -4), must be different cells and
     * must share a value. The route checks then run in order and stop at the first success.
     */
    private boolean canConnect(int index, int indexMax)
  {
    if (this.board[index] >= 0 && this.board[indexMax] >= 0) {
      if (index == indexMax) {
        return false;
      } else if (this.board[index] != this.board[indexMax]) {
        return false;
      } else if (this.checkStraightRow(index, indexMax, false)) {
        return true;
      } else if (this.checkStraightColumn(index, indexMax, false)) {
        return true;
      } else if (this.checkOneTurn(index, indexMax)) {
        return true;
      } else if (this.checkTwoTurns(index, indexMax)) {
        return true;
      } else if (this.checkLeftEdgePath(index, indexMax)) {
        return true;
      } else if (this.checkRightEdgePath(index, indexMax)) {
        return true;
      } else if (this.checkLeftColumnPath(index, indexMax)) {
        return true;
      } else {
        return this.checkRightColumnPath(index, indexMax);
      }
    } else {
      return false;
    }
  }

  /**
   * With flag false, tests a direct link between two tiles in the same row; side-by-side cells
   * return true. With flag true, this is one leg of a one-turn route: cells in different rows
   * pass, and cells in a shared row need every cell after index, up to and including indexMax, to
   * be empty.
   */
  private boolean checkStraightRow(int index, int indexMax, boolean flag)
  {
    int min;
    int max;
    if (!flag) {
      min = index > indexMax ? indexMax : index;
      max = index > indexMax ? index : indexMax;
      if (min / 8 != max / 8) {
        return false;
      } else if (this.board[min] != -1 && this.board[max] != -1) {
        ++min;
        if (min == max) {
          return true;
        } else {
          for(; --min < max; ++min) {
            if (this.board[min] != -1) {
              return false;
            }
          }

          return true;
        }
      } else {
        return false;
      }
    } else if (index / 8 != indexMax / 8) {
      return true;
    } else {
      int i;
      if (index < indexMax) {
        for(i = index + 1; i <= indexMax; ++i) {
          if (this.board[i] != -1) {
            return false;
          }
        }

        return true;
      } else {
        for(i = index - 1; i >= indexMax; --i) {
          if (this.board[i] != -1) {
            return false;
          }
        }

        return true;
      }
    }
  }

  /**
   * With flag false, tests a direct link in the same column; cells stacked directly return true.
   * With flag true, cells in different columns pass, and cells in a shared column need every cell
   * from one step past index, up to and including indexMax, to be empty.
   */
  private boolean checkStraightColumn(int index, int indexMax, boolean flag)
  {
    int min;
    int max;
    if (!flag) {
      min = index > indexMax ? indexMax : index;
      max = index > indexMax ? index : indexMax;
      if (min % 8 != max % 8) {
        return false;
      } else if (this.board[min] != -1 && this.board[max] != -1) {
        if (min + 8 == max) {
          return true;
        } else {
          do {
            if (min >= max) {
              return true;
            }

            min += 8;
          } while(this.board[min] == -1);

          return false;
        }
      } else {
        return false;
      }
    } else if (index % 8 != indexMax % 8) {
      return true;
    } else {
      int i;
      if (index < indexMax) {
        for(i = index + 8; i <= indexMax; i += 8) {
          if (this.board[i] != -1) {
            return false;
          }
        }

        return true;
      } else {
        for(i = index - 8; i >= indexMax; i -= 8) {
          if (this.board[i] != -1) {
            return false;
          }
        }

        return true;
      }
    }
  }

  /**
   * Tries both L-shaped routes through the two corners. For min 10 (row 1, col 2) and max 29 (row
   * 3, col 5), cx is 26 (row 3, col 2) and cy is 13 (row 1, col 5). Each corner must itself be
   * empty, because the flag-true legs include their end cell.
   */
  private boolean checkOneTurn(int index, int indexMax)
  {
    int min = index > indexMax ? indexMax : index;
    int max = index > indexMax ? index : indexMax;
    int cx = min % 8 + max / 8 * 8;
    int cy = max % 8 + min / 8 * 8;
    if (this.checkStraightColumn(min, cx, true) && this.checkStraightRow(max, cx, true) && this.board[index] == this.board[indexMax]) {
      return true;
    } else if (this.checkStraightRow(min, cy, true) && this.checkStraightColumn(max, cy, true) && this.board[index] == this.board[indexMax]) {
      return true;
    } else {
      return false;
    }
  }

    /**
     * Collects the empty cells visible in a straight line from each tile. Returns true when any
     * such pair is joined by a clear column (checkColumnPath) or row (checkRowPath), which gives a
     * route with two bends.
     */
    private boolean checkTwoTurns(int index, int indexMax)
    {
      int[] fromNeighbors = this.getOpenNeighbors(index);
      int[] toNeighbors = this.getOpenNeighbors(indexMax);

      for (int cy = 0; cy < fromNeighbors.length; ++cy) {
        for (int lineStart = 0; lineStart < toNeighbors.length; ++lineStart) {
          if (fromNeighbors[cy] != -2 && toNeighbors[lineStart] != -2 && (this.checkColumnPath(fromNeighbors[cy], toNeighbors[lineStart]) || this.checkRowPath(fromNeighbors[cy], toNeighbors[lineStart])) && fromNeighbors[cy] != -2 && toNeighbors[lineStart] != -2) {
            return true;
          }
        }
      }

      return false;
    }

  /**
   * remainingCount clamped to zero.
   */
  private int getRemainingCount() {
    return this.remainingCount > 0 ? this.remainingCount : 0;
  }

  /**
   * Shuffles every cell, empty ones included, so the gaps move too. Does nothing when no tiles are
   * counted as remaining.
   */
  private void reshuffleBoard()
  {
    int remaining = this.getRemainingCount();
    if (remaining > 0) {
      byte[] copy = new byte[64];

      int i;
      for(i = 0; i < copy.length; ++i) {
        copy[i] = this.board[i];
      }

      shuffleArray(copy);

      for(i = 0; i < copy.length; ++i) {
        this.board[i] = copy[i];
      }

      // 道具跟随目标图案移动
      for(i = 0; i < this.propertyPairs.length / 4; ++i) {
        for(int cell = 0; cell < this.board.length; ++cell) {
          if (this.board[cell] == this.propertyPairs[i * 4 + 2]) {
            this.propertyPairs[i * 4 + 1] = cell;
            break;
          }
        }
      }

      // The peer receives the new layout as map and property messages.
      MainCanvas.dispatchMessage(this.buildMapMessage());
     MainCanvas.dispatchMessage(this.buildPropertyMessage());

    }
  }

  /**
   * Returns the empty cells reached by walking up, down, left and right from index, in that order,
   * until a non-empty cell or the board edge, padded with -2. At most 7+7 cells are found, which
   * fits in 18 slots. On an empty board, index 0 yields 8, 16, ..., 56, then 1 to 7.
   */
  private int[] getOpenNeighbors(int index)
  {
   int[] neighbors = new int[18];


    int i;
    for(i = 0; i < neighbors.length; ++i) {
      neighbors[i] = -2;
    }

    int origin = index;
    int cell = index - 8;
    int count = 0;

    while(cell >= origin % 8 && this.board[cell] == -1) {
      neighbors[count] = cell;
      ++count;
      cell -= 8;
    }

    cell = index + 8;

    while(cell <= 56 + origin % 8 && this.board[cell] == -1) {
      neighbors[count] = cell;
      ++count;
      cell += 8;
    }

    cell = index - 1;

    while(cell >= origin - origin % 8 && this.board[cell] == -1) {
      neighbors[count] = cell;
      ++count;
      --cell;
    }

    cell = index + 1;

    while(cell <= origin / 8 * 8 + 7 && this.board[cell] == -1) {
      neighbors[count] = cell;
      ++count;
      ++cell;
    }

    return neighbors;
  }

  /**
   * Same-row test that steps up from the lower index and needs every cell after it, up to and
   * including the higher one, to be empty; the lower endpoint is not checked. Cells in different
   * rows give false.
   */
  private boolean checkRowPath(int index, int indexMax)
  {
    int min = index > indexMax ? indexMax : index;
    int max = index > indexMax ? index : indexMax;
    if (min / 8 != max / 8) {
      return false;
    } else {
      do {
        if (min >= max) {
          return true;
        }

        ++min;
      } while(this.board[min] == -1);

      return false;
    }
  }

  /**
   * Same-column test that needs only the cells strictly between the two to be empty; neither
   * endpoint is checked. Stacked or equal cells return true at once, and 3 and 19 only need cell
   * 11 to be empty.
   */
  private boolean checkColumnPath(int index, int indexMax)
  {
    int min = index > indexMax ? indexMax : index;
    int max = index > indexMax ? index : indexMax;
    if (min % 8 != max % 8) {
      return false;
    } else {
      do {
        if (min + 8 >= max) {
          return true;
        }

        min += 8;
      } while(this.board[min] == -1);

      return false;
    }
  }

    /**
     * Routes that leave the board across row 0 (cells 0 to 7). Two tiles in the top row always
     * link. Otherwise, each tile below row 0 needs an empty top cell in its column and a clear
     * column up to that cell.
     */
    private boolean checkLeftEdgePath(int index, int indexMax)
      {
        if (index == -1 || indexMax == -1) return false;

        if (index < 8 && indexMax < 8) return true;

        if (index < 8 && this.board[indexMax % 8] == -1)
          return checkColumnPath(indexMax % 8, indexMax);

        if (indexMax < 8 && this.board[index % 8] == -1)
          return checkColumnPath(index % 8, index);

        if (index >= 8 && indexMax >= 8 && this.board[index % 8] == -1 && this.board[indexMax % 8] == -1) {
          boolean a = checkColumnPath(indexMax % 8, indexMax);
          boolean b = checkColumnPath(index % 8, index);
          if (a && b) return true;
        }

        return false;
      }

    /**
     * Same as checkLeftEdgePath but for row 7 (cells 56 to 63), with the route going out below the
     * board.
     */
    private boolean checkRightEdgePath(int index, int indexMax)
      {
        if (index == -1 || indexMax == -1) return false;

        if (index / 8 == 7 && indexMax / 8 == 7) return true;

        if (index / 8 == 7 && this.board[indexMax % 8 + 56] == -1)
          return checkColumnPath(indexMax % 8 + 56, indexMax);

        if (indexMax / 8 == 7 && this.board[index % 8 + 56] == -1)
          return checkColumnPath(index % 8 + 56, index);

        if (index / 8 < 7 && indexMax / 8 < 7 && this.board[index % 8 + 56] == -1 && this.board[indexMax % 8 + 56] == -1) {
          boolean a = checkColumnPath(indexMax % 8 + 56, indexMax);
          boolean b = checkColumnPath(index % 8 + 56, index);
          if (a && b) return true;
        }

        return false;
      }

    /**
     * Routes that leave the board across column 0. Two tiles in that column link directly.
     * Otherwise, each other tile needs an empty column-0 cell in its row and a clear run to it,
     * tested with checkBottomPath.
     */
    private boolean checkLeftColumnPath(int index, int indexMax)
      {
        if (index == -1 || indexMax == -1) return false;

        // 都在左边列
        if (index % 8 == 0 && indexMax % 8 == 0) return true;

        // 一个在左边列，另一个畅通
        if (index % 8 == 0 && this.board[indexMax - indexMax % 8] == -1) {
          return checkBottomPath(indexMax - indexMax % 8, indexMax);
        }
        if (indexMax % 8 == 0 && this.board[index - index % 8] == -1) {
          return checkBottomPath(index - index % 8, index);
        }

        // 两个都不在左边列
        if (index % 8 > 0 && indexMax % 8 > 0) {
          if (this.board[index - index % 8] == -1 && this.board[indexMax - indexMax % 8] == -1) {
            boolean a = checkBottomPath(indexMax - indexMax % 8, indexMax);
            boolean b = checkBottomPath(index - index % 8, index);
            if (a && b) return true;
          }
        }

        return false;
      }

    /**
     * Routes that leave the board across column 7. It mirrors checkLeftColumnPath but uses
     * checkRowPath, whose range includes the column-7 cell.
     */
    private boolean checkRightColumnPath(int index, int indexMax)
      {
        if (index == -1 || indexMax == -1) return false;

        // 都在右边列
        if (index % 8 == 7 && indexMax % 8 == 7) return true;

        // 一个在右边列，另一个畅通
        if (index % 8 == 7 && this.board[indexMax / 8 * 8 + 7] == -1) {
          return checkRowPath(indexMax, indexMax / 8 * 8 + 7);
        }
        if (indexMax % 8 == 7 && this.board[index / 8 * 8 + 7] == -1) {
          return checkRowPath(index, index / 8 * 8 + 7);
        }

        // 两个都不在右边列
        if (index % 8 < 7 && indexMax % 8 < 7) {
          if (this.board[indexMax / 8 * 8 + 7] == -1 && this.board[indexMax / 8 * 8 + 7] == -1) {
            boolean a = checkRowPath(indexMax / 8 * 8 + 7, indexMax);
            boolean b = checkRowPath(index / 8 * 8 + 7, index);
            return a && b;
          }
        }

        return false;
      }

    /**
     * Scans pairs i<j in index order and returns the first one that canConnect accepts, or {-3,-3}
     * when none can. This costs up to 2016 canConnect calls.
     */
    private int[] findHintPair()
  {
    int[] pair;
    pair = new int[2];
    pair[0] = -3;
    pair[1] = -3;



    for(int i = 0; i < this.board.length; ++i) {
      for(int j = i + 1; j < this.board.length; ++j) {
        if (this.board[i] != -1 && this.board[j] != -1 && this.canConnect(i, j)) {
          pair[0] = i;
          pair[1] = j;
          return pair;
        }
      }
    }

    return pair;
  }

  /**
   * Same-row test that walks down from the higher index: every cell below it, down to and
   * including the lower one, must be empty; the higher endpoint is not checked. Cells in different
   * rows give false.
   */
  private boolean checkBottomPath(int index, int indexMax)
  {
    int min = index > indexMax ? indexMax : index;
    int max = index > indexMax ? index : indexMax;
    if (min / 8 != max / 8) {
      return false;
    } else {
      do {
        if (min >= max) {
          return true;
        }

        --max;
      } while(this.board[max] == -1);

      return false;
    }
  }

  /**
   * Bars grow upward from y 108 and are at most 94 px tall, with height = progress*94/timeLimit;
   * 48 of 96 gives 47 px starting at y 61. The player's own progress is clamped to timeLimit
   * first, and timeLimit must be non-zero. 17 copies of the bar image are stacked under the clip.
   */
  private void drawScoreBars(Graphics g) {
    if (this.barImage == null) {
      this.barImage = MainCanvas.loadImage("m");
    }

    // 绘制我方进度条
    if (this.progress >= this.timeLimit) {
      this.progress = this.timeLimit;
    }
    int progressHeight = this.progress * 94 / this.timeLimit;
    int clipY = 108 - progressHeight;

    g.setClip(4, clipY, 4, progressHeight);
    for (int i = 0; i < 17; i++) {
      // Above five sixths of the limit (80 of 96), a different horizontal slice of the bar image
      // is shown.
      if (this.progress * 18 > this.timeLimit * 15) {
        g.drawImage(this.barImage, -2, i * this.barImage.getHeight(), 20);
      } else {
        g.drawImage(this.barImage, 4, i * this.barImage.getHeight(), 20);
      }
    }
    g.setClip(0, 0, 128, 149);

    // 绘制对方进度条
    int opponentHeight = this.opponentProgress * 94 / this.timeLimit;
    int opponentY = 108 - opponentHeight;

    g.setClip(119, opponentY, 4, opponentHeight);
    for (int i = 0; i < 17; i++) {
      if (this.opponentProgress * 18 > this.timeLimit * 15) {
        g.drawImage(this.barImage, 118 - this.barImage.getWidth() / 2, i * this.barImage.getHeight(), 20);
      } else {
        g.drawImage(this.barImage, 119, i * this.barImage.getHeight(), 20);
      }
    }
    // Progress changes are sent to the peer here, once per paint after a change.
    if (this.scoreDirty) {
      MainCanvas.dispatchMessage("s " + this.progress);
      this.scoreDirty = false;
    }
  }

  /**
   * Bomb effect: starting at a random cell (63 is mapped to 1), walks forward, wrapping at 64, to
   * the first cell that holds a tile, and gives up after a full lap. That tile is then cleared
   * together with the first other cell of the same value; both flash, progress rises by 3 and the
   * update is sent. A tile with no twin on the board is left alone.
   */
  private void revealHintPair()
  {
      int first = Math.abs((new Random()).nextInt() % 64);
      if (first == 63) {
          first = 1;
      }

      // 从随机位置往后找一个图案，到头从0继续；没有图案时不炸
      for(int left = 64; this.board[first] < 0; first = (first + 1) % 64) {
          if (--left < 0) {
              return;
          }
      }

      for(int other = 0; other < this.board.length; ++other) {
          if (other != first && this.board[other] == this.board[first]) {
              this.failedStart = MainCanvas.frameCounter;
              this.failedFirst = other;
              this.failedSecond = first;
              this.board[other] = -1;
              this.board[first] = -1;
              this.progress += 3;
              this.scoreDirty = true;
              MainCanvas.dispatchMessage(buildUpdateMessage(first, other, -1, -1));
              return;
          }

          MainCanvas.instance.repaint();
      }
  }

  /**
   * Start frame of the 33-frame stun that handleKey checks.
   */
  private void markStunStart()
  {
    this.stunStart = MainCanvas.frameCounter;
  }

  /**
   * Picks a random value from 0 to 14 and the first two empty cells. swapPending makes the next
   * paint write the pair and send the update.
   */
  private void prepareSwap()
  {
    this.swapPending = true;
    int length = this.board.length;
    this.swapRandom = (byte)(Math.abs((new Random()).nextInt()) % 15);

     int i;
    for(i = 0; i < length; ++i) {
      if (this.board[i] == -1) {
        this.swapFirst = i;
        break;
      }
    }

    if (this.swapFirst != -1) {
      for(i = this.swapFirst + 1; i < length; ++i) {
        if (this.board[i] == -1) {
          this.swapSecond = i;
          break;
        }
      }

    }
  }

  /**
   * Picks a random centre, then collects the centre and the cells below it, then the cells above,
   * then those to its left and right in its row: 8 + 7 = 15 cells, which fill crossCells exactly.
   * Each cell is backed up and set to -4, which canConnect rejects and paint covers over.
   */
  private void startCrossFreeze()
{
    this.crossFreezeActive = true;
    this.crossFreezeStart = MainCanvas.frameCounter;
    int idx = 0;
    int position = Math.abs((new Random()).nextInt() % 64);

    int previous = position;

    // 计算十字范围位置
    while(position < 64) {
        this.crossCells[idx] = position;
        position += 8;
        ++idx;
    }

    position = previous - 8;
    while(position >= 0) {
        this.crossCells[idx] = position;
        position -= 8;
        ++idx;
    }

    position = previous - 1;
    while(position >= previous - previous % 8) {
        this.crossCells[idx] = position;
        --position;
        ++idx;
    }

    position = previous + 1;
    while(position <= previous / 8 * 8 + 7) {
        this.crossCells[idx] = position;
        ++position;
        ++idx;
    }

    // 备份数据并冻结
    for(idx = 0; idx < this.crossCells.length; ++idx) {
        this.boardBackup[idx] = this.board[this.crossCells[idx]];
        this.board[this.crossCells[idx]] = -4;
    }
}

// 十字冻结结束后，把备份的图案放回冻结过的格子
private void restoreCrossCells()
{
    // Runs only after the freeze flag has cleared and while the backup holds data. Marking the
    // backup -10 afterwards makes repeat calls do nothing.
    if(!this.crossFreezeActive && this.boardBackup[0] != -10) {
        for(int idx = 0; idx < this.crossCells.length; ++idx) {
            this.board[this.crossCells[idx]] = this.boardBackup[idx];
            this.boardBackup[idx] = -10;
        }
    }
}

/**
 * Capped at timeLimit and sent right away, not through scoreDirty.
 */
private void doubleScore()
{
    this.progress *= 2;
    if(this.progress > this.timeLimit) {
        this.progress = this.timeLimit;
    }

    MainCanvas.dispatchMessage("s " + this.progress);
}

/**
 * handleKey reverses the directions until the first key pressed 33 frames or more after this.
 */
private void startConfusion()
{
    this.confusionActive = true;
    this.confusionStart = MainCanvas.frameCounter;
}

    /**
     * The own score text ends at x, followed by the own icons 16 px apart and a closing bracket;
     * the opponent's text starts at 128 - x with its icons after it. Icon codes are two
     * characters: the first is a digit or a letter counted from 'a' as 10, the second is a digit,
     * and the icon is first*9 + second, so 'b3' gives 11*9+3 = 102.
     */
    private void drawPlayerInfo(Graphics g, int x, int y1, int y2) {
        g.drawString("(" + this.ownScoreText + "分", x - MainCanvas.font.stringWidth("(" + this.ownScoreText + "分"), y1 + 16, 20);
        int ownWidth = 0;
        int digit, opponentWidth = 0;
        for (int i = 0; i < this.ownIcons.length; i++) {
            if (this.ownIcons[i] != null) {
                if (this.ownIcons[i].charAt(0) >= 'a') {
                    digit = (char) (this.ownIcons[i].charAt(0) - 87);
                } else {
                    digit = (char) (this.ownIcons[i].charAt(0) - 48);
                }
                MainCanvas.drawIcon(g, x + i * 16, y1 + 16, digit * 9 + (this.ownIcons[i].charAt(1) - 48));
                ownWidth = (i + 1) * 16;
            }
            if (this.opponentIcons[i] != null) {
                if (this.opponentIcons[i].charAt(0) >= 'a') {
                    digit = (char) (this.opponentIcons[i].charAt(0) - 87);
                } else {
                    digit = (char) (this.opponentIcons[i].charAt(0) - 48);
                }
                MainCanvas.drawIcon(g, 128 - x + MainCanvas.font.stringWidth("(" + this.opponentScoreText + "分") + i * 16, y2 + 16, digit * 9 + (this.opponentIcons[i].charAt(1) - 48));
                opponentWidth = (i + 1) * 16;
            }
        }
        g.drawString(")", x + ownWidth, y1 + 16, 20);
        // The opponent's text is skipped when its score text is 'r', but its icons are still drawn
        // by the loop above.
        if(!opponentScoreText.equals("r")){
            g.drawString("(" + this.opponentScoreText + "分", 128 - x, y2 + 16, 20);
            g.drawString(")", 128 - x + MainCanvas.font.stringWidth("(" + this.opponentScoreText + "分") + opponentWidth, y2 + 16, 20);
        }

    }

  /**
   * State 1 slides the player's avatar and name in from the left above the VS image, and the
   * opponent's in from the right below it, 5 px per frame. At 134 it pauses for a second and moves
   * to state 2. State 2 moves both avatars toward the VS image 10 px per frame and enters play at
   * 64. Other states draw both avatars in the bottom corners.
   */
  private void drawIntro(Graphics g) {
    if (this.screenState == 1) {
      g.setColor(255, 255, 255);
      this.animOffset += 5;
      // 绘制自己头像和名字（左侧）
      MainCanvas.drawIcon(g, this.animOffset, (149 - this.versusImage.getHeight()) / 2 - 16 - 10, this.avatarIds[0]);
      g.drawString(this.playerNames[0],this.animOffset - Font.getDefaultFont().stringWidth(this.playerNames[0]), (149 - this.versusImage.getHeight()) / 2 - 16 - 10, 20);
      // 绘制对方头像和名字（右侧）
      MainCanvas.drawIcon(g, 128 - this.animOffset, (149 + this.versusImage.getHeight()) / 2 + 10, this.avatarIds[1]);
      g.drawString(this.playerNames[1], 128 - this.animOffset + 18, (149 + this.versusImage.getHeight()) / 2 + 10, 20);

      // 绘制VS图标
      g.drawImage(this.versusImage, (128 - this.versusImage.getWidth()) / 2, (149 - this.versusImage.getHeight()) / 2, 20);

      drawPlayerInfo(g, this.animOffset, (149 - this.versusImage.getHeight()) / 2 - 16 - 10, (149 + this.versusImage.getHeight()) / 2 + 10);

      // Thread.sleep here blocks the painting thread for one second.
      if (this.animOffset >= 134) {
        // 进入头像移动阶段
        try {
          Thread.sleep(1000L);
        } catch(Exception e) {}

        this.screenState = 2;
        this.animOffset = 0;
        return;
      }

    } else if (this.screenState == 2) {
      this.animOffset += 10;

      // 绘制两个头像移向各自位置
      MainCanvas.drawIcon( g,64 - this.animOffset + 9,(149 - this.versusImage.getHeight()) / 2 - 10 + this.animOffset - 10, this.avatarIds[0]);
      MainCanvas.drawIcon(g, 64 + this.animOffset - 24, (149 + this.versusImage.getHeight()) / 2 + this.animOffset - 29, this.avatarIds[1]);

      // VS图标向下移动
      g.drawImage(this.versusImage, (128 - this.versusImage.getWidth()) / 2, (149 - this.versusImage.getHeight()) / 2 + this.animOffset, 20);

      if (this.animOffset >= 64) {
        // 进入对战阶段
        this.screenState = 3;
        this.animOffset = 0;
        return;
      }

    } else {
      // 正常显示玩家信息

      if (this.playerNames[0] != null) {
        MainCanvas.drawIcon(g, 3, 126, this.avatarIds[0]);
      }

      if (this.playerNames[1] != null) {
        MainCanvas.drawIcon(g, 108, 126, this.avatarIds[1]);
      }
    }
  }

  /**
   * The player's avatar goes bottom-left and the opponent's bottom-right, each only once a name is
   * known.
   */
  private void drawPlayerNames(Graphics g) {
    if (this.playerNames[0] != null) {
      MainCanvas.drawIcon(g, 3, 126, this.avatarIds[0]);
    }

    if (this.playerNames[1] != null) {
      MainCanvas.drawIcon(g, 108, 126, this.avatarIds[1]);
    }
  }

  /**
   * Loads the result images on first use. The winner badge sits at the top and the loser badge
   * near the bottom, both slid by resultOffset, and the main image is lowered by three times that
   * offset. Each call sleeps 500 ms, which slows every frame while the result shows. The replay
   * dialog is added once per round and uses scoreText when a score line arrived.
   */
  private void drawResult(Graphics g)
  {
    if (this.winBadgeImage == null) {
      this.winBadgeImage = MainCanvas.loadImage("iwin");
    }

    if (this.loseBadgeImage == null) {
      this.loseBadgeImage = MainCanvas.loadImage("ilose");
    }

    if (this.winImage == null) {
      this.winImage = MainCanvas.loadImage("win");
    }

    if (this.loseImage == null) {
      this.loseImage = MainCanvas.loadImage("lose");
    }

    if (this.playerWon) {
      g.drawImage(this.winBadgeImage, this.resultOffset, 15, 20);
      g.drawImage(this.loseBadgeImage, 128 - this.resultOffset - this.loseBadgeImage.getWidth(), 109 - this.loseBadgeImage.getHeight() - 14, 20);
      g.drawImage(this.winImage, (128 - this.winImage.getWidth()) / 2, 20 + this.resultOffset * 3 - 15, 20);
    } else {
      g.drawImage(this.winBadgeImage, 128 - this.resultOffset - this.winBadgeImage.getWidth(), 15, 20);
      g.drawImage(this.loseBadgeImage, this.resultOffset, 109 - this.loseBadgeImage.getHeight() - 14, 20);
      g.drawImage(this.loseImage, (128 - this.loseImage.getWidth()) / 2, 20 + this.resultOffset * 3 - 15, 20);
    }

    try {
      Thread.sleep(500L);
    } catch(Exception e) {}

    if (this.gameOverPending) {
      if (this.scoreText == null) {
        MainCanvas.menuScreen.addDialog("<pmg(c:[\u001bcon]再来|[end]结束)>是否再玩一局?");
      } else {
        MainCanvas.menuScreen.addDialog("<pmg(c:[\u001bcon]再来|[end]结束)>" + this.scoreText);
      }
      this.gameOverPending = false;
    }
  }

  /**
   * Draws one of two lines at y 127: tipShowing shows itemNames[messageKind] for an opponent
   * effect, and messageShowing shows itemMessages[messageIndex] for the player's own item. Each
   * code path that sets one flag clears the other. Each line lasts 33 frames from messageStart,
   * after which a queued message restarts the timer with queuedIndex.
   */
  private void drawTipText(Graphics g)
  {
    g.setClip(0, 0, 128, 149);
    if (this.tipShowing && !this.messageShowing) {
      if (MainCanvas.frameCounter < this.messageStart + 33) {
        g.setColor(0);
        g.drawString(this.itemNames[this.messageKind], 30 + this.textOffset, 127, 20);
      } else {
        g.setColor(128, 0, 0);
        g.setClip(0, 0, 128, 149);
        this.tipShowing = false;
      }
    }

    if (this.messageShowing && !this.tipShowing) {
      if (MainCanvas.frameCounter < this.messageStart + 33) {
        g.setColor(0);
        g.drawString(this.itemMessages[this.messageIndex], 30 + this.textOffset, 127, 20);
      } else if (this.queuedMessage) {
        this.messageShowing = true;
        this.messageIndex = this.queuedIndex;
        this.messageStart = MainCanvas.frameCounter;
        this.queuedMessage = false;
      } else {
        g.setColor(128, 0, 0);
        g.setClip(0, 0, 128, 149);

        this.messageShowing = false;
        this.messageIndex = -1;
      }
    }

  }

  /**
   * True when at least one cell is empty (-1); frozen cells do not count.
   */
  private boolean hasRemainingCells()
  {
    int length = this.board.length;

     for(int i = 0; i < length; ++i) {
      if (this.board[i] == -1) {
        return true;
      }
    }

    return false;
  }

    /**
     * Draws a 12x12 marker from numberImage in two 6 px halves. The left half shows image columns
     * 0 to 5; the right half shows columns 6 to 11, or 12 to 17 when flip is set for a fast pair.
     */
    private void drawLink(Graphics g, int x, int y, boolean flip) {
      int width = 6;
      g.setClip(x, y, width, 12);
      g.drawImage(this.numberImage, x - 0, y, 20);
      g.setClip(0, 0, 128, 149);

      g.setClip(x + width, y, width, 12);
      if(flip) g.drawImage(this.numberImage, x - width, y, 20);
      else g.drawImage(this.numberImage, x - 0, y, 20);
    }

  /**
   * Format is '<*> map:' followed by 64 values, each followed by a comma; applyMapMessage relies
   * on that trailing comma.
   */
  private String buildMapMessage()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("<*> map:");

     for(int i = 0; i < 64; ++i) {
      buffer.append(this.board[i]).append(',');
    }

    return buffer.toString();
  }

  /**
   * All 24 item ints, each followed by a comma like the map message.
   */
  private String buildPropertyMessage()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("<*> property:");

     for(int i = 0; i < this.propertyPairs.length; ++i) {
      buffer.append(this.propertyPairs[i]).append(',');
    }

    return buffer.toString();
  }

  /**
   * Format is '<*> update:first,second,firstValue,secondValue', with no trailing comma.
   */
  private static String buildUpdateMessage(int first, int second, int firstValue, int secondValue)
{
    StringBuffer buffer = new StringBuffer();
    buffer.append("<*> update:").append(first).append(',').append(second).append(',').append(firstValue).append(',').append(secondValue);
    return buffer.toString();
}

  /**
   * Parses the 64 comma-terminated values after the eight-character prefix into board, clears any
   * freeze backup and enters play state 3. A missing comma makes substring throw.
   */
  private void applyMapMessage(String message)
{
    message = message.substring(8);

    int i;
    int comma;
    for(i = 0; i < this.board.length; ++i) {
        comma = message.indexOf(",");
        this.board[i] = (byte)Integer.parseInt(message.substring(0, comma));
        message = message.substring(comma + 1);
    }

    for(i = 0; i < this.boardBackup.length; ++i) {
        this.boardBackup[i] = -10;
    }

    this.screenState = 3;
}

/**
 * Parses the 24 values after the 13-character prefix. The whole message is dropped if any slot's
 * item ID lies outside 0 to 8 or its cell outside 0 to 63, which leaves the old layout untouched.
 */
private void applyPropertyMessage(String message)
{
    int i;
    message = message.substring(13);
    int[] values = new int[this.propertyPairs.length];

    for(i = 0; i < values.length; ++i) {
        int comma = message.indexOf(",");
        values[i] = Integer.parseInt(message.substring(0, comma));
        message = message.substring(comma + 1);
    }

    for(i = 0; i < values.length / 4; ++i) {
        if (values[i * 4] < 0 || values[i * 4] >= this.itemEnabled.length
                || values[i * 4 + 1] < 0 || values[i * 4 + 1] >= this.board.length) {
            return;
        }
    }

    System.arraycopy(values, 0, this.propertyPairs, 0, values.length);

}

    /**
     * Reads the player's own profile: space-separated fields 1 to 7 are the icon code (first
     * digit*9 + rest), name, time limit, own and opponent progress, number of tile kinds and
     * refresh count; field 0 is ignored.
     */
    public final void applyStartMessage(String message) {
        Vector params = new Vector();
        int start = 0;

        for(int i = 0; i < message.length(); ++i) {
            if (message.charAt(i) == ' ') {
                params.addElement(message.substring(start, i));
                start = i + 1;
            }
        }

        params.addElement(message.substring(start));
        this.avatarIds[0] = Integer.parseInt(String.valueOf(params.elementAt(1)).substring(0, 1)) * 9 + Integer.parseInt(String.valueOf(params.elementAt(1)).substring(1));
        this.playerNames[0] = String.valueOf(params.elementAt(2));
        this.timeLimit = Integer.parseInt(String.valueOf(params.elementAt(3)));
        this.progress = Integer.parseInt(String.valueOf(params.elementAt(4)));
        this.opponentProgress = Integer.parseInt(String.valueOf(params.elementAt(5)));
        this.cellCount = Integer.parseInt(String.valueOf(params.elementAt(6)));
        this.refreshCount = Integer.parseInt(String.valueOf(params.elementAt(7)));
    }
}
