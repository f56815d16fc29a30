import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuPanel implements GameListener {
    public byte kind;

    public Vector items;

    public int margin;

    public int top;

    public int bottom;

    public int width;

    public String[] menuItems;

    public String[] footerLabels;

    public boolean listMode;

    public byte footerState;

    public int firstVisible;

    public int lastVisible;

    public int drawnHeight;

    public int totalHeight;

    public int scrollOffset;

    public int cursor;

    public MenuPanel subPanel;

    public String prefix;

    public char key;

    public int color;

    public MenuPanel(final int type) {
        this.prefix = "";
        this.kind = (byte) type;
        this.margin = 6;
        this.width = 128 - this.margin * 2;
        this.items = new Vector();
    }

    public final void paint(Graphics graphics) {
        if (this.color > 0) {
            graphics.setClip(0, 0, 128, 149);
            graphics.setColor(this.color);
            graphics.fillRect(this.margin - 1, this.top - 1, this.width + 2,
                    this.bottom - this.top + 2);
        } else if (this.color == -1) {
            if (this.kind == 4) {
                MainCanvas.drawBackground(graphics, -18);
            } else if (this.kind == 3 && this.listMode) {
                MainCanvas.drawBackground(graphics, 0);
            } else {
                MainCanvas.drawBackground(graphics, -42);
            }
        } else if (this.color == -2) {
            graphics.setClip(0, 0, 128, 149);
            graphics.setColor(13395711);
            graphics.fillRect(0, 0, 128, 149);
        }

        this.drawnHeight = 0;

        TextBlock block;
        int index;
        if (!this.listMode) {
            // rows before the scroll offset stay fixed at the top
            for (index = 0; index < this.scrollOffset; ++index) {
                block = (TextBlock) this.items.elementAt(index);
                graphics.setClip(this.margin, this.top, this.width, this.bottom
                        - this.top);
                block.draw(graphics, 16777215, this.margin,
                        this.top + this.drawnHeight, false);
                this.drawnHeight += block.height;
            }
        } else {
            MainCanvas.drawHallButton(graphics, 15, 6);
            (block = ((TextBlock) this.items
                    .elementAt(0))).draw(graphics, 16777215, 64
                            - block.width / 2,
                            12, false);
            MainCanvas.drawIconBack(graphics, 3, this.top);
            index = 1;
        }
        if (index < this.firstVisible) {
            index = this.firstVisible;
        }

        for (; this.drawnHeight < this.bottom
                - this.top
                && index < this.items.size(); ++index) {
            if (this.top + this.drawnHeight
                    + (block = ((TextBlock) this.items
                            .elementAt(index))).height > this.bottom) {
                break;
            }

            if (index == this.cursor + this.scrollOffset
                    && (this.kind == 3 || this.kind == 31)) {
                if (this.kind == 31) {
                    graphics.setColor(3158176);
                    graphics.setClip(this.margin, this.top + this.drawnHeight,
                            this.width, block.height);
                    graphics.fillRect(this.margin, this.top + this.drawnHeight,
                            this.width, block.height);
                } else {
                    MainCanvas.drawAltFrame(graphics, this.margin - 3,
                            this.top + this.drawnHeight - 2, this.margin + 119,
                            this.top + this.drawnHeight + block.height + 2);
                }
            }

            graphics.setClip(this.margin, this.top, this.width, this.bottom
                    - this.top);
            block.draw(graphics, 16777215, this.margin, this.top
                    + this.drawnHeight, index == this.cursor + this.scrollOffset
                            && this.kind == 3
                            && block.width > this.width);
            this.drawnHeight += block.height;
            this.lastVisible = index;
        }

        if (this.footerLabels != null) {
            if (this.kind == 31) {
                MainCanvas.drawLabelPair(graphics, this.footerLabels, 129,
                        20, this.margin, -1, 13015723);
            } else if (this.kind == 2) {
                MainCanvas.drawLabelPair(graphics, this.footerLabels, 123,
                        26, this.margin, 10027059, -1);
            } else {
                MainCanvas.drawLabelPair(graphics, this.footerLabels, 123,
                        26, 3, 10027110, 13015723);
            }
        }

        if (this.totalHeight > this.bottom - this.top) {
            // 绘制向上箭头
            if (this.firstVisible > this.scrollOffset) {
                MainCanvas.drawStar(graphics, 60,
                        this.bottom + 4, 2);
            }
            // 绘制向下箭头
            if (this.lastVisible < this.items.size() - 1) {
                MainCanvas.drawStar(graphics, 60,
                        this.bottom + 10, 3);
            }
        }

        if (this.footerState >= 0) {
            if (this.kind == 31) {
                MainCanvas.drawFrame(graphics, 0, this.top - 3,
                        3 + this.width + 3,
                        this.bottom + 3);
            } else if (this.kind == 2) {
                MainCanvas.drawFrame(graphics, 3, this.top - 3, 125,
                        this.bottom + MainCanvas.paddingX2 + 3);
            } else {
                MainCanvas.drawFrame(graphics, 0, 0, 128, 149);
            }
        }

        if (this.subPanel != null) {
            this.subPanel.paint(graphics);
        }

    }

    public final int handleKey(int keyCode) {
        if (this.kind == 3 || this.kind == 31) {
            if (this.subPanel == null) {
                if (keyCode == -21) {
                    if (this.listMode) {
                        MainCanvas.messages.addElement("<jgg>");
                    } else {
                        selectFromStack(this, this.key);
                    }

                    MainCanvas.menuScreen.screens.removeElement(this);
                } else if (keyCode != -22 && keyCode != -20
                        && keyCode != Canvas.KEY_NUM5) {
                    moveCursor(this, keyCode);
                } else {
                    this.openSubMenu();
                }
            } else if (keyCode == -21) {
                this.subPanel = null;
            } else if (keyCode != -22 && keyCode != -20
                    && keyCode != Canvas.KEY_NUM5) {
                moveCursor(this.subPanel, keyCode);
            } else {
                TextBlock selectedBlock = (TextBlock) this.items
                        .elementAt(this.cursor + this.scrollOffset);
                String command = this.prefix + selectedBlock.command;
                TextBlock subBlock = (TextBlock) this.subPanel.items
                        .elementAt(this.subPanel.cursor
                                + this.subPanel.scrollOffset);
                MainCanvas.dispatchMessage(command + subBlock.command);
                MainCanvas.menuScreen.screens.removeElement(this);
            }

            return -1000;
        } else {
            if (keyCode != -1 && keyCode != Canvas.KEY_NUM2) {
                if (keyCode != -6 && keyCode != Canvas.KEY_NUM8) {
                    if (this.kind == 5
                            && (keyCode == -20 || keyCode == Canvas.KEY_NUM5
                                    || keyCode == -21 || keyCode == -22)) {
                        MainCanvas.menuScreen.screens.removeElement(this);
                    } else if (this.footerLabels != null
                            && (keyCode == -21 || keyCode == -22
                                    || keyCode == -20 || keyCode == Canvas.KEY_NUM5)) {
                        if (this.footerLabels[0] != null
                                && keyCode == -22) {
                            this.commitText(this.prefix + this.footerLabels[0]);
                        } else if (this.footerLabels[1] != null
                                && (keyCode == -20 || keyCode == Canvas.KEY_NUM5)
                                && (this.kind == 2
                                        || this.kind == 4)) {
                            this.commitText(this.prefix + this.footerLabels[0]);
                        } else if (this.footerLabels[2] != null
                                && keyCode == -21) {
                            this.commitText(this.prefix + this.footerLabels[2]);
                        }
                    } else if (this.kind == 6) {
                        return keyCode;
                    }
                    return -1000;
                } else {
                    if (this.totalHeight > this.bottom - this.top
                            && this.lastVisible < this.items.size() - 1) {
                        ++this.firstVisible;
                    }
                    return -1000;
                }
            } else {
                if (this.totalHeight > this.bottom - this.top
                        && this.firstVisible > 0) {
                    --this.firstVisible;
                }
                return -1000;
            }
        }
    }

    private static void moveCursor(MenuPanel panel, int keyCode) {
        if (keyCode != -1 && keyCode != Canvas.KEY_NUM2) {
            if (keyCode != -6 && keyCode != Canvas.KEY_NUM8) {
            } else if (panel.cursor < panel.items.size()
                    - panel.scrollOffset - 1) {
                ++panel.cursor;
            } else {
                panel.cursor = 0;
            }
        } else if (panel.cursor > 0) {
            --panel.cursor;
        } else {
            panel.cursor = panel.items.size()
                    - panel.scrollOffset - 1;
        }

        while (panel.firstVisible > panel.cursor
                + panel.scrollOffset) {
            --panel.firstVisible;
        }

        for (int step = 0; panel.lastVisible + step < panel.cursor
                + panel.scrollOffset; ++step) {
            ++panel.firstVisible;
        }

    }

    private void openSubMenu() {
        TextBlock block = (TextBlock) this.items
                .elementAt(this.cursor + this.scrollOffset);
        int markerIndex;
        // character 24 introduces the submenu entry indices ('z' means all entries)
        if ((markerIndex = block.source.indexOf(24)) > 0
                && this.menuItems != null) {
            StringBuffer buffer = new StringBuffer("<menu(s)>");
            char selector;
            if ((selector = block.source.charAt(markerIndex + 1)) == 'z') {
                for (int item = 0; item < this.menuItems.length; ++item) {
                    buffer.append('|');
                    buffer.append(this.menuItems[item]);
                }
            } else {
                for (int position = markerIndex + 1; position < block.source
                        .length(); ++position) {
                    char entry;
                    if ((entry = block.source.charAt(position)) >= 97) {
                        entry = (char) (entry - 97 + 10);
                    } else {
                        entry = (char) (entry - 48);
                    }

                    if (entry >= 0 && entry < 36) {
                        buffer.append('|');
                        buffer.append(this.menuItems[entry]);
                    }
                }
            }

            this.subPanel = MainCanvas.menuScreen.buildMenu(
                    buffer.toString(), false);
        } else {
            String command;
            if ((command = this.prefix + block.command).length() > 0) {
                MainCanvas.dispatchMessage(command);
            }

            MainCanvas.menuScreen.screens.removeElement(this);
        }
    }

    public static void selectFromStack(final MenuPanel panel,
            final char level) {
        String entry = null;
        int markerIndex;
        // discard stacked entries tagged "(g:" whose level is not below the given one
        while (!MainCanvas.stateStack.empty()
                && (markerIndex = (entry = (String) MainCanvas.stateStack
                        .pop()).indexOf("(g:")) >= 0
                && entry.charAt(markerIndex + 3) >= level) {
            entry = null;
        }

        if (entry != null) {
            MainCanvas.messages.addElement(entry);
            MainCanvas.stateStack.push(entry);
        } else {
            if (panel != null) {
                MainCanvas.dispatchMessage(panel.prefix + '?');
            }

        }
    }

    private void commitText(String text) {
        if (text.equals("\u001b")) {
            selectFromStack(this, this.key);
        } else if (text.length() > 0) {
            MainCanvas.dispatchMessage(text);
        }

        if (this.kind == 2 || this.kind == 4) {
            MainCanvas.menuScreen.busy = false;
        }

        MainCanvas.menuScreen.screens.removeElement(this);
    }

    public final byte processMessages(Vector vector) {
        return 0;
    }

    public final void layoutItems() {
        int skipped = 0;

        while (true) {
            int total = 0;

            for (int row = skipped; row <= this.scrollOffset + this.cursor; ++row) {
                total += ((TextBlock) this.items.elementAt(row)).height;
            }

            if (total <= this.bottom - this.top) {
                this.firstVisible = this.scrollOffset + skipped;
                return;
            }

            if (this.scrollOffset + skipped == this.items.size()) {
                return;
            }

            ++skipped;
        }
    }

    public final int appendText(final String text, char style, final int maxWidth) {
        int position = 0;
        int addedHeight = 0;

        TextBlock block;
        for (; position < text.length(); this.items
                .addElement(block)) {
            block = new TextBlock();
            position = block.layout(text, position, maxWidth, style);
            style = TextBlock.lastStyle;
            addedHeight += block.height;
            this.totalHeight += block.height;
        }

        if (this.kind == 5) {
            while (this.items.size() > 200) {
                this.items.removeElementAt(0);
            }
        }

        return addedHeight;
    }
}
