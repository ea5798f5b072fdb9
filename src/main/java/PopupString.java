/**
 * Holds a text that rises one pixel per tick from its starting y. It stops being alive after
 * rising MAX_DISTANCE (15) pixels, and from then on tick leaves it unchanged.
 */
class PopupString
{
  public static final short MAX_DISTANCE  = 15;
  public String theString;
  public short x;
  public short y;
  public short initY;
  public boolean isAlive;

  public PopupString( String string, int initX, int initY )
  {
    isAlive   = true;
    theString = string;
    x         = (short)initX;
    this.initY= (short)initY;
    y         = this.initY;
  }

  public void tick()
  {
    if( isAlive == true )
    {
      y--;

      if( (initY - y) >= MAX_DISTANCE )
      {
        isAlive = false;
      }
    }
  }

  public boolean isAlive()
  {
    return( isAlive );
  }
}
