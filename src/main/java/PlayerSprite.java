/*
 * Holds the position and display state of one player's seat and draws it. drawSprite shows the
 * avatar, a card count, a tip bubble and a lord marker from the public fields, and drawLabel
 * prints the score and the name.
 */
import javax.microedition.lcdui.Graphics;

//玩家显示对象
public final class PlayerSprite {
	public byte side;
	public int x;
	public int y;
	public String text; //内容
	public int iconIndex=-1; //不为-1时显示头像
	public int count; //如果>0,显示
	public int textOffset; //提示文本偏移量,不为0时显示
	public byte mode; //1=地主
	public boolean showCount=true;
	
	//绘图
	public final void drawSprite(Graphics g,byte side){
		//显示头像
		if((iconIndex!=-1)&&(mode!=1)){
			MainCanvas.drawIcon(g,x,y,iconIndex);
		}
		//显示牌数
		if((count>0)&&showCount){
			DoudizhuGame.instance.drawCards(g,"w",x,y+17,1,16);
			// Counts of 10 or more start 4 pixels further left than one-digit counts, and counts
			// of 5 or less use number style 2.
			if(count>=10){
				MainCanvas.drawNumber(g,x,y+17+5,String.valueOf(count),0);
			}else if(count<=5){
				MainCanvas.drawNumber(g,x+4,y+17+5,String.valueOf(count),2);
			}else{
				MainCanvas.drawNumber(g,x+4,y+17+5,String.valueOf(count),0);
			}
		}
		//显示提示
		if((textOffset!=0)&&(side==this.side)&&(DoudizhuGame.instance!=null)){
			DoudizhuGame.drawTip(g,x+textOffset,y,text);
		}
		//显示地主
		if((mode==1)&&(DoudizhuGame.instance!=null)){
			g.setClip(0,0,128,149);
			DoudizhuGame.instance.drawLord(g,x,y);
		}
	}
	public final void drawLabel(Graphics g,String name,String score,int dir){
		int tempX=x;
		int tempY=y;
		// With dir 1 both lines are right-aligned to x 128 and moved 16 pixels down; otherwise the
		// score starts 16 pixels right of x.
		if(dir==1){
			tempX=128-MainCanvas.font.stringWidth(name);
		}
		//先画积分，再画名称
		if(dir==1){
			tempY+=16;
			g.drawString(score+"分",128-MainCanvas.font.stringWidth(score+"分"),tempY,20);
		}else{
			g.drawString(score+"分",tempX+16,tempY,20);
		}
		g.drawString(name,tempX,tempY+MainCanvas.fontHeight,20);
	}
}
