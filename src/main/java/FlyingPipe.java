/**
 * Moves a piece from a source point toward a destination in equal per-turn steps, using
 * fixed-point coordinates with 4 fractional bits (pixel value times 16) so that small steps are
 * not lost to rounding. The caller calls updatePosition once per turn and reads getX, getY and
 * hasReachedDest; destCellX and destCellY only carry the target cell.
 */
class FlyingPipe {
    public static final byte PRECISION = 4;
    public int x;

    public int y;

    public short destCellX;

    public short destCellY;

    public int destX;

    public int destY;

    private int stepX;

    private int stepY;

    public byte pipeType;

    public boolean hasReachedDest = false;

    public FlyingPipe(byte pipeType, short sourcex, short sourcey, short destx, short desty, short cellx, short celly,
            int turnsLeft){
        this.pipeType = pipeType;
        this.x = (sourcex << PRECISION);
        this.y = (sourcey << PRECISION);
        destCellX = cellx;
        destCellY = celly;
        this.destX = (destx << PRECISION);
        this.destY = (desty << PRECISION);
        // Integer division truncates: 10 pixels over 3 turns gives destX 160 and step 53, so x is
        // 159 after 3 calls and is clamped on the fourth. A turnsLeft of 0 throws
        // ArithmeticException.
        stepX = ((destX - x) / turnsLeft);
        stepY = ((destY - y) / turnsLeft);

    }

    public void updatePosition() {
        x += stepX;
        // The flag is set only when a step carries past the destination; landing exactly on it
        // does not set it.
        if (((stepX < 0) && (x < destX)) || ((stepX > 0) && (x > destX))) {
            hasReachedDest = true;
            x = destX;
        }

        y += stepY;
        if (((stepY < 0) && (y < destY)) || ((stepY > 0) && (y > destY))) {
            hasReachedDest = true;
            y = destY;
        }

    }

    public int getX() {
        return x >> PRECISION;
    }

    public int getY() {
        return y >> PRECISION;
    }

    public boolean hasReachedDest() {
        return hasReachedDest;
    }

}
