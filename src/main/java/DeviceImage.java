/*
 * Draws one rectangular tile out of a larger atlas image by clipping the graphics context to the
 * tile's size and drawing the whole atlas shifted so that the wanted tile lands at the target
 * point. Each instance holds the tile's pixel offset inside the atlas and its size.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class DeviceImage {
    public static final byte FLIP_HORIZONTAL = 1;
    public static final byte FLIP_VERTICAL = 2;
    public Image tileImage;
    private boolean doClip;
    private short tileX;
    private short tileY;
    private short width;
    private short height;

    public DeviceImage(Image image, int x, int y, int width, int height) {
        this.tileImage = image;
        this.width = (short) width;
        this.height = (short) height;
        // x and y are the column and row in the tile grid, so the stored offsets are pixels:
        // column 2 of 16-pixel tiles gives tileX 32.
        this.tileX = (short) (x * width);
        this.tileY = (short) (y * height);
        this.doClip = true;
    }

    /**
     * Copies every field of source, so the new object shares the same atlas Image and draws the
     * same tile.
     */
    public DeviceImage(DeviceImage source, int flip) {
        this.tileImage = source.tileImage;
        this.doClip = source.doClip;
        this.tileX = source.tileX;
        this.tileY = source.tileY;
        this.width = source.width;
        this.height = source.height;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public void drawImage(Graphics g, int x, int y) {
        if (this.doClip) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();

            // clipRect intersects with the current clip, so the tile never draws outside the area
            // the caller already allowed.
            g.clipRect(x, y, this.width, this.height);
            g.drawImage(this.tileImage, x - this.tileX, y - this.tileY, Graphics.TOP | Graphics.LEFT);
            // Restores the caller's clip; without it every later draw on g would stay confined to
            // this tile.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        } else {
            g.drawImage(this.tileImage, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
