/*
 * Runs one seat's screen in a three-player bidding card game. handleMessage turns queued server
 * strings into the public state fields, and handleKey turns key presses into outgoing strings
 * through MainCanvas.dispatchMessage. paint draws that state each frame, and it also advances the
 * countdown, the bottom-card flash and the tip ticker. Seats are kept relative to mySeat (0 self,
 * 1 next, 2 previous), so they are only right once the "<s>ddz/ddz.g" message has set mySeat.
 * Cards are single characters that cardRank maps to rank letters; classifyCombo, compareCombo,
 * findBeat and markHint build, rank, search for and select combo codes made of a type digit plus
 * rank letters.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏斗地主
// 一号玩家是自己，其下家是二号玩家，其上家是三号玩家
//
public final class DoudizhuGame implements GameListener
{
    // 界面操作状态:
    // 1    叫刂分(key: 0-3)
    // 2    已叫分
    // 6	无人叫刂分决定是否继续
    // 10	地主已产生
    // 11   出牌阶段
    // 12   下家出牌
    // 13   上家出牌
    // 14   自己首先出牌
    // 15   强退玩家决定是否继续
    public byte uiState;
    
    public byte mySeat;             // 一号玩家的编号
    public PlayerSprite[] seats;    // 1-3号玩家的信息头像
    public String[] seatMessages;   // 1-3号显示的叫分,放弃之类的提示
    public byte currentSeat;       // 当前玩家的编号 
    public byte winnerSeat;         // 叫刂分的最高的玩家成为地主的编号
    public int bidLevel;             // 叫刂分的最高分，0:无人叫 1-3
    public String hand;             // 一号的手上的牌
    /**
     * Must stay the same length as hand, because drawHand and the FIRE key index it by hand
     * position; every handler that replaces hand reallocates it.
     */
    public byte[] selected;         // 手上牌是否已选中,0表是未选,1表示已选中
    /**
     * -1 means no card is focused yet; in play states the first key press only moves it to the
     * last card.
     */
    public int cursor;				// 光标所在的牌
    public String lastPlayed;       // 自己上次打的牌
    public String parsedCards;  	// 分析结果
    public String leftCards;        // 玩家二的出牌
    public String rightCards;       // 玩家三的出牌
    public String bottomCards;      // 底牌
    /**
     * 0 shows the fixed string "www" in place of the bottom cards; mode '5' sets it to 1, and
     * paint then counts it up to 31 and clears the bottom cards.
     */
    public int flashTimer;			// 底牌闪烁控制器
    public String statusText;       // 提示信息
    /**
     * paint shows the clock only while this is 0 or more, so -1 and -2 both hide it.
     */
    public int countdown;			// 倒计时,小于0时隐藏
    /**
     * Holds a relative seat (0-2) and is overwritten by most message handlers; mode '4' reads the
     * previous value before replacing it.
     */
    public int turnSeat;			// 显示倒计时的位置，1:右，2:左，其他中下
    public Image lordImage;         // 地主图片
    public Image cardImage;         // 牌面图片
    public Image buttonImage;       // 按钮图片
    public Image focusImage;        // 卡牌选中图片


    /**
     * Null means this seat leads the trick and any valid combo may be played; modes '6' and '7'
     * set it from the other seats' plays.
     */
    public String lastCombo;        // 上家打的牌的分析结果
    /**
     * The last hint found; the next hint searches for a combo that beats this one, and any play or
     * new trick resets it to null.
     */
    public String chosenCombo;      // 准备抢上家的牌分析结果
    /**
     * Set by the constructor, so it refers to the most recently created game screen.
     */
    public static DoudizhuGame instance;
    public Image clockImage;
    public Image backImage;			// 背景缓冲

    /**
     * Shown at the top of the screen; reset by "91", set to the winning bid in mode '5', and
     * doubled by classifyCombo each time it classifies a bomb or the joker pair.
     */
    public int roundBid;
    /**
     * Left x of the scrolling tip; starts at the right edge (128) and moves 5 pixels left per
     * paint.
     */
    public int tipX=128;

    
    /**
     * FIFO of ticker strings added by "<*> tip:" messages; paint shows only the head and removes
     * it once it has scrolled off.
     */
    public Vector tips;	//提示消息队列
    
	/**
	 * Text appended to the end-of-game dialog in mode '9'; mode '1' clears it.
	 */
	private String score;    //积分
	/**
	 * Score text per relative seat, taken from "<*>newphiz" messages and drawn next to bidText0-2
	 * while showBids is true.
	 */
	private String[] bidScores;
	private boolean showBids=false;
	private String bidText0;
	private String bidText1;
	private String bidText2;
	
    /**
     * Registers itself as MainCanvas.gameScreen and as instance, so incoming messages and painting
     * go to this object. countdown starts at -2 so no clock is drawn, and cursor starts at -1 so
     * the first play-state key places it.
     */
    public DoudizhuGame()
    {
    	tips=new Vector();
		bidScores=new String[3];
        countdown = -2;
        cursor=-1;
        seats = new PlayerSprite[3];
        seatMessages = new String[3];
        // 修改对象指针
        MainCanvas.gameScreen = this;
        instance = this;

    }

    /**
     * Maps a key to a bid, a play, a pass, a hint, a selection toggle or a cursor move, depending
     * on uiState. Every path returns -1000.
     */
    public final int handleKey(int keyCode)
    {
        int gameAction = MainCanvas.instance.getGameAction(keyCode);
        // Key code -21 opens the in-game menu and consumes the key before any state handling.
        if(keyCode==-21)
        {
            MainCanvas.menuScreen.buildMenu(MainCanvas.getCacheValue("gameS1"), true);
            return -1000;
        }
        // Key code -22 clears all selected marks but leaves the cursor where it is.
        if(keyCode==-22 && selected != null)
        {
            for(int x=0;x<selected.length;x++)
            {
                selected[x]=0;
            }
            return -1000;
        }
        // State 1 is this seat's bidding turn. Each key sends "3" plus the bid digit and moves to
        // state 2, so a second press is ignored until the server asks again.
        if(uiState == 1)
        {
        	//叫分:
            if(bidLevel<1 && keyCode ==Canvas.KEY_NUM1)
            {
                MainCanvas.dispatchMessage("31");
                seatMessages[0]="叫1分";
                uiState = 2;
            }
            else if(bidLevel<2&&keyCode ==Canvas.KEY_NUM2)
            {
                MainCanvas.dispatchMessage("32");
                seatMessages[0]="叫2分";
                uiState = 2;
            }
            else if(bidLevel<3&&keyCode ==Canvas.KEY_NUM3)
            {
                MainCanvas.dispatchMessage("33");
                seatMessages[0]="叫3分";
                uiState = 2;
            }
            else if(keyCode ==Canvas.KEY_NUM0)
            {
                MainCanvas.dispatchMessage("30");
                seatMessages[0]="放弃";
                uiState = 2;
            }
        }
        else if (uiState>=10)   //抢 或者 准备抢
        {
        	// States 10 and up cover the whole play phase, including other seats' turns, so cards
        	// can be selected and the cursor moved while waiting.
        	if (hand != null){
                // An out-of-range cursor, for example -1 after a new deal, is moved to the last
                // card and the key is consumed.
                if(cursor<0||cursor>hand.length()-1)
                {
                    cursor=hand.length()-1;
                    return -1000;
                }
        		// Passing is only offered in state 11, when following another seat's combo; the
        		// leader in state 14 cannot pass.
        		if(uiState ==11&&keyCode ==Canvas.KEY_NUM7)
        		{
        			//放弃
                    statusText=null;
        			MainCanvas.dispatchMessage("5");
                    seatMessages[0]="放弃";
                    lastPlayed=null;
                    chosenCombo=null;
                    setTurn(1, 30);
        		}
        		else if ((uiState == 11||uiState == 14) && keyCode ==Canvas.KEY_NUM1){
        			//出牌
                    statusText=null;
        			// The play is accepted only if the selection forms a valid combo and either
        			// this seat leads (lastCombo null) or compareCombo returns 1. A result of 0
        			// means the combo is the same kind but not higher, and a negative result means
        			// the kind does not match.
        			String selectedCards = getSelectedCards();
        			if (selectedCards != null) {
                        parsedCards=classifyCombo(selectedCards);
                        if (parsedCards!=null)
                        {
                            int comareResult;
                            if (lastCombo == null) {
                                comareResult = 1;
                            } else {
                                comareResult = compareCombo(parsedCards, lastCombo);
                            }
                            if (comareResult > 0) {
                                // removeCards must run first, because its emptied hand decides
                                // between a normal play ("5") and the last play of the hand ("6").
                                removeCards(selectedCards);
                                if (hand.length() > 0) {      //正常出牌
                                    MainCanvas.dispatchMessage("5" + selectedCards);
                                    lastCombo = null;
                                    statusText=null;
                                    setTurn(1, 30);
                                } else {                      //出完了牌
                                    // With no cards left, hand and selected are dropped and the
                                    // clock is hidden; the server's later messages carry the rest
                                    // of the game.
                                    MainCanvas.dispatchMessage("6" + selectedCards);
                                    hand = null;
                                    selected = null;
                                    countdown=-1;
                                }
                            }
                            else if (comareResult==0)
                            {
                            	//相等
                                statusText="牌面太小";
                            }
                            else
                            {
                                statusText="牌型不对";
                            }
                        }
                        else
                        {
                            statusText="牌型不对";
                        }
        			}
        		}
                else if ((uiState == 11) && keyCode ==Canvas.KEY_NUM3)
                {
                    //提示
                    statusText=null;
                    // The first hint searches for a combo that beats lastCombo and passes
                    // automatically if none exists. Each later press searches for a combo that
                    // beats the previous hint, and when none is left the search starts again from
                    // lastCombo, so repeated presses cycle from the weakest winning combo upward.
                    if (chosenCombo==null)
                    {
                        if(lastCombo!=null)
                        {
                            //上家有牌
                            if(findBeat(lastCombo))
                            {
                                markHint(chosenCombo);
                                seatMessages[0]=null;
                            }
                            else
                            {
                                MainCanvas.dispatchMessage("5");
                                seatMessages[0]="放弃";
                                setTurn(1, 30);
                            }
                        }
                    }
                    else
                    {
                        //上次提示过的牌
                        if(!findBeat(chosenCombo))
                        {
                            //没有更小的可出，重新从上家的牌开始找
                            findBeat(lastCombo);
                        }
                        markHint(chosenCombo);
                    }
                }
                else if(gameAction ==Canvas.FIRE)
                {
                    //选中或取消选中
                    if (selected != null)
                        selected[cursor] = (byte)(selected[cursor] == 0 ? 1 : 0);
                } 
                else if(gameAction ==Canvas.LEFT) 
                {
                    // Left and right wrap around the hand, so from the first card Left goes to the
                    // last.
                    if (cursor == 0)
                        cursor = hand.length() - 1;
                    else
                        cursor--;
                    
                } 
                else if(gameAction ==Canvas.RIGHT) 
                {
                    if (cursor == hand.length() - 1)
                        cursor = 0;
                    else
                        cursor++;
                } 
                else if ((gameAction ==Canvas.DOWN || gameAction ==Canvas.UP) && hand.length() > 10) 
                {
                    // The hand is drawn 10 cards per row, so up or down jumps 10 positions between
                    // rows; for example with 17 cards, cursor 8 goes to 18 and is clamped to 16.
                    if (cursor < 10)
                        cursor += 10;
                    else
                        cursor -= 10;
                    if (cursor > hand.length() - 1)
                        cursor = hand.length() - 1;
                }
        	}
        }
        return -1000;
    }

    /**
     * Offers each queued message to handleMessage. A result of 0 leaves the message in place for
     * another screen. A positive result removes it and continues. A negative result removes it and
     * stops, leaving the later messages for the next call. Always returns 0.
     */
    public final byte processMessages(Vector messageQueue)
    {
        int currIndex = 0;
        byte refreshFlag = 0;
        while (currIndex < messageQueue.size())
        {

            String currMessage = (String)messageQueue.elementAt(currIndex);

            refreshFlag=handleMessage(currMessage);

            if (refreshFlag==0)
            {
                currIndex ++;
            }
            else
            {
                // The index is not advanced after a removal, because removeElementAt shifts the
                // next message into the current slot.
                messageQueue.removeElementAt(currIndex);
                if(refreshFlag<0)
                    break;
            }

        }
        return 0;
    }

    
    /**
     * Draws the whole screen from the state fields in back-to-front order. It also changes state
     * on each call: flashTimer, countdown, tipX and the tips queue advance here.
     */
    public final void paint(Graphics g)
    {
        drawBackground(g);
        g.setColor(0xFFFFFF);
        g.drawString("本局的叫分是:"+roundBid,64,0,Graphics.HCENTER|Graphics.TOP);
        for(int x=0;x<3;x++)
        {
            if(seats[x] != null)
            {
                // The local seat's sprite never shows its card count, since the hand itself is
                // drawn.
                seats[0].showCount=false;
                seats[x].drawSprite(g,currentSeat);
            }
            if(seats[x] != null && showBids)
            {
            	if(bidText0!=null)seats[0].drawLabel(g, bidText0, bidScores[0], 0);
            	if(bidText1!=null)seats[1].drawLabel(g, bidText1, bidScores[1], 1);
            	if(bidText2!=null)seats[2].drawLabel(g, bidText2, bidScores[2], 2);
            }
        }
        if(bottomCards != null)
        {
            // The real bottom cards appear only after mode '5' sets flashTimer. They stay lit for
            // frames 1-19, then blink in steps of two frames (20-21 shown, 22-23 hidden and so
            // on), and are removed after frame 30.
            if(flashTimer==0)
            {
                drawCards(g,"www",34,49,3,48);
            }
            else
            {
                if(flashTimer<20||(flashTimer/2)%2==0)
                {
                    drawCards(g,bottomCards,34,49,3,48);
                }
                flashTimer++;
                if(flashTimer>30)
                {
                    bottomCards=null;
                    flashTimer=0;
                }
            }
        }
        if(rightCards!=null)
        {
        	// With 4 or more cards (16+4*15 = 76 > 64), rows of 6 are squeezed into 48 pixels, 8
        	// pixels apart; up to 3 cards sit 15 pixels apart in one row.
        	if(16+rightCards.length()*15>64)
                drawCards(g,rightCards,16,20,6,48);
            else
                drawCards(g,rightCards,16,20,rightCards.length(),rightCards.length()*15);
        }
        if(leftCards!=null)
        {
            // The cards are right-aligned at x 128. From 5 cards (x = 53) they wrap into rows of 6
            // from x 64. Short plays move 16 pixels left, for example 2 cards give x = 98, then
            // 82, with a width of 46 and spacing capped at 15.
            int x=128-leftCards.length()*15;
        	if(x<64)
        		drawCards(g,leftCards,64,20,6,64);
            else
            {
                if(x>79) x-=16;
            	drawCards(g,leftCards,x,20,leftCards.length(),128-x);
            }
        }
        if(hand != null)
        {
            // Rows hold 10 cards 11 pixels apart, and the top row is raised 20 pixels per row of
            // cards; for example 17 cards give 149-20*2 = 109, and 10 cards give 129.
            drawHand(g,18,149-20*(1+hand.length()/11),10,110);
        }
        if(lastPlayed!=null)
        {
            // A play of more than 8 cards uses rows of 10 across 112 pixels; a shorter play is
            // indented 24 pixels and spaced at most 15 apart within 88 pixels.
            if(lastPlayed.length()>8)
                drawCards(g, lastPlayed, 16, 87, 10,112);
            else
                drawCards(g, lastPlayed, 16+24, 87,  lastPlayed.length(), 88);

        }
        if(uiState == 1)
        {
            // 叫分阶段
        	for(int x=bidLevel;x<4;x++)
        	{
        		// Only bids above the current level get buttons: button cells 3+bidLevel to 6 are
        		// drawn 32 pixels apart, so higher bids keep their own positions.
        		drawButton(g, 1+x*32, 92, 3+x);
        	}
        }else if (uiState == 11){
        	// When following a combo, cells 0-2 are drawn across the row with cell 7 at the right;
        	// a leading seat (state 14) gets only cell 0.
        	for(int x=0;x<3;x++)
        	{
        		drawButton(g, 1+x*32, 92, x);
        	}
            drawButton(g, 97, 92, 7);
        }
        else if (uiState == 14){
            drawButton(g, 1, 92, 0);
        }
        // The clock sits under the seat given by turnSeat: right for 1, left for 2, and above this
        // seat's hand otherwise.
        if(countdown>=0)
        {
            int x=2;
            int y=73;
            if(turnSeat==1)
            {
                x=80;
                y=38;
            }
            else if(turnSeat==2)
            {
                x=18;
                y=38;
            }
            if(clockImage==null)
                clockImage= MainCanvas.loadImage("clock");
            // Even values show the clock image and odd values show the number, so the display
            // alternates as it counts down.
            if (countdown%2==0)
            {
            	g.setClip(0, 0, 128, 149);
                g.setClip(x,y,16,16);
                g.drawImage(clockImage,x,y,Graphics.LEFT|Graphics.TOP);
            }
            else
            {
                MainCanvas.drawNumber(g,x+2,y+5,countdown+"",0);
            }
            // The countdown drops only on frames where frameCounter is a multiple of 6, so each
            // value lasts six frame ticks.
            if (MainCanvas.frameCounter%6==0)
                countdown--;
        }
        if (statusText!=null)
        {
            drawTip(g, 34, 65, statusText);
        }
        for(int x=0;x<3;x++)
        {
            if(seatMessages[x]!=null)
            {
            	int tx=64;
            	int ty=107-MainCanvas.fontHeight;
            	if(x==1)
            	{
                    tx=82;
                    ty=18;
            	}
                else if (x==2)
                {
                    tx=18;
                    ty=18;
                }
                drawTip(g, tx, ty, seatMessages[x]);
            }
        }
        
        
        // lenDelta is minus the text width, so the head tip keeps scrolling until its right edge
        // has passed x 0; then tipX resets to 128 and the next tip starts.
        if(!tips.isEmpty())
        {
        	int lenDelta=-MainCanvas.font.stringWidth(tips.elementAt(0).toString());
        	
        	if (tipX>lenDelta)
        	{
    			g.setClip(0,0,128,149);
    			g.setColor(0xffffff);
    			g.fillRect(tipX,74-MainCanvas.fontHeight/2,MainCanvas.font.stringWidth(tips.elementAt(0).toString()),MainCanvas.fontHeight);
    			g.setColor(0);
    			g.drawString(tips.elementAt(0).toString(), tipX, 74-MainCanvas.fontHeight/2, Graphics.LEFT|Graphics.TOP);
        		tipX-=5;
        	}
        	else
        	{
        		tipX= 128;
        		tips.removeElementAt(0);
        	}
        }
        
        
         
        MainCanvas.drawSpinner(g);
    }
    
    /**
     * Handles one server string and reports what processMessages should do with it: 0 means it is
     * not for this screen, positive means it was consumed, and negative means it was consumed and
     * processing should stop. Plain prefixes are checked first; after that, any "<*>" message is
     * routed by the character at index 3, with its payload from index 4.
     */
    private byte handleMessage(String message)
    {
    	
        // The payload after index 12 starts with a score token ending at the first space; the rest
        // is stored as the label text for the seat currently in turnSeat.
        if (message.startsWith("<*>newphiz"))
        {
        	String id=message.substring(12);
        	if(turnSeat==0)
        		bidScores[0]=id.substring(0,id.indexOf(" "));//保存积分
        	if(turnSeat==1)
        		bidScores[1]=id.substring(0,id.indexOf(" "));//保存积分
        	if(turnSeat==2)
        		bidScores[2]=id.substring(0,id.indexOf(" "));//保存积分
        	
        	
        	// Keeps only the text after the first space; this is what bidText0-2 hold and what
        	// drawLabel shows.
        	id=id.substring(id.indexOf(" ") + 1, id.length());//除去积分的字符串
        	
        	Vector expressionSet = new Vector();
        	expressionSet.removeAllElements();
        	int begin=0;
        	for(int i=0;i<id.length();i++){
        		if(id.charAt(i)=='}'){
        			expressionSet.addElement(id.substring(begin, i));
        			begin=i+1;
        		}
        	}
        	expressionSet.addElement(id.substring(begin));
        	
        	if(turnSeat==0)
        		bidText0=id;
        	else if(turnSeat==1)
        		bidText1=id;
        	else
        		bidText2=id;
        	
        	System.out.println("您的积分是:"+bidScores+"您的表情是:"+id+"您的id是  "+turnSeat);
        	showBids=true;
        	
            return 1;           
        }
        else if(message.startsWith("<*> tip:"))
        {
        	// Text after the 8-character "<*> tip:" prefix joins the ticker queue.
        	tips.addElement(message.substring(8,message.length()));
        	return 1;
        }
        else if(message.equals("91"))
        {
            // "91" and "92" are the dialog choices offered in modes '4' and '9'; both are passed
            // on through MainCanvas.dispatchMessage.
            roundBid=0;
            MainCanvas.dispatchMessage("91");
            return 1;
        }
        else if (message.equals("92"))
        {
            // Leaving detaches this screen, and the -1 result stops processing, so later messages
            // in the batch stay queued for whatever screen handles them.
            if (MainCanvas.gameScreen == this)
                MainCanvas.gameScreen = null;
            MainCanvas.dispatchMessage("92");
            return -1;
        }
        else if (message.startsWith("<s>ddz/ddz.g"))
        {
            // Sets mySeat, on which every later absolute-to-relative seat conversion depends.
            mySeat=(byte)Integer.parseInt(message.substring(13));
            bidLevel=0;

            return 1;
        }
        else if (message.startsWith("<*>score "))
        {
            score=message.substring(9);
        	return 1;
        }
        else if (!message.startsWith("<*>"))
        {
            // Messages without the "<*>" prefix are left in the queue for other screens.
            return 0;
        }
        char mode=message.charAt(3);
        if (mode=='1')
        {
            // 把所有的玩家设置角色
            score=null;
            // Mode '1' creates or replaces one seat's sprite and then sends "D".
            setSeatInfo(message);
            MainCanvas.dispatchMessage("D");
            return 1;
        }
        else if (mode=='2')
        {
        	showBids=false;
            // 获取起手牌，清除所有状态
            hand=message.substring(4);
            // A new deal clears all selections and focuses the last card; seats[0] must already
            // exist from mode '1'.
            selected = new byte[hand.length()];
            cursor=hand.length()-1;
            for(int x=0;x<3;x++)
            {
                seatMessages[x]=null;
            }
            seats[0].count = hand.length();
            return 1;
        }
        else if (mode=='3')
        {
            // 底牌
            this.bottomCards=message.substring(4);
            return 1;
        }
        else if (mode=='4')
        {
            // 某个玩家叫了分
            int playerID = message.charAt(4) - '0';
            // Player code 9 means nobody bid. The bottom cards and labels are cleared and the
            // continue-or-leave dialog is shown in state 6.
            if(playerID==9)
            {
                // 没有人要叫刂分，此时出现一个对话框，是否继续游戏
            	this.bottomCards=null;
            	
            	for(int i=0;i<3;i++){
            		seatMessages[i]=null;
            	}
            	
            	statusText=null;
                MainCanvas.menuScreen.addDialog("<pmg(x:\u001b)(c:[91]再来|[92]离开)>没有人叫分。\u001a是否继续游戏？");
                uiState=6;
                countdown=-1;
                return 1;
            }
            // The bid label goes to turnSeat as it was before this message, so the bid belongs to
            // the seat that was on turn, while playerID names the seat to bid next. A bid not
            // above bidLevel is shown as a pass.
            int currentBid = message.charAt(5) - '0';
            if(currentBid==9)
            {
                // 不要刂分回到0
                bidLevel=0;
            }
            else if (currentBid>bidLevel)
            {
                seatMessages[turnSeat]="叫"+currentBid+"分";
                bidLevel=currentBid;
            }
            else
            {
                seatMessages[turnSeat]="放弃";
            }
            // This seat gets the bid buttons only when it is named next; otherwise an open bid
            // prompt is closed.
            if(playerID==mySeat)
            {
                uiState=1;
            }
            else if (uiState==1)
            {
                uiState=2;
            }
            // Converts playerID to a relative seat; for example with mySeat 2, seat 1 gives -1 and
            // then 2, the previous seat.
            turnSeat=playerID-mySeat;
            if(turnSeat<0)
            {
                turnSeat=3+turnSeat;
            }
            countdown=15;
            return 1;
        }
        else if (mode=='5')
        {
            // 出现地主，设置地主的信息
            winnerSeat=(byte)(message.charAt(4)-'0');
            bidLevel=message.charAt(5)-'0';
            roundBid=bidLevel;
            // Only a 6-character message (seat and bid) means a fresh deal. In that case the
            // landlord takes the bottom cards stored by mode '3', the hand is re-sorted, the
            // counts are set to 20 and 17, and the bottom cards flash. Longer messages keep the
            // existing counts and hide the bottom cards.
            if (winnerSeat==mySeat)
            {
                if(message.length()<=6)
                {
                    hand=sortCards(hand+this.bottomCards);
                }
                if(hand!=null)
                {
                    cursor=hand.length()-1;
                    selected = new byte[hand.length()];
                }
            }
            // Every seat must be filled here; sprite mode 1 marks the winning seat and 0 marks the
            // others.
            for (int i=0;i<3;i++)
            {
                if(seats[i].side==winnerSeat)
                {
                    if(message.length()<=6)
                    {
                        seats[i].count=20;
                    }
                    seats[i].mode = 1;
                }
                else
                {
                    if(message.length()<=6)
                    {
                        seats[i].count=17;
                    }
                    seats[i].mode = 0;
                }
            }
            if(message.length()<=6)
            {
                    flashTimer=1;
            }
            else
                this.bottomCards=null;
            for(int x=0;x<3;x++)
            {
                seatMessages[x]=null; 
            }
            uiState=10;
            return 1;
        }
        else if (mode=='6')
        {
            // 对方手上拿了几张牌出来
            if(message.length()>4)
            {
                leftCards=message.substring(4);
                // Passing (no cards) leaves lastCombo unchanged, so the next seat still has to
                // beat the last real play.
                lastCombo=classifyCombo(leftCards);
                seats[1].count -= leftCards.length();
                seatMessages[1]=null;
            }
            else
            {
                seatMessages[1]="放弃";
            }
            // After the next seat acts, the turn passes to the previous seat (relative 2).
            setTurn(2, 30);
            return 1;
        }
        else if (mode=='7')
        {
            // 同上
            if(message.length()>4)
            {
                rightCards=message.substring(4);
                lastCombo=classifyCombo(rightCards);
                seats[2].count -= rightCards.length();
                seatMessages[2]=null;
            }
            else
            {
                seatMessages[2]="放弃";
            }
            statusText=null;
            // uiState must be set here, because setTurn(0) leaves it unchanged; state 11 lets
            // this seat pass or ask for a hint, which starts from lastCombo again.
            chosenCombo=null;
            uiState=11;
            setTurn(0, 30);
            return 1;
        }
        else if (mode=='8')
        {
            // 该玩家出牌,调整玩家的命令状态，以显示正常的操作
            currentSeat=(byte)(message.charAt(4)-'0');
            // A message longer than 5 characters gets 30 seconds; otherwise the leader gets 40.
            countdown=(message.length()>5?30:40);
            turnSeat=currentSeat-mySeat;
            if(turnSeat<0)
            {
                turnSeat=3+turnSeat;
            }
            // When it is this seat's lead, the hand must be set, because the cursor is clamped
            // against it.
            if(turnSeat==0)
            {
                uiState = 14;
                if(cursor<0||cursor>hand.length()-1)
                    cursor=hand.length()-1;
            }
            else if(turnSeat==1)
            {
                uiState=12;
            }
            else
            {
                uiState=13;
            }
            // A new trick clears the combo to beat and all shown plays, so the leader may play any
            // valid combo.
            lastCombo=null;
            lastPlayed=null;
            leftCards=null;
            rightCards=null;
            for(int x=0;x<3;x++)
            {
                seatMessages[x]=null;
            }
            statusText=null;
            return 1;
        }
        else if (mode=='9')
        {
            try {
				// Blocks the thread that runs processMessages for two seconds, so the last plays
				// stay on screen before the dialog appears.
				Thread.sleep(2000);
			} catch (Exception e) {
          	
			}
            this.bottomCards=null;	// 游戏结束或有玩家强行退出，要询问是否继续游戏
            byte playerSeat=(byte)(message.charAt(4)-'0');
            // A short message names a player who quit, shown through that seat's sprite name in
            // state 15. A longer one carries three comma-separated card lists for absolute seats
            // 1-3 followed by the bid level.
            if(message.length()<6)
            {
            	turnSeat=playerSeat-mySeat;
            	if(turnSeat<0)
            		turnSeat+=3;
            	MainCanvas.menuScreen.addDialog("<pmg(x:\u001b)(c:[91]再来|[92]离开)>玩家“"+seats[turnSeat].text+"”强行退出。\u001a是否继续游戏？");
            	uiState=15;
                countdown=-1;
            }
            else
            {
                int firstComma=message.indexOf(",");
                setPlayedCards(message.substring(5, firstComma),(byte)1);
                int secondComma=message.indexOf(",", firstComma+1);
                setPlayedCards(message.substring(firstComma+1, secondComma),(byte)2);
                int thirdComma=message.indexOf(",", secondComma+1);
                setPlayedCards(message.substring(secondComma+1, thirdComma),(byte)3);
                // The text after the third comma must parse as an integer, or parseInt throws.
                bidLevel=Integer.parseInt(message.substring(thirdComma+1));
                String dialog="<pmg(x:\u001b)(c:[91]再来|[92]离开)>"; 
                if(score!=null)
                	dialog+=score;
                MainCanvas.menuScreen.addDialog(dialog);
            }
            for(int i=0;i<3;i++){
            	seatMessages[i]=null;
        	}
            // All three seats must exist here, because each sprite's name offset is reset.
            for(int x=0;x<3;x++)
            {
                seats[x].textOffset=0;
            }
            countdown = -1;
            statusText=null;
            return 1;
        }
        else if (mode=='A')
        {
            // 系统通知，玩家离开游戏
            turnSeat=(byte)(message.charAt(4)-'0')-mySeat;
            if(turnSeat<0)
            	turnSeat+=3;
            // A message ending in "1" marks the seat with a start label; any other message removes
            // that seat's sprite, so later code that indexes seats must allow for null.
            if(message.endsWith("1"))
                seatMessages[turnSeat]="开始";
            else
            {
                seatMessages[turnSeat]="";
                seats[turnSeat] = null;
            }
            if(turnSeat==1)
                bidText1=null;
            if(turnSeat==2)
            	bidText2=null;
            // Any join or leave clears the hand and all plays; the remaining seats drop back to
            // sprite mode 0.
            hand=null;
            leftCards=null;
            rightCards=null;
            lastPlayed=null;
            statusText=null;
            for(int i=0;i<3;i++){
            	if(seats[i] != null)
            		seats[i].mode=0; // 普通玩家
            }
            return 1;
        }
        else if (mode=='B')
        {
            // 自动托管影响，直接打牌或放过
            if(message.length()>4)
            {
                // The server played for this seat; removeCards updates the hand and count and sets
                // state 12, and setTurn then hands the turn to the next seat.
                lastPlayed=message.substring(4);
                removeCards(lastPlayed);
                statusText="自动出牌";
            }
            else
            {
                lastPlayed=null;
                statusText="自动放弃";
            }
            seatMessages[0]=null;
            setTurn(1,30);
            return 1;
        }
        else if (mode=='C')
        {
            // 设置倒计时
            if(message.length()>4)
            {
                // The payload must be an integer; with no payload the clock is hidden.
                countdown=Integer.parseInt(message.substring(4));
            }
            else
                countdown=-1;
            return 1;
        }
        else if (mode=='D')
        {
            // 告诉开始发牌
            turnSeat=(byte)(message.charAt(4)-'0')-mySeat;
            if(turnSeat<0)
            	turnSeat=3+turnSeat;
            // The start label is shown only while no hand is held, meaning before any deal.
            if(hand==null)
                seatMessages[turnSeat]="开始";	// 刚进游戏
            leftCards=null;
            rightCards=null;
            return 1;
        }
        else if (mode=='E')
        {
            // 设置各个玩家手上的牌
            int firstComma=message.indexOf(",");    
            // Shows all three hands from comma-separated lists in absolute seat order 1-3;
            // returning -1 stops processing for this batch.
            setPlayedCards(message.substring(4, firstComma),(byte)1);
            int secondComma=message.indexOf(",", firstComma+1);
            setPlayedCards(message.substring(firstComma+1, secondComma),(byte)2);
            setPlayedCards(message.substring(secondComma+1),(byte)3);
            return -1;
        }
        else if (mode=='z')
        {
            // 暂停计时
            countdown=-1;
            return 1;
        }
        else if (mode=='o')
        {
        	byte playerID;
        	int playerIndex;
            // Converts the sender to a relative seat and shows the text after index 5 as a popup
            // under that seat's name; that seat must exist.
            playerID=(byte)(message.charAt(4)-'0');
            playerIndex=playerID-mySeat;
            if(playerIndex<0)
            	playerIndex=3+playerIndex;
            MainCanvas.menuScreen.addPopup("<smg>"+seats[playerIndex].text+"："+message.substring(5), '0');
            
            return 1;
        }
        else if (mode=='x')
        {
            // 关闭游戏
            if (MainCanvas.gameScreen == this)
                MainCanvas.gameScreen = null;
            // Detaches this screen and stops the batch, like "92" but without sending anything.
            System.gc();
            return -1;
        }
        return 0;
    }

    /**
     * Parses the payload after "<*>1" as seat digit, name up to the first comma, icon, then an
     * optional card count after a second comma. It places the sprite by relative seat: this seat
     * at bottom-left, the next seat top-right and the previous seat top-left.
     */
    private void setSeatInfo(String message)
    {
        char position=message.charAt(4);
        PlayerSprite seat=new PlayerSprite();
        seat.side=(byte)(position-'0');
        // Uses turnSeat as scratch, so this overwrites the value paint uses to place the clock.
        turnSeat=seat.side-mySeat;
        if(turnSeat<0)
        	turnSeat=3+turnSeat;
        if(turnSeat==0)
        {
            seat.x=0;
            seat.y=109;
        }
        else if(turnSeat==1)
        {
            seat.x=108;
            seat.y=20;
            seat.textOffset=-1;
        }
        else 
        {
            seat.x=0;
            seat.y=20;
            seat.textOffset=1;
        }
        int firstComma=message.indexOf(",");
        seat.text=message.substring(5, firstComma);
        // The placeholders -1 and 1 become real offsets: the right-hand name ends at the sprite's
        // left edge (minus the name's width), and the left-hand name starts 16 pixels to the
        // right.
        if(seat.textOffset==-1)
            seat.textOffset=-MainCanvas.font.stringWidth(seat.text);
        else if(seat.textOffset==1)
        {
            seat.textOffset=16;
        }
        int secondComma=message.indexOf(",", firstComma+1);
        String icon=null;
        if(secondComma>0)
        {
            icon=message.substring(firstComma+1, secondComma);
            seat.count=Integer.parseInt(message.substring(secondComma+1));
        }
        else
        {
            icon=message.substring(firstComma+1);
        }
        if(icon.length()==2)
        {
            // A two-digit icon becomes an index of first*9+second; for example "12" gives 1*9+2 =
            // 11. Other lengths leave iconIndex unchanged.
            seat.iconIndex = (icon.charAt(0)-'0')*9+(icon.charAt(1)-'0');
        }
        seats[turnSeat]=seat;
    }
    
    private void setTurn(int playerID,int seconds)
    {
        // playerID is a relative seat, and seats[playerID] must be set. Clears that seat's label
        // and played cards and restarts the countdown. Only seats 1 and 2 change uiState;
        // callers set it for seat 0.
        turnSeat=playerID;
        countdown=seconds;
        seatMessages[playerID]=null;
        currentSeat=seats[playerID].side;
        if(playerID==0)
        {
            lastPlayed=null;
        }
        else if(playerID==1)
        {
            leftCards=null;
            uiState=12;
        }
        else
        {
            rightCards=null;
            uiState=13;
        }
    }
    
    private void setPlayedCards(String message,byte playerID)
    {
    	// Converts an absolute seat to a relative one, as in mode '4'. The winner's empty list
    	// shows no cards, as an empty play does.
    	if (message.length() == 0)
    		message = null;
    	playerID-=mySeat;
		if(playerID<0)
			playerID=(byte)(3+playerID);
		if(playerID==0)
			hand=message;
		else if (playerID==1)
			leftCards=message;			
		else
			rightCards=message;
    }
    /**
     * Iterates backwards and prepends, so the result keeps hand order; it returns null rather than
     * an empty string when nothing is selected.
     */
    private String getSelectedCards() {
        String selectedCards = "";
        for (int i = selected.length - 1; i >= 0; i--) {
            if (selected[i] != 0) {
                selectedCards = hand.charAt(i) + selectedCards;
            }
        }
        if (selectedCards.length() > 0)
            return selectedCards;
        else
            return null;
    }

    // 把打出去的牌，从手上的牌里删除
    private void removeCards(String message) {
        // Each played card removes the last matching character, so duplicate characters are
        // removed one per occurrence. After removal it rebuilds selected, clamps the cursor (to -1
        // if the hand is empty), clears the hint and hands the turn to the next seat.
        StringBuffer handTemp = new StringBuffer(hand);
        for (int p = message.length() - 1; p >= 0; p--) {
            char cardOut = message.charAt(p);
            for (int k = handTemp.length() - 1; k >= 0; k--) {
                if (cardOut == handTemp.charAt(k)) {
                    handTemp.deleteCharAt(k);
                    break;
                }
            }
        }
        lastPlayed=message;
        hand=handTemp.toString();
        seats[0].count=hand.length();



        selected = new byte[hand.length()];
        if(cursor>=hand.length())
            cursor=hand.length()-1;

        chosenCombo=null;
        uiState=12;   // 下家出牌
    }


    // 按牌的编号从牌图中截取一张牌

    private void drawCard(Graphics g, int x, int y, int index) 
    {
        if (cardImage == null)
            cardImage= MainCanvas.loadImage("card");
        if(cardImage != null)
        {
            g.setClip(x, y, 15, 20);
            // The card sheet has 11 cells of 15x20 per row, and the image is shifted so the cell
            // shows through the clip; for example 'M' is index 12, which is column 1 of row 1,
            // giving an offset of -15,-20.
            g.drawImage(cardImage, x-15*(index % 11), y-(index/11)*20, Graphics.LEFT|Graphics.TOP);
        }
    }

    /**
     * lines is the number of cards per row; card p goes to column p%lines and row p/lines.
     */
    public final void drawCards(Graphics g, String message, int x, int y,int lines,int width) 
    {
        int space;
        // Spacing is width/lines, capped at 15 so cards never separate.
        if(width/lines>15)
            space=15;
        else
		    space=width/lines;
        for (int p = 0; p < message.length(); p++) {
            drawCard(g, x+(p%lines)*space, y+(p/lines)*20, message.charAt(p) - 'A');
        }
    }

    private void drawHand(Graphics g, int x, int y,int lines,int width)
    {
        if(hand == null || selected == null) return ;
        int space;
        if(width/lines>15)
            space=15;
        else
		    space=width/lines;
        for (int p = 0; p < hand.length(); p++) {
            // Selected cards are drawn 4 pixels higher, and the focus frame follows them.
            drawCard(g, x+(p%lines)*space, y+(p/lines)*20-selected[p]*4, hand.charAt(p)-'A');
            if(p==cursor)
            {
                // The focus frame starts one pixel outside the card and alternates between two
                // image cells every two frame ticks.
                drawFocus(g, x+(p%lines)*space-1, y+(p/lines)*20-selected[p]*4-1, (MainCanvas.frameCounter /2)%2);
            }
        }
    }

    private void drawButton(Graphics g,int x,int y,int index)
    {
        if(buttonImage==null)
            buttonImage=MainCanvas.loadImage("btn");
        if(buttonImage!=null)
        {
            g.setClip(x, y, 30, 15);
            // The button image is a horizontal strip of 30x15 cells, and index selects the cell.
            g.drawImage(buttonImage, x-30*(index), y, Graphics.LEFT|Graphics.TOP);
        }
    }

    private void drawFocus(Graphics g,int x,int y,int index)
    {
        if(focusImage==null)
            focusImage=MainCanvas.loadImage("focus");
        if(focusImage!=null)
        {
            g.setClip(x, y, 17, 22);
            // The focus image is a strip of 17x22 cells; paint alternates between cells 0 and 1.
            g.drawImage(focusImage, x-17*(index), y, Graphics.LEFT|Graphics.TOP);
        }
    }

    public final void drawLord(Graphics g,int x,int y)
    {
        if(lordImage==null)
            lordImage=MainCanvas.loadImage("lord");
        if(lordImage!=null)
        {
            g.drawImage(lordImage, x, y, Graphics.LEFT|Graphics.TOP);
        }
    }
    /**
     * Paints a white box as wide as the text behind black text; the clip is 128 wide, so text past
     * the screen edge is cut.
     */
    public static void drawTip(Graphics g,int x, int y, String tip)
    {
    	g.setClip(x, y, 128, MainCanvas.fontHeight);
    	g.setColor(0xffffff);
    	g.fillRect(x, y, MainCanvas.font.stringWidth(tip), MainCanvas.fontHeight);
    	g.setColor(0);
        g.drawString(tip, x,y, Graphics.LEFT|Graphics.TOP);
    }

    
    /**
     * Bubble sort by character code, which puts the jokers first and then the ranks in increasing
     * letter order, strongest first under compareCombo.
     */
    private static String sortCards(String cardList) 
    {
        StringBuffer buffer;

        buffer=new StringBuffer(cardList);
        int length = cardList.length();
        for (int outer = 0; outer < length; outer++) {
            for (int inner = 0; inner < length - 1; inner++) {
                char val1 = buffer.charAt(inner);
                char val2 = buffer.charAt(inner + 1);
                if (val1 > val2) {
                    buffer.setCharAt(inner, val2);
                    buffer.setCharAt(inner + 1, val1);
                }
            }
        }
        return buffer.toString();
    }

    private static boolean containsChar(String source, char keyCard) {
        for (int i = 0; i < source.length(); i++) {
            char ch = source.charAt(i);
            if (ch == keyCard)
                return true;
        }
        return false;
    }

    // 将牌换算成权值, echoMode=true 时大小王分别换算成a,b，否则大小王都换算成b
    private static char cardRank(char c, boolean echoMode) {
        // For example 'C' to 'F' all give 'c', and 'M' gives (77-67)/4+99, which is 'e'. The
        // jokers give 'a' and 'b' only in echo mode; otherwise both give 'b', so countRanks sees
        // them as one rank.
        if (c <= 'B') {
            if (echoMode)
                return (char) (c - 65 + 97);
            else
                return 98;
        } else
            return (char) ((c - 67) / 4 + 99);
    }

    // 判断是单牌(1a),四带二(4aXxx),三带一(3aX),连对(2ababab..).顺子(1abcde..)
    private String classifyCombo(String combo) {

        // The joker pair is checked first, because countRanks would count both jokers under 'b'
        // and never list them as a pair.
        if(combo.equals("AB"))				// 王炸
        {
        	roundBid*=2;
            return "5N";
        }
        if (combo.length() == 1) {          // 单牌
            return "1" + cardRank(combo.charAt(0), true);
        }
        String triples;						// 3
        String pairs;						// 2
        String singles;
        String quads;                       // 4
        // Each list holds rank letters occurring exactly that many times, in ascending order; for
        // example "GHIK" gives triples "d", singles "e" and the result "3d1e".
        singles = countRanks(combo, 1,false);

        pairs = countRanks(combo, 2,false);
        triples = countRanks(combo, 3,false);
        quads = countRanks(combo, 4,false);

        // Four of a kind with any triple, or with kickers other than exactly two singles or two
        // pairs, falls through to null.
        if (quads.length() == 1)            // 四个相同值的牌
        {
            if (triples.length() == 0)      // 没有三个相同的牌
            {
                if (singles.length() == 0 && pairs.length() == 0)    // 炸弹
                {
                	roundBid*=2;
                    return "5" + quads;
                }
                else if (singles.length() == 0 && pairs.length() == 2) // 四带二
                {
                    return "4"+quads + "2" + pairs;
                }
                else if (singles.length() == 2 && pairs.length() == 0)
                {   // 四带二，点数不一样
                    return "4"+quads +"1" + singles;
                }
            }

        } else if (triples.length() == 1)    // 三带一,三代二
        {
            if (singles.length() == 0 && pairs.length() == 0)
            { // 三个
                return "3" + triples;
            } else if (singles.length() == 1 && pairs.length() == 0)
            { // 三带一
                return "3" + triples + "1" + singles;
            } else if (singles.length() == 0 && pairs.length() == 1)
            { // 三带二

                return "3" + triples + "2" + pairs;
            }


        } else if (triples.length() > 1)    // 三张牌连张，可以是三张单,三张带1张单,也可以是三张带对
        {
            // A run of triples needs one kicker per triple, all singles or all pairs, or no
            // kickers at all. isConsecutive requires rank letters exactly one apart.
            if (isConsecutive(triples))     // 连续的三根牌
            {
                if (triples.length() == pairs.length() && singles.length() == 0)
                {  // (333444555)55
                    return "3" + triples + "2" + pairs;
                }
                else if (triples.length() == singles.length() && pairs.length() == 0)
                {
                    return "3" + triples + "1" + singles;
                }
                else if (pairs.length() == 0 && singles.length() == 0)
                {
                    return "3" + triples;
                }
            }
        }

        else if (pairs.length() > 0)           // 有对子
        {
            if (singles.length() == 0)
            {
                if (pairs.length() > 2)        // 连对
                {
                    // A pair run needs three or more consecutive pairs and may not include rank
                    // 'b' or 'c'; exactly two pairs, or pairs with singles, give null.
                    if (isConsecutive(pairs) && !containsChar(pairs,'b') && !containsChar(pairs,'c'))
                    {
                        return "2" + pairs;
                    }
                }
                else if (pairs.length() == 1 && !pairs.equals("b"))        // 一对不是王
                {
                    return "2" + pairs;
                }
            }
        } else if (singles.length() > 0)       // 只有单牌
        {
            // A straight needs five or more consecutive single ranks and may not include 'b' or
            // 'c'.
            if (singles.length() > 4 && isConsecutive(singles) && !containsChar(singles,'b') && !containsChar(singles,'c'))         // 连牌
            {
                return "1" + singles;
            }
        }
        return null;
    }

    // 从字符串中找出点数相同的牌
    // includeBig为true时列出数量不少于repeat的点数
    private String countRanks(String combo, int repeat,boolean includeBig) {
        // The counts cover ranks 'b' to 'o'. With includeBig false a rank is listed only for an
        // exact count; with includeBig true any rank with at least repeat cards is listed, so a
        // rank of four also appears among pairs and triples.
        byte[] counts = new byte[14];
        for (int i = 0; i < combo.length(); i++) {
            char ch = combo.charAt(i);
            counts[cardRank(ch, false) - 98]++;
        }
        String result = "";
        for (int i = 0; i < 14; i++) // 总是从小到大列出相同的点数
        {
            if (includeBig) {
                if (counts[i] >= repeat&&!(repeat==2&&i==0)) //不把两张王列为对子
                    result += (char) (i + 98);
            } else {
                if (counts[i] == repeat&&!(repeat==2&&i==0)) //不把两张王列为对子
                    result += (char) (i + 98);
            }
            
        }
        return result;
    }

    // 从字符串中取出所有不同的点数

    private String uniqueRanks(String combo) {
        // Uses echo ranks, so the two jokers appear as separate letters 'a' and 'b'.
        byte[] counts = new byte[15];
        for (int i = 0; i < combo.length(); i++) {
            char ch = combo.charAt(i);
            counts[cardRank(ch, true) - 97]++;
        }
        String result = "";
        for (int i = 0; i < 15; i++) 
        {

            if (counts[i] > 0)
                result += (char) (i + 97);
        }
        return result;
    }

    // 判断是否是连续的点数
    private static boolean isConsecutive(String combo) {
        // Strings of length 0 or 1 count as consecutive.
        if (combo.length() < 2)
            return true;
        char chBefore = combo.charAt(0);
        char ch;
        for (int i = 1; i < combo.length(); i++) {
            ch = combo.charAt(i);
            if ((ch - chBefore) != 1) {
                return false;
            }
            chBefore = ch;
        }
        return true;
    }

    // 比较优先级 echoNew>echoold 1,0,-1,(AB>..>炸弹>相同牌)
    private static int compareCombo(String echoNew, String echoold) {
        // The joker pair wins outright; if the old combo is "5N", a four-of-a-kind "5x" reaches
        // the final check, where 'N' is below every rank letter, so it gets 0.
        if (echoNew.equals("5N")) {
            return 1; // AB>>>一切
        }
        // Codes of different length can only win if the new one is a bomb, for example "5d" over
        // "1cdefg".
        if (echoNew.length() != echoold.length()) {
            if (echoNew.charAt(0) == '5') {
                return 1;			// 炸弹>>>一切
            } else {
                return -1;
            }
        }
        char first = echoNew.charAt(0);
        if (first != echoold.charAt(0)) {
            if (first == '5') {
                return 1;
            } else {
                return -1;
            }
        }
        // For longer codes the kicker type digit, if any, must match, so "3d2e" against "3f1g"
        // gives -1.
        if (echoNew.length() > 2)   // 连牌，连对,三张连,四张连
        {
            int i = 2;
            char ch = 0;
            while ((ch = echoNew.charAt(i)) > '9') {

                i++;
                if (i == echoNew.length())
                    break;
            }
            if (i < echoNew.length()) {
                if (ch != echoold.charAt(i)) {
                    return -1;
                }
            }
        }
        // Only the first rank letter is compared, and the smaller letter wins; an equal or larger
        // letter gives 0.
        if (echoNew.charAt(1) < echoold.charAt(1)) {
            return 1;
        } else {
            return 0;
        }
    }

    // 寻找比上一家打的牌大的牌


    private boolean findBeat(String combo) {
        // Searches the hand for the weakest combo that beats combo, stores it in chosenCombo and
        // returns true. Candidates are scanned from the end of each rank list, which is the
        // weakest rank. If nothing of the same kind works, a non-bomb combo falls back to the
        // weakest bomb, then to the joker pair.
        char handle = combo.charAt(0);
        char ch;
        if (handle == '5') 
        {
            // A bomb can only be beaten by a stronger four of a kind or by the joker pair.
            String quads = countRanks(hand, 4,true);
            char firstChar = combo.charAt(1);
            for (int i = quads.length() - 1; i >= 0; i--) {
                ch = quads.charAt(i);
                if (ch < firstChar) {
                    chosenCombo = "5" + ch;
                    return true;
                }
            }
            if (containsChar(hand, 'A') && containsChar(hand, 'B')) {
                chosenCombo = "5N";
                return true;
            }
        }
        else if (handle == '4')     // 四代二和四代对
        {
            // The four of a kind must be stronger than the old one. Then two kicker ranks are
            // taken; the list length must exceed 2 because the four's own rank is also listed.
            String quads = countRanks(hand, 4,true);
            char doubletype = combo.charAt(2);
            int bomb1 = combo.charAt(1);
            String result = null;
            for (int i = quads.length() - 1; i >= 0; i--) 
            {
                ch = quads.charAt(i);
                if (ch < bomb1) 
                {
                    result = "4" + ch;
                    break;
                }
            }
            if(result!=null)
            {
            // A kicker type of '1' means two singles; any other type means two pairs.
            if(doubletype=='1')	// 4带二
            {
            String temp=countRanks(hand, 1,true);
            	if(temp.length()>2)
            	{
            		String d=pickKickers(result, temp, 2);
            		chosenCombo=result+"1"+d;
            		return true;
            	}
            }
            else	// 4带两对
            {
            String temp=countRanks(hand, 2,true);
            	if(temp.length()>2)
            	{
            		String d=pickKickers(result, temp, 2);
            		chosenCombo=result+"2"+d;
            		return true;
            	}
            	}
            }
        } 

        else if (handle == '3')     // 三带一，三带对，飞机带翅膀
        {
        	// Finds the first digit after index 1 (the kicker type); tripleIndex stays at the code
        	// length when there are no kickers, and flycount becomes the number of triple ranks.
        	char type='1';
        	int tripleIndex=2;
        	if(combo.length()>2){
        		do
        		{
        			type = combo.charAt(tripleIndex);
        			if(type<='9')
        				break;
        			tripleIndex++;
        			if(tripleIndex==combo.length())
        				break;
        		}while(true);
        	}
        	String result = null;
            int flycount = tripleIndex - 1;
            int triplechar = combo.charAt(tripleIndex - 1);
            String triples = countRanks(hand, 3,true);
            // Each candidate is the run of flycount triple ranks ending at index i, whose weakest
            // rank must beat the old run's weakest; runs longer than one may not contain 'c'.
            for (int i = triples.length() - 1; i >= 0; i--) {
                ch = triples.charAt(i);
                if (ch < triplechar) {
                    if (i + 1 >= flycount) {
                        String temp = triples.substring(i - flycount + 1, i + 1);
                        if (isConsecutive(temp)) {
                            if (flycount <= 1 || !containsChar(temp, 'c')) {
                                result = "3" + temp;
                                break;
                            }
                        }
                    }
                }
            }
            if(result!=null)
            {
	            if(tripleIndex==combo.length())
	            {
	            	chosenCombo=result;
	            	return true;
	            }
	            if(type=='1')	// 三带一
	            {
		            String temp=countRanks(hand, 1,true);
	            	// The kicker list also includes the triple ranks themselves, hence the need
	            	// for at least flycount*2 entries; pickKickers then skips them.
	            	if(temp.length()>=flycount*2)
	            	{
	            		String d=pickKickers(result, temp, flycount);
	            		chosenCombo=result+"1"+d;
	            		return true;
	            	}
	            }
	            else // 三带对
	            {
		            String temp=countRanks(hand, 2,true);
	            	if(temp.length()>=flycount*2)
	            	{
	            		String d=pickKickers(result, temp, flycount);
	            		chosenCombo=result+"2"+d;
	            		return true;
	            	}
	            }
            }
        }


        else if (handle == '2')     // 连对
        {
            // flycount is the number of pairs in the old code; for example "2def" gives 3. Two
            // pairs are never matched, since classifyCombo never produces them.
            int pairMinChar = combo.charAt(combo.length()-1);
            String pairs = countRanks(hand, 2,true);
            int flycount = combo.length() - 1;
            for (int i = pairs.length() - 1; i >= 0; i--) {
                ch = pairs.charAt(i);
                if (ch < pairMinChar) {
                    if (i + 1 >= flycount) {
                        String temp = pairs.substring(i - flycount + 1, i + 1);

                        if (!isConsecutive(temp)) {
                            continue;
                        }
                        if (flycount > 2) {
                            if (!containsChar(temp, 'b') && !containsChar(temp, 'c')) {
                                chosenCombo = "2" + temp;
                                return true;
                            }
                        } else if (flycount == 1) {
                            chosenCombo = "2" + temp;
                            return true;
                        }
                    }
                }
            }
        } 

        else if (handle == '1')     // 连子
        {
    		int singleMinChar = combo.charAt(combo.length()-1);
            String singles = countRanks(hand, 1,true);
            int flycount = combo.length() - 1;
            // For a single card, all distinct echo ranks are searched, so any card in the hand can
            // beat it and the jokers compare separately; straights search single ranks in runs of
            // five or more.
            String beader = singles;
            	if (combo.length() == 2)
            		beader=uniqueRanks(hand);
            for (int i = beader.length() - 1; i >= 0; i--) {
                ch = beader.charAt(i);
                if (ch < singleMinChar) {
                    if (i + 1 >= flycount) {
                    	String temp = beader.substring(i - flycount + 1, i + 1);
                    	if (!isConsecutive(temp)) {
	                        continue;
	                    }
	                    if (flycount > 4) {
	                        if (!containsChar(temp, 'b') && !containsChar(temp, 'c')) {
	                            chosenCombo = "1" + temp;
	                            return true;
	                        }
	                    } else if (flycount == 1) {
	                        chosenCombo = "1" + temp;
                            return true;
	                    }
                    }
                }
            }
        }
        
        // Reached when no combo of the same kind beats it; bombs (handle '5') skip this, since
        // that branch already tried everything stronger.
        if(handle < '5')
        {
            // 找四炸
            String power = countRanks(hand, 4,true);
            int k = power.length() - 1;
            if (k >= 0) {
                int firstChar = power.charAt(k);
                chosenCombo = "5" + (char) firstChar;
                return true;
            } else if (containsChar(hand, 'A') && containsChar(hand, 'B')) {
                chosenCombo = "5N";
                return true;
            }
        }
        return false;
    }

    /**
     * Walks kickstring from its weakest end and prepends ranks that do not appear in lord until
     * count ranks are collected; for example lord "4d", kickers "cdfh" and count 2 give "fh".
     */
    private String pickKickers(String lord,String kickstring,int count)
    {
    	String result="";
    	int k=kickstring.length()-1;
    	while(result.length()<count)
    	{
    		char ch=kickstring.charAt(k);
    		if(!containsChar(lord, ch))
    		result=ch+result;
    		k--;
    	}
    	return result;
    }
    /**
     * Clears all selections and then marks the cards for a combo code; the digit before each group
     * of rank letters gives the copies per rank. For example "3de1fg" marks three 'd', three 'e',
     * one 'f' and one 'g'.
     */
    private void markHint(String targetCards) 
    {
		selected=new byte[hand.length()];
		if(targetCards.equals("5N"))
		{
			// The joker pair is marked as two cards of non-echo rank 'b', which matches both
			// jokers.
			markCards('b', 2);
		}
		else if(targetCards.startsWith("5"))
		{
			markCards(targetCards.charAt(1), 4);
		}
		else if(targetCards.length()==2)
		{
			markCards(targetCards.charAt(1), targetCards.charAt(0)-'0');
		}
		else 
		{
			char card0=targetCards.charAt(0);
			char card=0;
			for(int i=1;i<targetCards.length();i++)
			{
				card=targetCards.charAt(i);
				if(card>'9')
					markCards(card, card0-'0');
				else
					card0=card;
			}
		}
		
    }

    /**
     * Marks count unselected cards of the given rank, scanning the hand from the start and
     * rescanning until enough are marked. The echo rank 'a' matches one card, so only the first
     * match is marked.
     */
    private void markCards(char cardChar,int count)
    {
    	int k=0;
    	while(k<count)
    	{
	    	for(int i=0;i<hand.length();i++)
	    	{
	    		char ch=hand.charAt(i);
	    		if(cardChar=='a')		// 如果是王,选中第一个
	    		{
	    			if(cardRank(ch, true)==cardChar)
	    			{
	    				selected[i]=1;
	    				return;
	    			}
	    		}
	    		else
	    		{
		    		if(cardRank(ch, false)==cardChar&&selected[i]==0)
		    		{
		    			selected[i]=1;
		    			k++;
		    		}
	    		}
	    		if(k==count)
	    			break;
	    	}
    	}
    }
    /**
     * The background is built once into a 128x149 buffer and reused on every paint.
     */
    private void drawBackground(Graphics g)
    {
        if (backImage == null) 
        {
        	backImage = Image.createImage(128, 149);
            Graphics backGraphics = backImage.getGraphics();
            Image back = MainCanvas.loadImage("back");
            if (back != null) 
            {
                // Tiles a 17x32 cell taken from x 116 of the "back" image over an 8x5 grid, then
                // draws the image's 116x32 left part at (6,58).
                for (int y = 0; y < 5; y++) 
                {
                    int ty = y * 32;
                    for (int x = 0; x < 8; x++) 
                    {
                        int tx = x * 17;
                        backGraphics.setClip(tx, ty, 17, 32);
                        backGraphics.drawImage(back, tx - 116, ty, Graphics.LEFT | Graphics.TOP);
                    }

                }
                backGraphics.setClip(6, 58, 116, 32);
                backGraphics.drawImage(back, 6, 58, Graphics.LEFT | Graphics.TOP);
            }
        }

        if (backImage != null) {
            g.setClip(0, 0, 128, 149);
            g.drawImage(backImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
    }

}
