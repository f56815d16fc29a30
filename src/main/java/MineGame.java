/*
 * Runs the client side of a two-player mine-hunting game on an 8 by 8 board. Server messages pass
 * through processMessages and handleMessage, which set up rounds, mine positions and turns and
 * apply the opponent's moves. handleKey turns local key presses into moves, applies them to the
 * board and sends them out with MainCanvas.dispatchMessage. The cells array is the shared state:
 * -1 is unopened, -11 a hidden mine, 2 plus a count an opened square, and 11 or 12 a mine claimed
 * by player 1 or 2. paint advances the animations as it draws, so the versus slide-in (phases 1
 * and 2) moves on to play (phase 3) only while frames are painted; phase 4 shows the result.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MineGame implements GameListener{

	//玩家号、头像代码、玩家名
	private int playerNo;
	private String myCode;
	private String opponentCode;
	private String myName;
	private String opponentName;
	private boolean won;
	public int phase; //0=等待，1=开始，2=进场，3=打开，4=结束
	/**
	 * Shared animation counter: pixels slid by the versus animation in phases 1 and 2, and by the
	 * scrolling opponent banner in drawDigStatus during phase 3.
	 */
	private int slideOffset;
	
	//棋盘格子状态
	private int[] cells=new int[64];
	//图片
	private Image bgImage;
	private Image mineImage;
	private Image bombImage;
	private Image cellImage;
	private Image vsImage;
	private Image winBanner;
	private Image loseBanner;
	private Image winText;
	private Image loseText;
	/**
	 * Result animation step from 0 to 10, reset to 0 by each "<*>1" round message.
	 */
	private int bannerSlide;
	//挖宝提示
	private String[] digMessages=new String[2];
	/**
	 * Board index 0..63 of the cursor, with row cursorCell/8 and column cursorCell%8; 27 is row 3,
	 * column 3.
	 */
	private int cursorCell;
	private boolean myTurn;
	private String resultText;
	/**
	 * Mines claimed per player, slot 0 for player 1 and slot 1 for player 2; checkWin compares the
	 * local slot with 10.
	 */
	private int[] flagCounts=new int[2];
	private int boardX;
	private int boardY;
	/**
	 * Frame counter value when the local turn began; drawDigStatus shows the own-turn banner for 6
	 * frames after it.
	 */
	private int startTick;
	/**
	 * True until the end-of-round dialog has been queued, so drawResult posts it only once per
	 * round.
	 */
	private boolean resultPending=true;
	public int tipX=128; //提示滚动横坐标
	/**
	 * Pending tip strings; only the head is drawn, and paint removes it once it has scrolled off.
	 */
	public Vector tipQueue=new Vector();
	private String myScoreLabel="";
	private String oppScoreLabel="";
	/**
	 * Icon codes taken from the "<*>phiz " message, five slots per side, drawn by drawScores; null
	 * slots are skipped.
	 */
	private String[] myIcons=new String[5];
	private String[] oppIcons=new String[5];
	public String hintText=null;
	
	/**
	 * Loads the images used in every phase; the four result images are loaded later by drawResult
	 * on first use.
	 */
	public MineGame(){
		bgImage=MainCanvas.loadImage("bei");
		mineImage=MainCanvas.loadImage("mine");
		bombImage=MainCanvas.loadImage("bomb");
		cellImage=MainCanvas.loadImage("s");
		vsImage=MainCanvas.loadImage("vs");
	}
	
	//收到开局信息以后重新初始化开局数据
	public final void parseInit(String cmd){
		// Splits on single spaces; the final token is added after the loop because no space
		// follows it, and two adjacent spaces give an empty token.
		Vector tokens=new Vector();
		int start=0;
		for(int i=0;i<cmd.length();i++){
			if(cmd.charAt(i)==' '){
				tokens.addElement(cmd.substring(start,i));
				start=i+1;
			}
		}
		tokens.addElement(cmd.substring(start));
		// Token 0 is skipped; tokens 1 to 3 must exist or elementAt throws.
		playerNo=Integer.parseInt((String)tokens.elementAt(1));
		myCode=(String)tokens.elementAt(2);
		myName=(String)tokens.elementAt(3);
		flagCounts[0]=0;
		flagCounts[1]=0;
		boardX=16;
		boardY=48;
		cursorCell=27;
		digMessages[0]="你挖宝中...";
		digMessages[1]="对方挖宝中...";
		// -1 marks every square as unopened and mine-free until markMines writes its -11 entries.
		for(int i=0;i<64;i++){
			cells[i]=-1;
		}
		// Phase 0 waits for a "<*>1" message to start the round.
		phase=0;
	}
	
	//私有工具：画单个格子(x,y)定位,state<0为未打开格子,按棋盘花纹选帧
	private void drawCell(Graphics g,int x,int y,int state,int index){
		// Any negative state, hidden mines included, draws as an unopened square in a
		// checkerboard: index 9 (row 1, column 1) gets frame 1 and index 1 (row 0, column 1) gets
		// frame 0.
		if(state<0){
			state=0;
			if((index/8%2==0)&&(index%8%2==0)||(index/8%2==1)&&(index%8%2!=0)){
				state=1;
			}
		}
		// The clip shows one 12-pixel frame of the strip, and the image is shifted left 12 pixels
		// per frame, so state 5 draws the strip from x-60.
		g.setClip(x,y,12,12);
		g.drawImage(mineImage,x-12*state,y,20);
	}
	
	//私有工具：画下子格子光标,playerIndex为玩家号减一
	private void drawCursor(Graphics g,int cell,int playerIndex){
		if(phase!=3){
			return;
		}
		// Player 1 (index 0) uses frame 4 of the cursor strip and player 2 uses frame 1.
		int index=(playerIndex==0)?(playerIndex+4):playerIndex;
		// On the local turn the frame cycles through index, index+1 and index+2 with the frame
		// counter; otherwise it stays still. The 16-pixel clip starts 2 pixels above and left of
		// the 12-pixel square.
		if(myTurn){
			g.setClip(boardX-2+cell%8*12,boardY-2+(cell/8)*12,16,16);
			g.drawImage(cellImage,boardX-2+cell%8*12-16*(index+MainCanvas.frameCounter%3),boardY-2+(cell/8)*12,20);
		}else{
			g.setClip(boardX-2+cell%8*12,boardY-2+(cell/8)*12,16,16);
			g.drawImage(cellImage,boardX-2+cell%8*12-16*index,boardY-2+(cell/8)*12,20);
		}
	}
	
	private void drawResult(Graphics g){
		// Each image is loaded on the first call and kept for later rounds.
		if(winBanner==null){
			winBanner=MainCanvas.loadImage("iwin");
		}
		if(loseBanner==null){
			loseBanner=MainCanvas.loadImage("ilose");
		}
		if(winText==null){
			winText=MainCanvas.loadImage("win");
		}
		if(loseText==null){
			loseText=MainCanvas.loadImage("lose");
		}
		if(phase==4){
			g.setClip(0,0,128,149);
			if(won){
				// The winner's banner slides in from the left at the top and the loser's from the
				// right at the bottom; the text moves down 3 pixels a frame, from y 15 to y 45
				// over the 10 steps.
				g.drawImage(winBanner,bannerSlide,0,20);
				g.drawImage(loseBanner,128-bannerSlide-loseBanner.getWidth(),129-loseBanner.getHeight()-14,20);
				g.drawImage(winText,(128-winText.getWidth())/2,20+bannerSlide*3-5,20);
			}else{
				g.drawImage(winBanner,128-bannerSlide-winBanner.getWidth(),0,20);
				g.drawImage(loseBanner,bannerSlide,129-loseBanner.getHeight()-14,20);
				g.drawImage(loseText,(128-loseText.getWidth())/2,20+bannerSlide*3-5,20);
			}
			// After 10 steps the dialog is queued once; resultText from a "<*>score" message
			// replaces the default question.
			if(bannerSlide<10){
				bannerSlide++;
			}else if(resultPending){
				if(resultText==null){
					MainCanvas.menuScreen.addDialog("<pmg(c:[\u001bcon]再来|[end]结束)>是否再玩一局?");
				}else{
					MainCanvas.menuScreen.addDialog("<pmg(c:[\u001bcon]再来|[end]结束)>"+resultText);
				}
				resultPending=false;
			}
		}
	}
	
	//私有工具：画双方头像对战动画
	private void drawVersus(Graphics g){
		int iconIndex=0;
		int opponentIcon=0;
		
		if(myCode!=null){
			// Avatar codes are two digits read as first*9+second, so "12" gives icon 11.
			iconIndex=(myCode.charAt(0)-48)*9+(myCode.charAt(1)-48);
		}
		if(opponentCode!=null){
			opponentIcon=(opponentCode.charAt(0)-48)*9+(opponentCode.charAt(1)-48);
		}
		if(phase==1){
			g.setColor(0,0,0);
			// The local avatar slides right and the opponent's left by 5 pixels a frame; after 27
			// frames (135 is at least 134) this paint call sleeps one second and moves to phase 2.
			slideOffset+=5;
			MainCanvas.drawIcon(g,slideOffset,(149-vsImage.getHeight())/2-16-10,iconIndex);
			g.drawString(myName,slideOffset-Font.getDefaultFont().stringWidth(myName),(149-vsImage.getHeight())/2-16-10,20);
			MainCanvas.drawIcon(g,128-slideOffset,(149+vsImage.getHeight())/2+10,opponentIcon);
			g.drawString(opponentName,128-slideOffset+18,(149+vsImage.getHeight())/2+10,20);
			g.drawImage(vsImage,(128-vsImage.getWidth())/2,(149-vsImage.getHeight())/2,20);
			drawScores(g,slideOffset,(149-vsImage.getHeight())/2-16-10,(149+vsImage.getHeight())/2+10);
			if(slideOffset>=134){
				try{
					Thread.sleep(1000);
				}catch(Exception x){}
				phase=2;
				slideOffset=0;
			}
		}else if(phase==2){
			// Phase 2 moves both avatars diagonally toward the top corners by 3 pixels a frame and
			// starts play after 14 frames (42 pixels).
			slideOffset+=3;
			MainCanvas.drawIcon(g,64-slideOffset+10,(149-vsImage.getHeight())/2-10-slideOffset-10,iconIndex);
			MainCanvas.drawIcon(g,64+slideOffset-24,(149+vsImage.getHeight())/2-slideOffset-18,opponentIcon);
			if(slideOffset>=42){
				phase=3;
				slideOffset=0;
			}
		}else{
			// Outside the animation the avatars sit at fixed positions beside the score counters.
			if(myCode!=null){
				MainCanvas.drawIcon(g,11,14,iconIndex);
			}
			if(opponentCode!=null){
				MainCanvas.drawIcon(g,99,14,opponentIcon);
			}
		}
	}
	
	//画面绘图
	public final void paint(Graphics g){
		g.setClip(0,0,128,149);
		g.setClip(0,0,128,149);
		g.drawImage(bgImage,0,0,20);
		// While waiting, the avatars and the waiting hint are drawn here, and drawVersus runs
		// again below as it does in every phase.
		if(phase==0){
			drawVersus(g);
			drawWaitingHint(g);
		}
		if(bombImage!=null){
			g.drawImage(bombImage,1,90,20);
		}
		//显示得分
		if(playerNo==1){
			MainCanvas.drawNumber(g,boardX-4,boardY-14,Integer.toString(flagCounts[0]),1);
			MainCanvas.drawNumber(g,boardX+83,boardY-14,Integer.toString(flagCounts[1]),1);
		}else{
			MainCanvas.drawNumber(g,boardX-4,boardY-14,Integer.toString(flagCounts[1]),1);
			MainCanvas.drawNumber(g,boardX+83,boardY-14,Integer.toString(flagCounts[0]),1);
		}
		drawVersus(g);
		if(phase==3){
			for(int i=0;i<cells.length;i++){
				drawCell(g,boardX+i%8*12,boardY+i/8*12,cells[i],i);
			}
		}
		drawCursor(g,cursorCell,playerNo-1);
		drawDigStatus(g);
		drawResult(g);
		//显示提示队列
		if(tipQueue.isEmpty()){
			return;
		}
		// The head tip scrolls left 5 pixels a frame from x 128 until its whole width is past the
		// left edge. A 40-pixel tip stays until tipX reaches -40; it is then removed and the next
		// tip starts at 128.
		if(tipX>-MainCanvas.font.stringWidth(tipQueue.elementAt(0).toString())){
			g.setClip(0,0,128,149);
			g.setColor(0xffffff);
			g.fillRect(tipX,74-MainCanvas.fontHeight/2,MainCanvas.font.stringWidth(tipQueue.elementAt(0).toString()),MainCanvas.fontHeight);
			g.setColor(0);
			g.drawString(tipQueue.elementAt(0).toString(),tipX,74-MainCanvas.fontHeight/2,20);
			tipX-=5;
			return;
		}
		tipX=128;
		tipQueue.removeElementAt(0);
	}
	
	//私有工具：等待对方加入
	private void drawWaitingHint(Graphics g){
		// Shown only until an opponent name arrives; hintText is overwritten by each line in turn
		// and keeps the second one.
		if(opponentName==null){
			hintText="请等待别的朋友加入游戏";
			g.setColor(0xffffff);
			g.fillRect(64-MainCanvas.font.stringWidth(hintText)/2,74-MainCanvas.fontHeight,MainCanvas.font.stringWidth(hintText),MainCanvas.fontHeight);
			g.setColor(0);
			g.drawString(hintText,64-MainCanvas.font.stringWidth(hintText)/2,74-MainCanvas.fontHeight,20);
			hintText="按左键小菜单可边打边聊";
			g.setColor(0xffffff);
			g.fillRect(64-MainCanvas.font.stringWidth(hintText)/2,74,MainCanvas.font.stringWidth(hintText),MainCanvas.fontHeight);
			g.setColor(0);
			g.drawString(hintText,64-MainCanvas.font.stringWidth(hintText)/2,74,20);
		}
	}
	/**
	 * Offers each queued message to handleMessage. Handled messages (nonzero) are removed and the
	 * index stays put, because the next message shifts into it. Unhandled ones (0) stay for other
	 * consumers, and a negative result stops the scan. The return value is always 0.
	 */
	public final byte processMessages(Vector messages){
		int i=0;
		byte code=0;
		while(i<messages.size()){	
			if((code=handleMessage((String)messages.elementAt(i)))==0){
				i++;
				continue;
			}
			messages.removeElementAt(i);
			if(code<0){
				break;
			}
		}
		return 0;
	}
	/**
	 * Returns 1 when the message was consumed, -1 when this game has been closed, and 0 for
	 * anything it does not recognise.
	 */
	private byte handleMessage(String message) {
		if (message.startsWith("<*>phiz ")) {
			Vector tokens = new Vector();

			int tokenStart = 0;
			int charIndex = 0;
			while (charIndex < message.length()) {
				if (message.charAt(charIndex) == ' ') {
					tokens.addElement(message.substring(tokenStart, charIndex));
					tokenStart = charIndex + 1;
				}
				++charIndex;
			}
			tokens.addElement(message.substring(tokenStart));
			// Space-separated fields: 1 and 2 are the score labels, and 3 and 4 are the icon lists
			// of each side; fewer than five fields makes elementAt throw.
			this.myScoreLabel = String.valueOf(tokens.elementAt(1));
			this.oppScoreLabel = String.valueOf(tokens.elementAt(2));
			String myIconList = String.valueOf(tokens.elementAt(3));
			String oppIconList = String.valueOf(tokens.elementAt(4));
			tokens.removeAllElements();
			tokenStart = 0;
			charIndex = 0;
			while (charIndex < myIconList.length()) {
				if (myIconList.charAt(charIndex) == '}') {
					tokens.addElement(myIconList.substring(tokenStart, charIndex));
					tokenStart = charIndex + 1;
				}
				++charIndex;
			}
			tokens.addElement(myIconList.substring(tokenStart));
			charIndex = 0;
			// Each list is split on '}', and the piece after the last '}' is dropped; each kept
			// piece loses its first two characters, so "{@12}{@3a}" yields "12" and "3a". The
			// arrays have five slots, so a list may carry at most five icons.
			while (charIndex < tokens.size() - 1) {
				this.myIcons[charIndex] = String.valueOf(tokens.elementAt(charIndex)).substring(2);
				++charIndex;
			}
			// The list "{@rb}" leaves the opponent icons as they were.
			if (!oppIconList.equals("{@rb}")) {
				tokens.removeAllElements();
				tokenStart = 0;
				charIndex = 0;
				while (charIndex < oppIconList.length()) {
					if (oppIconList.charAt(charIndex) == '}') {
						tokens.addElement(oppIconList.substring(tokenStart, charIndex));
						tokenStart = charIndex + 1;
					}
					++charIndex;
				}
				tokens.addElement(oppIconList.substring(tokenStart));
				charIndex = 0;
				while (charIndex < tokens.size() - 1) {
					this.oppIcons[charIndex] = String.valueOf(tokens.elementAt(charIndex)).substring(2);
					++charIndex;
				}
				charIndex = 0;
				while (charIndex < this.oppIcons.length) {
					System.out.println(this.oppIcons[charIndex]);
					++charIndex;
				}
			}
			return 1;
		} else if (message.startsWith("<*> tip:")) {
			// Everything after the eight-character prefix is queued for paint to scroll.
			this.tipQueue.addElement(message.substring(8, message.length()));
			return 1;
		} else {
			// Forwards the request and drops back to the waiting phase with no turn.
			if (message.equals("con")) {
				MainCanvas.dispatchMessage("con");
				this.myTurn = false;
				this.phase = 0;
				return 1;
			}
			if (message.startsWith("<*>")) {
				// The suffix is the winning player number; won is set true only here and is
				// cleared by the next "<*>1".
				if (message.startsWith("<*>win")) {
					String winner = message.substring(6);
					if (winner.equals(Integer.toString(this.playerNo))) {
						this.won = true;
					}
					this.phase = 4;
					return 1;
				} else {
					// Starts a round: clears the board, counters and animations, and reloads the
					// bomb image so the one-use 3x3 opening is available again. A bare "<*>1"
					// means no opponent yet. Otherwise the opponent code runs from index 5 to the
					// next space, the name follows the last space, and phase 1 starts the versus
					// animation.
					if (message.startsWith("<*>1")) {
						this.won = false;
						this.flagCounts[0] = 0;
						this.flagCounts[1] = 0;
						this.boardX = 16;
						this.boardY = 48;
						this.cursorCell = 27;
						this.digMessages[0] = "\u4f60\u6316\u5b9d\u4e2d...";
						this.digMessages[1] = "\u5bf9\u65b9\u6316\u5b9d\u4e2d...";
						int i = 0;
						while (i < 64) {
							this.cells[i] = -1;
							++i;
						}
						this.resultText = null;
						this.bannerSlide = 0;
						this.slideOffset = 0;
						this.bombImage = MainCanvas.loadImage("bomb");
						this.resultPending = true;
						if (message.length() == 4) {
							this.phase = 0;
							this.opponentCode = null;
							this.opponentName = null;
						} else {
							this.opponentCode = message.substring(5, message.indexOf(' ', 5));
							this.opponentName = message.substring(message.lastIndexOf(' ') + 1);
							this.phase = 1;
						}
						return 1;
					}
					if (message.startsWith("<*>score")) {
						// Stores the text after the first nine characters for the dialog that
						// drawResult shows.
						this.resultText = message.substring(9);
						return 1;
					}
					// The remaining commands are keyed by the character right after "<*>".
					char cmdType = message.charAt(3);
					if (cmdType == 'm') {
						// Mine positions start after the first seven characters.
						this.markMines(message.substring(7));
						return 1;
					}
					if (cmdType == 'd') {
						// An opponent dig on a hidden mine becomes the opponent's mark (12 when
						// the local player is 1, 11 when it is 2) and counts in the opponent's
						// slot. Any other square is numbered and, if it has no mine neighbours,
						// flood-opened, matching what handleKey does locally.
						String cellIndex = message.substring(4);
						if (this.cells[Integer.parseInt(cellIndex)] == -11) {
							this.cells[Integer.parseInt(cellIndex)] = 11 + this.playerNo % 2;
							this.flagCounts[2 - this.playerNo]++;
						} else {
							this.computeNumber(Integer.parseInt(cellIndex));
							if (this.cells[Integer.parseInt(cellIndex)] == 2) {
								// Setting -2 makes the square unopened again, so floodOpen does
								// not return at once and can recompute it and spread.
								this.cells[Integer.parseInt(cellIndex)] = -2;
								this.floodOpen(Integer.parseInt(cellIndex));
							}
						}
						return 1;
					}
					if (cmdType == 'b') {
						this.openCell(Integer.parseInt(message.substring(4)));
						return 1;
					}
					if (cmdType == 't') {
						// Only the named player gets the turn. Starting it records startTick for
						// the 6-frame banner and clears slideOffset, so the opponent banner
						// scrolls in from the right edge when the turn next passes away.
						this.myTurn = false;
						if (message.substring(4).equals(Integer.toString(this.playerNo))) {
							this.myTurn = true;
							this.startTick = MainCanvas.frameCounter;
							this.slideOffset = 0;
						}
						return 1;
					}
					if (cmdType == 'e') {
						MainCanvas.dispatchMessage("end");
						return 1;
					} else {
						if (cmdType == 'Q') {
							MainCanvas.messages.addElement("<pmg(c:[exit2]\u7ed3\u675f|[\u001b])>\u5bf9\u65b9\u9000\u51fa,\u662f\u5426\u7ee7\u7eed?");
							return 1;
						}
						if (cmdType == 'x') {
							// Releases this screen if it is the current one; returning -1 makes
							// processMessages stop scanning.
							if (MainCanvas.gameScreen == this) {
								MainCanvas.gameScreen = null;
							}
							System.gc();
							return -1;
						}
					}
				}
			}
			return 0;
		}
	}
	
	//私有工具,选择在某一个位置操作
	private void openCell(int cellIndex){
		// Slot of the player who acts: playerNo/2 on the local turn, else playerNo%2, so player 1
		// maps to slot 0 and player 2 to slot 1 either way.
		int playerIndex=playerNo/2;
		if(!myTurn){
			playerIndex=playerNo%2;
		}
		if(phase!=3){
			return;
		}
		//正中
		if(cells[cellIndex]==-11){
			cells[cellIndex]=11+playerIndex;
			flagCounts[playerIndex]++;
		}else if(cells[cellIndex]<0){
			computeNumber(cellIndex);
		}
		//左
		if(cellIndex%8!=0){
			if(cells[cellIndex-1]<0){
				if(cells[cellIndex-1]==-11){
					cells[cellIndex-1]=11+playerIndex;
					flagCounts[playerIndex]++;
				}else{
					computeNumber(cellIndex-1);
				}
			}
		}
		//右
		if(cellIndex%8!=7){
			if(cells[cellIndex+1]<0){
				if(cells[cellIndex+1]==-11){
					cells[cellIndex+1]=11+playerIndex;
					flagCounts[playerIndex]++;
				}else{
					computeNumber(cellIndex+1);
				}
			}
		}
		//上
		if(cellIndex>=8){
			if(cells[cellIndex-8]<0){
				if(cells[cellIndex-8]==-11){
					cells[cellIndex-8]=11+playerIndex;
					flagCounts[playerIndex]++;
				}else{
					computeNumber(cellIndex-8);
				}
			}
		}
		//下
		if(cellIndex<56){
			if(cells[cellIndex+8]<0){
				if(cells[cellIndex+8]==-11){
					cells[cellIndex+8]=11+playerIndex;
					flagCounts[playerIndex]++;
				}else{
					computeNumber(cellIndex+8);
				}
			}
		}
		//左上角
		if(cellIndex%8!=0&&cellIndex>7){
			if(cells[cellIndex-8-1]<0){
				if(cells[cellIndex-8-1]==-11){
					cells[cellIndex-8-1]=11+playerIndex;
					flagCounts[playerIndex]++;
				}else{
					computeNumber(cellIndex-8-1);
				}
			}
		}
		//右上角
		if(cellIndex%8!=7&&cellIndex>7){
			if(cells[cellIndex-8+1]<0){
				if(cells[cellIndex-8+1]==-11){
					cells[cellIndex-8+1]=11+playerIndex;
					flagCounts[playerIndex]++;
				}else{
					computeNumber(cellIndex-8+1);
				}
			}
		}
		//左下角
		if(cellIndex%8!=0&&cellIndex<56){
			if(cells[cellIndex+8-1]<0){
				if(cells[cellIndex+8-1]==-11){
					cells[cellIndex+8-1]=11+playerIndex;
					flagCounts[playerIndex]++;
				}else{
					computeNumber(cellIndex+8-1);
				}
			}
		}
		//右下角
		if(cellIndex%8!=7&&cellIndex<56){
			if(cells[cellIndex+8+1]<0){
				if(cells[cellIndex+8+1]==-11){
					cells[cellIndex+8+1]=11+playerIndex;
					flagCounts[playerIndex]++;
				}else{
					computeNumber(cellIndex+8+1);
				}
			}
		}
		// Only a local bomb is sent out and clears the bomb image that handleKey requires for key
		// 1; the turn then ends unless checkWin has already ended it with a win.
		if(myTurn){
			bombImage=null;
			MainCanvas.dispatchMessage("b"+cellIndex);
			checkWin();
			if(myTurn){
				MainCanvas.dispatchMessage("~over");
			}
		}
	}
	
	//私有工具：显示挖宝提示
	private void drawDigStatus(Graphics g){
		int resultW;
		if(phase!=3){
			return;
		}
		// On the local turn the red own-turn banner shows for 6 frames after startTick.
		if(myTurn){
			if(MainCanvas.frameCounter-startTick<6){
				resultW=MainCanvas.font.stringWidth("你挖宝中...");
				g.setClip(39,(149-MainCanvas.fontHeight)/2-5,resultW,MainCanvas.fontHeight);
				g.setColor(0xffffff);
				g.fillRect(39,(149-MainCanvas.fontHeight)/2-5,resultW,MainCanvas.fontHeight);
				g.setColor(0xff0000);
				g.drawString("你挖宝中...",39,(149-MainCanvas.fontHeight)/2-5,20);
			}
		}
		resultW=MainCanvas.font.stringWidth("对方挖宝中...");
		// On the opponent's turn the banner scrolls left 4 pixels a frame from the right edge
		// until slideOffset reaches its width plus 128, at which point x = 128 - slideOffset is
		// past the left edge by the full width.
		if(!myTurn){
			if(slideOffset<resultW+128){
				slideOffset+=4;
				g.setClip(128-slideOffset,(149-MainCanvas.fontHeight)/2-5,128,MainCanvas.fontHeight);
				g.setColor(0xffffff);
				g.fillRect(128-slideOffset,(149-MainCanvas.fontHeight)/2-5,resultW,MainCanvas.fontHeight);
				g.setColor(0);
				g.drawString("对方挖宝中...",128-slideOffset,(149-MainCanvas.fontHeight)/2-5,20);
			}
		}
	}
	
	//键盘处理
	public final int handleKey(int keyCode){
		// The cursor wraps around each edge of the board, e.g. UP from 3 goes to 59.
		if (myTurn && (phase == 3)) {
			// Movement and digging work only on the local turn in phase 3.
			switch (MainCanvas.instance.getGameAction(keyCode)) {
				case Canvas.UP: {
					this.cursorCell = this.cursorCell / 8 == 0 ? (this.cursorCell += 56) : (this.cursorCell -= 8);
					return -1000;
				}
				case Canvas.DOWN: {
					this.cursorCell = this.cursorCell > 55 ? (this.cursorCell -= 56) : (this.cursorCell += 8);
					return -1000;
				}
				case Canvas.LEFT: {
					this.cursorCell = this.cursorCell % 8 == 0 ? (this.cursorCell += 7) : (this.cursorCell -= 1);
					return -1000;
				}
				case Canvas.RIGHT: {
					this.cursorCell = this.cursorCell % 8 == 7 ? (this.cursorCell -= 7) : (this.cursorCell += 1);
					return -1000;
				}
				case Canvas.FIRE: {
					// A dig is sent before the local update. Finding a mine claims it (11 for
					// player 1, 12 for player 2), keeps the turn and checks for a win. Any other
					// square is numbered, flood-opened if it has no mine neighbours, and ends the
					// turn. Digging an opened square falls through to the checks below.
					if (this.cells[this.cursorCell] < 0) {
						MainCanvas.dispatchMessage("d" + this.cursorCell);
						if (this.cells[this.cursorCell] == -11) {
							this.flagCounts[this.playerNo - 1]++;
							this.cells[this.cursorCell] = 11 + this.playerNo / 2;
							this.checkWin();
						} else {
							this.computeNumber(this.cursorCell);
							if (this.cells[this.cursorCell] == 2) {
								this.cells[this.cursorCell] = -2;
								this.floodOpen(this.cursorCell);
							}
							MainCanvas.dispatchMessage("~over");
						}
						return -1000;
					}
					break;
				}
			}
		}
		// Key 1 uses the one-time bomb on the cursor square; openCell ignores it outside phase 3.
		if ((keyCode == Canvas.KEY_NUM1) && (myTurn && (bombImage != null))) {
			this.openCell(this.cursorCell);
			return -1000;
		}
		if (keyCode == -21) {
			MainCanvas.menuScreen.buildMenu(MainCanvas.getCacheValue("gameS1"), true);
			return -1000;
		}
		// Every path returns -1000.
		return -1000;
	}
	
	//私有工具：标记地雷
	private void markMines(String minePositions){
		// Reads exactly 19 positions from the front of the string, each ending with a comma; a
		// missing comma makes substring throw.
		for(int i=0;i<19;i++){
			int comma=minePositions.indexOf(",");
			cells[Integer.parseInt(minePositions.substring(0,comma))]=-11;
			minePositions=minePositions.substring(comma+1);
		}
	}
	
	//私有工具：计算一个格子在周围障碍物数
	private void computeNumber(int cellIndex){
		// Counts the neighbours that are mines, hidden (-11) or claimed (11, 12), and stores 2
		// plus the count, so 2 means no adjacent mine. Corner 0 with mines at 1 and 9 becomes 4.
		int mineCount=0;
		if(cellIndex%8!=7){
			if(cells[cellIndex+1]==-11||cells[cellIndex+1]==11||cells[cellIndex+1]==12){
				mineCount++;
			}
		}
		if(cellIndex%8!=0){
			if(cells[cellIndex-1]==-11||cells[cellIndex-1]==11||cells[cellIndex-1]==12){
				mineCount++;
			}
		}
		if(cellIndex<56){
			if(cells[cellIndex+8]==-11||cells[cellIndex+8]==11||cells[cellIndex+8]==12){
				mineCount++;
			}
		}
		if(cellIndex>7){
			if(cells[cellIndex-8]==-11||cells[cellIndex-8]==11||cells[cellIndex-8]==12){
				mineCount++;
			}
		}
		if(cellIndex%8!=7&&cellIndex<56){
			if(cells[cellIndex+8+1]==-11||cells[cellIndex+8+1]==11||cells[cellIndex+8+1]==12){
				mineCount++;
			}
		}
		if(cellIndex%8!=0&&cellIndex<56){
			if(cells[cellIndex+8-1]==-11||cells[cellIndex+8-1]==11||cells[cellIndex+8-1]==12){
				mineCount++;
			}
		}
		if(cellIndex%8!=0&&cellIndex>7){
			if(cells[cellIndex-8-1]==-11||cells[cellIndex-8-1]==11||cells[cellIndex-8-1]==12){
				mineCount++;
			}
		}
		if(cellIndex%8!=7&&cellIndex>7){
			if(cells[cellIndex-8+1]==-11||cells[cellIndex-8+1]==11||cells[cellIndex-8+1]==12){
				mineCount++;
			}
		}
		cells[cellIndex]=2+mineCount;
	}
	
	//私有工具：铺顶打开临近的空白格子
	private void floodOpen(int cellIndex){
		// Stops off the board, at opened squares and at hidden mines. The left and right edges are
		// guarded before the recursive calls, because index-1 at column 0 would wrap to the
		// previous row.
		if((cellIndex<0)||(cellIndex%8>7)||(cellIndex/8>7)||(cells[cellIndex]>=0)||(cells[cellIndex]==-11)){
			return;
		}
		// Recursion ends because each visited square becomes opened (2 or more) and is skipped
		// next time; only zero squares spread to all eight neighbours.
		computeNumber(cellIndex);
		if(cells[cellIndex]==2){
			if(cellIndex%8!=0){
				floodOpen(cellIndex-1);
				floodOpen(cellIndex+8-1);
				floodOpen(cellIndex-8-1);
			}
			if(cellIndex%8!=7){
				floodOpen(cellIndex+1);
				floodOpen(cellIndex-8+1);
				floodOpen(cellIndex+8+1);
			}
			floodOpen(cellIndex+8);
			floodOpen(cellIndex-8);
		}
	}
	
	//胜算是否已定？
	private void checkWin(){
		// A win needs 10 claimed mines, more than half of the 19 that markMines places, and the
		// local turn; clearing myTurn stops openCell from also sending "~over".
		if((flagCounts[playerNo-1]>=10)&&(myTurn)){
			MainCanvas.dispatchMessage("win");
			myTurn=false;
		}
	}
	
	//对战动画中显示双方积分及图标
	private void drawScores(Graphics g,int x,int myY,int oppY) {
		// The own label is right-aligned to x, the icons run right from x, and the closing
		// parenthesis follows the last icon drawn.
		g.drawString("("+myScoreLabel+"分",x-MainCanvas.font.stringWidth("("+myScoreLabel+"分"),myY+16,20);
		int myOffset=0;
		int oppOffset=0;
		for(int i=0;i<myIcons.length;i++){
			if(myIcons[i]!=null){
				char firstChar=myIcons[i].charAt(0);
				// Icon codes are two characters. A digit or lowercase letter (a=10, since 'a' is
				// 97) picks the row of nine and the second digit picks the column, so "a3" gives
				// 10*9+3=93.
				char iconRow=(firstChar<'a')?((char)(firstChar-'0')):((char)(firstChar-87));
				MainCanvas.drawIcon(g,x+(i)*16,myY+16,iconRow*9+(myIcons[i].charAt(1)-'0'));
				myOffset=(i+1)*16;
			}
			if(oppIcons[i]!=null){
				char firstChar=oppIcons[i].charAt(0);
				char iconRow=(firstChar<'a')?((char)(firstChar-'0')):((char)(firstChar-87));
				MainCanvas.drawIcon(g,128-x+MainCanvas.font.stringWidth("("+oppScoreLabel+"分")+(i)*16,oppY+16,iconRow*9+(oppIcons[i].charAt(1)-'0'));
				oppOffset=(i+1)*16;
			}
		}
		g.drawString(")",x+myOffset,myY+16,20);
		// A label of "r" hides the opponent's score text, though its icons are still drawn.
		if(!oppScoreLabel.equals("r")){
			g.drawString("("+oppScoreLabel+"分",128-x,oppY+16,20);
			g.drawString(")",128-x+MainCanvas.font.stringWidth("("+oppScoreLabel+"分")+oppOffset,oppY+16,20);
		}
	}
}
