/*
 * Loads an animated sprite from a PNG atlas and a small binary description, then keeps its
 * position, visibility and a frame sequence for drawing. The constructor cuts the atlas into
 * DeviceImage tiles and maps each frame to a tile. nextFrame, setFrame and setFrameSequence move
 * through a sequence of frame numbers, and paint draws the image for the current sequence entry,
 * offset by a parent position.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DeviceSprite {
    private DeviceImage[] spriteImages;
    private byte[] curFrameSequence;
    private short curSequenceIndex = 0;
    private short x = 0;
    private short y = 0;
    private boolean isVisible = true;
    public short drawPriority = 0;


    public DeviceSprite( final String id ) throws Exception {

        // Load image
        Image image = Image.createImage( "/images/" + id + ".png" );

        // Load sprite info
        InputStream sprite = getClass().getResourceAsStream( "/images/" + id + ".sprite"  );

        // Read header: frame count, tile width, tile height
        byte numFrames =( byte )sprite.read();
        byte tileWidth = ( byte )sprite.read();
        byte tileHeight =( byte ) sprite.read();


        // Tiles are cut row by row, so a tile's index is row * xTiles + column; a 64x32 image with
        // 16x16 tiles gives 4 columns, 2 rows and indices 0..7, where index 5 is column 1, row 1.
        int xTiles = image.getWidth() / tileWidth;
        int yTiles = image.getHeight() / tileHeight;

        // Create atlas images
        DeviceImage[] tiles = new DeviceImage[ xTiles * yTiles ];
        int i = 0;
        for (int y = 0; y < yTiles; ++y) {
            for (int x = 0; x < xTiles; ++x) {
                tiles[i] = new DeviceImage( image, x, y, tileWidth, tileHeight );
                ++i;
            }
        }

        spriteImages = new DeviceImage[ numFrames ];
        // After the 3-byte header the stream holds two bytes per frame: a tile index into the grid
        // above and a flip value; flip 0 reuses the tile object itself, and any other value gets a
        // copy made by DeviceImage's two-argument constructor.
        for (int j = 0; j < numFrames; ++j) {

            final int tile = sprite.read();
            final int flip = sprite.read();

            if (flip == 0) 
                spriteImages[j] = tiles[ tile ];
            else
                spriteImages[j] = new DeviceImage( tiles[ tile ], flip);
        }

        sprite.close();

        // The default sequence is the identity 0, 1, ..., numFrames-1, so nextFrame plays every
        // frame in file order.
        curFrameSequence = new byte[ numFrames ];
        for (byte j=0; j < numFrames; ++j) 
            curFrameSequence[j] = j;
    }

    /**
     * Copies the state but shares the image and sequence arrays with source by reference, so both
     * sprites draw from the same tiles; only the draw priority differs.
     */
    public DeviceSprite( DeviceSprite source, short priority ) {
        this.spriteImages = source.spriteImages;
        this.curFrameSequence = source.curFrameSequence;
        this.curSequenceIndex = source.curSequenceIndex;
        this.x = source.x;
        this.y = source.y;
        this.isVisible = source.isVisible;
        this.drawPriority = priority;
    }

    /**
     * Axis-aligned box overlap with strict comparisons, using frame 0's size for both sprites, so
     * touching edges do not count: this at x=0 with width 16 and the other at x=16 gives 16 > 16,
     * which is false.
     */
    public boolean isCollidingWith( DeviceSprite destination ){
        if (( y < destination.y + destination.getHeight())
            && (y + getHeight() > destination.y)
            && (x < destination.x + destination.getWidth())
            && (x + getWidth() > destination.x))
            return true;
        
        return false;
    }

    /**
     * Returns the position within the current sequence, not the raw frame number that position
     * maps to.
     */
    public short getFrame() {
        return this.curSequenceIndex;
    }

    public short getFrameSequenceLength() {
        return (short) curFrameSequence.length;
    }

    public short getRawFrameCount() {
        return ( short )spriteImages.length;
    }

    public short getX() {
        return x;
    }

    public short getY() {
        return y;
    }

    public short getWidth() {
        return ( short )spriteImages[0].getWidth();
    }

    public short getHeight() {
        return ( short )spriteImages[0].getHeight();
    }

    public void setFrame( final int index ) {
        curSequenceIndex = (short) (byte) index;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible( boolean visible ) {
        isVisible = visible;
    }

    public void setPosition( final int xPosition, final int yPosition ) {
        x = (short) xPosition;
        y = (short) yPosition;
    }

    public void nextFrame() {
        ++curSequenceIndex;
        if (curSequenceIndex >= curFrameSequence.length)
            curSequenceIndex = 0;
    }

    /**
     * The array is kept by reference, so later changes by the caller change the animation;
     * restarting at index 0 keeps the index inside a shorter new sequence.
     */
    public void setFrameSequence(byte[] frameSequence) {
        curFrameSequence = frameSequence;
        curSequenceIndex = 0;
    }

    public void paint(Graphics g, int parentX, int parentY) {
        if (isVisible) {
            final int position_x = x + parentX;
            final int position_y = y + parentY;

            // Two lookups: the sequence entry at the current index gives a frame number, which
            // then indexes the images built in the constructor.
            spriteImages[ curFrameSequence[ curSequenceIndex ] ].drawImage(g, position_x, position_y);

        }
    }
}
