import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet drawn one cell at a time.
 *
 * <p>Sheet layout: cells form a grid of {@code width} × {@code height} pixels; the
 * chosen cell is shown by clipping to one cell and shifting the image (see {@link #drawFrame}).</p>
 */
public final class ClippedSprite {
    private Image image;   // sprite sheet
    private int width;     // frame cell width
    private int height;    // frame cell height

    public int selected;
    public boolean visible;
    public boolean locked;
    public boolean pressed;
    public int posX;
    public int posY;

    public ClippedSprite(Image image, int width, int height) {
        this.visible = true;
        this.locked = false;
        this.pressed = false;
        this.image = image;
        this.width = width;
        this.height = height;
    }

    /**
     * Draw the cell at column {@code frame} and row {@code row} of the sheet at ({@code x},{@code y}).
     */
    public final void drawFrame(Graphics graphics, int frame, int row, int x, int y) {
        // Clip to a single cell, then shift the sheet left by width*frame and up by height*row so
        // that cell lands at (x,y). For example, with width 16 and frame 2, the image is drawn at
        // x-32.
        graphics.setClip(x, y, this.width, this.height);
        // Anchor 20 is TOP|LEFT.
        graphics.drawImage(this.image, -this.width * frame + x, -this.height * row + y, 20);
        // Reset the clip to the full 128×149 area so later drawing is not confined to this cell.
        graphics.setClip(0, 0, 128, 149);
    }
}
