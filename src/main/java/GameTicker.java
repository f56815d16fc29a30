// 游戏中的连击计数：GameBoard 每次补充棋子后报告连击数，中断时报告 0。
public final class GameTicker {
    public int combo;

    /**
     * Overwrites the previous count; values are neither accumulated nor checked.
     */
    public void setCombo(int count) {
        combo = count;
    }
}
