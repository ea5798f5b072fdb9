/*
 * Runs one game of laying pipes ahead of the water on a 9 by 12 board. The constructor loads the
 * pipe sprite, builds the pause list, fills the five-pipe queue and starts level 1. Once run has a
 * thread, it ticks about every 50 ms: tick moves a flying pipe, counts down the water delay and
 * calls flow, and paint draws what tick and keyPressed change. flow and the message countdown move
 * state from PLAYING to CLEARED or FAILED, then to the next level or GAMEOVER. The sound players
 * and settings are static so the other screens share them.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game canvas. Pipes are laid on a board of cells while water flows from the start piece; each
 * filled pipe scores and lowers the pipes-left count, and a count of 0 clears the level. It also
 * keeps the sounds and the sound, music and vibration settings for the other screens.
 */
public class PipeworksCanvas extends Canvas implements Runnable, CommandListener
{
  /**
   * Values of state; tick and paint branch on them, and CLEARED and FAILED each last MESSAGE_TICKS
   * ticks before tick moves on.
   */
  public static final byte PLAYING = 0;
  public static final byte CLEARED = 1;
  public static final byte FAILED = 2;
  public static final byte GAMEOVER = 3;

  // Pipe types index OPENINGS and are the sprite's dry frames; a filled pipe is its type plus
  // FILLED, and the start piece is START_FRAME plus its direction.
  public static final byte CROSS = 6;
  /**
   * The start cell is known by its used mask of 15, set in newLevel, which makes takesPipe refuse
   * it and makes flow fail if the water comes back into it.
   */
  public static final byte START = 7;
  /**
   * flow tests for EMPTY before indexing OPENINGS, where -1 would be out of range.
   */
  public static final byte EMPTY = -1;
  public static final byte FILLED = 7;
  public static final byte START_FRAME = 14;

  // Directions are 0 north, 1 east, 2 south and 3 west; an opening toward d is the bit 1 << d.
  public static final byte[] DX = { 0, 1, 0, -1 };
  public static final byte[] DY = { -1, 0, 1, 0 };
  /**
   * Opening masks by pipe type; flow reads the entry and exit bits here, so the order must match
   * the sprite's dry frames.
   */
  public static final byte[] OPENINGS = { 10, 5, 3, 6, 12, 9, 15, 15 };

  public static final byte BOARD_WIDTH = 9;
  public static final byte BOARD_HEIGHT = 12;
  public static final byte BOARD_X = 4;
  public static final byte BOARD_Y = 36;
  public static final byte QUEUE_LENGTH = 5;
  /**
   * Score for each cell the water fills; a cross crossed twice scores twice.
   */
  public static final short POINTS = 100;
  /**
   * About two seconds at the loop's 50 ms pace.
   */
  public static final byte MESSAGE_TICKS = 40;

  public static boolean musicEnabled = true;
  public static boolean soundEnabled = true;
  public static boolean vibrateEnabled = true;
  /**
   * Set by initSound from Display.vibrate(0), which reports whether the phone can vibrate at all.
   */
  public static boolean vibrateON = false;

  /**
   * Indexed by tone number; a slot whose load failed stays null, and playTone and stopTone swallow
   * the exception this causes.
   */
  static Player[] players = new Player[5];

  PipeworksMidlet pipeworksMidlet;
  DeviceSprite pipeSprite;
  DeviceImage tileImage;
  List pauseList;
  Random random = new Random();

  /**
   * Pipe type, START or EMPTY for each [x][y].
   */
  byte[][] cells = new byte[BOARD_WIDTH][BOARD_HEIGHT];
  // The openings that water has passed through in each cell.
  byte[][] used = new byte[BOARD_WIDTH][BOARD_HEIGHT];
  /**
   * queue[0] is the pipe fired next; values run 0 to CROSS.
   */
  byte[] queue = new byte[QUEUE_LENGTH];
  Vector popupStrings = new Vector();
  /**
   * Non-null while a pipe is on its way, and while it is, no other pipe can be fired.
   */
  FlyingPipe flyingPipe;

  int cellSize;
  int queueX;
  int cursorX;
  int cursorY;
  /**
   * Kept apart from waterDirection, which changes as the water turns, so the start piece keeps its
   * drawn direction.
   */
  int startDirection;
  int waterX;
  int waterY;
  int waterDirection;
  /**
   * Ticks before the first flow; flowDelay is the number of ticks between flows, and flowTicks
   * counts toward it.
   */
  int waterDelay;
  int flowDelay;
  int flowTicks;
  int pipesLeft;
  int level;
  int score;
  byte state;
  int messageTicks;
  String message;
  /**
   * paused stops ticks in run, fastForward makes the water flow every tick, and running false ends
   * the loop.
   */
  boolean paused = false;
  boolean fastForward = false;
  boolean running = true;

  /**
   * The queue is filled once here, and newLevel leaves it alone, so the queue carries over between
   * levels.
   */
  public PipeworksCanvas( PipeworksMidlet pipeworksMidlet ) throws Exception
  {
    setFullScreenMode( true );
    this.pipeworksMidlet = pipeworksMidlet;

    pipeSprite = new DeviceSprite( "pipes" );
    // The sprite's width serves as both the width and the height of a cell.
    cellSize   = pipeSprite.getWidth();
    // With a 24-pixel sprite this is 4 + 9 * 24 + 12 = 232.
    queueX     = BOARD_X + BOARD_WIDTH * cellSize + 12;
    tileImage  = new DeviceImage( Image.createImage( "/images/bgtiles.png" ), 0, 0, 24, 24 );

    pauseList = new List( Local.get( Local.PAUSE ), List.IMPLICIT );
    pauseList.append( Local.get( Local.MENU_CONTINUE ), null );
    pauseList.append( Local.get( Local.MENU_FAST_FORWARD ), null );
    pauseList.append( Local.get( Local.MENU_EXIT ), null );
    pauseList.setCommandListener( this );

    for( int i = 0; i < QUEUE_LENGTH; i++ )
    {
      // Gives 0 to 6, any pipe type except START.
      queue[i] = (byte)random.nextInt( CROSS + 1 );
    }

    newLevel( 1 );
    Display.getDisplay( pipeworksMidlet ).setCurrent( this );
  }

  /**
   * Loads the sounds: 0 pipe placed, 1 pipe replaced, 2 level cleared, 3 failed and 4 the title
   * music. A sound the phone can't load stays silent.
   */
  public static void initSound()
  {
    // A length of 0 starts no vibration; only the return value is wanted.
    vibrateON = Display.getDisplay( PipeworksMidlet.instance ).vibrate( 0 );

    for( int i = 0; i < players.length; i++ )
    {
      try
      {
        players[i] = Manager.createPlayer( PipeworksCanvas.class.getResourceAsStream( "/sounds/" + i + ".mid" ), "audio/midi" );
        players[i].realize();
      }
      catch( Exception e )
      {
        e.printStackTrace();
      }
    }
  }

  // A failed first start asks the splash timer to try once more.
  public static void playTone( int tone, int retry )
  {
    // The music, tone 4, follows musicEnabled; every other tone follows soundEnabled.
    if( tone == 4 ? musicEnabled : soundEnabled )
    {
      try
      {
        // A loop count of -1 repeats the music without end; other sounds play once.
        players[tone].setLoopCount( tone == 4 ? -1 : 1 );
        players[tone].start();
      }
      catch( Exception e )
      {
        // Game calls pass -1, so a failure there is simply dropped.
        if( retry == 0 )
        {
          SplashAnimator.retryPlaying = true;
        }
      }
    }
  }

  public static void stopTone( int tone )
  {
    try
    {
      players[tone].stop();
    }
    catch( Exception e )
    {
    }
  }

  public static void stopAllSounds()
  {
    for( int i = 0; i < players.length; i++ )
    {
      stopTone( i );
    }
  }

  void vibrate()
  {
    // Needs both the phone's support and the player's setting.
    if( vibrateON && vibrateEnabled )
    {
      Display.getDisplay( pipeworksMidlet ).vibrate( 300 );
    }
  }

  /**
   * Clears the board and puts the start piece on a random cell away from the edges. Each level
   * asks for two more pipes, and its water starts sooner and flows faster.
   */
  void newLevel( int newLevel )
  {
    level = newLevel;
    for( int x = 0; x < BOARD_WIDTH; x++ )
    {
      for( int y = 0; y < BOARD_HEIGHT; y++ )
      {
        cells[x][y] = EMPTY;
        used[x][y] = 0;
      }
    }

    // Gives 1 to BOARD_WIDTH - 2, 1 to 7 for a width of 9, so the start piece never sits on an
    // edge.
    waterX = 1 + random.nextInt( BOARD_WIDTH - 2 );
    waterY = 1 + random.nextInt( BOARD_HEIGHT - 2 );
    startDirection = waterDirection = random.nextInt( 4 );
    cells[waterX][waterY] = START;
    used[waterX][waterY] = 15;

    cursorX     = BOARD_WIDTH / 2;
    cursorY     = BOARD_HEIGHT / 2;
    // Level 1 asks for 6 pipes, level 2 for 8.
    pipesLeft   = 4 + 2 * level;
    // 100 ticks at level 1, falling by 10 per level to the floor of 20 from level 9 on.
    waterDelay  = Math.max( 20, 110 - 10 * level );
    // 11 ticks per flow at level 1, falling to the floor of 2 from level 10 on.
    flowDelay   = Math.max( 2, 12 - level );
    flowTicks   = 0;
    fastForward = false;
    flyingPipe  = null;
    popupStrings.removeAllElements();
    // The state stays PLAYING, so when the countdown ends it only hides the level banner.
    showMessage( PLAYING, Local.get( Local.LEVEL, new String[]{ "" + level } ) );
  }

  void showMessage( byte newState, String text )
  {
    state = newState;
    message = text;
    messageTicks = MESSAGE_TICKS;
  }

  // A cell with water in it, and the start cell, take no pipe.
  boolean takesPipe( int x, int y )
  {
    // used is non-zero once water has passed any opening, so a dry placed pipe can still be
    // replaced.
    return used[x][y] == 0;
  }

  /**
   * Moves the water into the next cell. It must enter through a free opening of a pipe; a cross
   * sends it straight on, any other pipe out through its other opening.
   */
  void flow()
  {
    int x = waterX + DX[waterDirection];
    int y = waterY + DY[waterDirection];
    // The side the water comes in by is opposite its travel: moving east (1) gives 1 << 3 = 8, the
    // west opening.
    int entry = 1 << ((waterDirection + 2) % 4);

    // Fails when the next cell is off the board or empty, has no opening on the entry side, or has
    // already taken water through it, which covers the start cell and a second pass along one arm
    // of a cross.
    if( x < 0 || y < 0 || x >= BOARD_WIDTH || y >= BOARD_HEIGHT ||
        cells[x][y] == EMPTY ||
        (OPENINGS[cells[x][y]] & entry) == 0 ||
        (used[x][y] & entry) != 0 )
    {
      showMessage( FAILED, Local.get( Local.YOU_HAVE_FAILED ) );
      playTone( 3, -1 );
      vibrate();
      return;
    }

    // A cross keeps waterDirection, so the water goes straight on.
    if( cells[x][y] != CROSS )
    {
      // Clearing the entry leaves the one other opening; entering from the west (8) a pipe with
      // mask 8 | 4 leaves 4, so the loop sets direction 2, south.
      int exit = OPENINGS[cells[x][y]] & ~entry;
      for( int d = 0; d < 4; d++ )
      {
        if( exit == (1 << d) )
        {
          waterDirection = d;
        }
      }
    }
    // Marking both the entry and the exit lets a cross take water once along each axis; after both
    // passes its mask is 15.
    used[x][y] |= entry | (1 << waterDirection);
    waterX = x;
    waterY = y;
    score += POINTS;
    pipesLeft--;
    popupStrings.addElement( new PopupString( "+" + POINTS, cellX( x ), cellY( y ) ) );

    // CLEARED stops further flow, since tick returns early unless the state is PLAYING.
    if( pipesLeft == 0 )
    {
      showMessage( CLEARED, Local.get( Local.LEVEL_CLEARED ) );
      playTone( 2, -1 );
    }
  }

  /**
   * Advances the game by one tick of the loop.
   */
  void tick()
  {
    // Counts down only while positive; on the tick that reaches 0, CLEARED starts the next level
    // and keeps the score, and FAILED turns into GAMEOVER and hands the score to the high-score
    // table.
    if( messageTicks > 0 && --messageTicks == 0 )
    {
      if( state == CLEARED )
      {
        newLevel( level + 1 );
      }
      else if( state == FAILED )
      {
        state = GAMEOVER;
        message = Local.get( Local.GAMEOVER );
        PipeworksMidlet.highScore.processNewScore( score, this );
      }
    }

    // Walking backward lets elements be removed without skipping the next one.
    for( int i = popupStrings.size() - 1; i >= 0; i-- )
    {
      PopupString popupString = (PopupString)popupStrings.elementAt( i );
      popupString.tick();
      if( !popupString.isAlive() )
      {
        popupStrings.removeElementAt( i );
      }
    }

    // Popups and messages keep running, but the board stands still outside PLAYING.
    if( state != PLAYING )
    {
      return;
    }

    if( flyingPipe != null )
    {
      flyingPipe.updatePosition();
      if( flyingPipe.hasReachedDest() )
      {
        // Water may have reached the cell while the pipe was in flight; then the pipe is dropped,
        // having already left the queue.
        if( takesPipe( flyingPipe.destCellX, flyingPipe.destCellY ) )
        {
          boolean replaced = cells[flyingPipe.destCellX][flyingPipe.destCellY] != EMPTY;
          cells[flyingPipe.destCellX][flyingPipe.destCellY] = flyingPipe.pipeType;
          playTone( replaced ? 1 : 0, -1 );
          if( replaced )
          {
            vibrate();
          }
        }
        flyingPipe = null;
      }
    }

    // Zeroing the delay on each tick keeps it at zero, and the flow below then runs every tick.
    if( fastForward )
    {
      waterDelay = 0;
    }

    if( waterDelay > 0 )
    {
      waterDelay--;
    }
    else if( ++flowTicks >= (fastForward ? 1 : flowDelay) )
    {
      flowTicks = 0;
      flow();
    }
  }

  public void run()
  {
    while( running )
    {
      long tickStart = System.currentTimeMillis();
      // A paused game neither ticks nor paints, but the loop keeps sleeping until running is
      // false.
      if( !paused )
      {
        tick();
        repaint();
        serviceRepaints();
      }

      try
      {
        // Sleeps for whatever is left of 50 ms, and at least 1 ms even when a tick ran long.
        Thread.sleep( Math.max( 1, 50 - (System.currentTimeMillis() - tickStart) ) );
      }
      catch( InterruptedException e )
      {
      }
    }
  }

  int cellX( int x )
  {
    return BOARD_X + x * cellSize;
  }

  int cellY( int y )
  {
    return BOARD_Y + y * cellSize;
  }

  void drawPipe( Graphics g, int frame, int x, int y )
  {
    pipeSprite.setFrame( frame );
    pipeSprite.setPosition( x, y );
    pipeSprite.paint( g, 0, 0 );
  }

  public void paint( Graphics g )
  {
    int width = getWidth();
    int height = getHeight();

    g.setClip( 0, 0, width, height );
    for( int x = 0; x < width; x += tileImage.getWidth() )
    {
      for( int y = 0; y < height; y += tileImage.getHeight() )
      {
        tileImage.drawImage( g, x, y );
      }
    }

    Font font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL );
    g.setFont( font );
    g.setColor( 0xffffff );
    g.drawString( Local.get( Local.LEVEL, new String[]{ "" + level } ), 2, 2, Graphics.TOP | Graphics.LEFT );
    g.drawString( "" + score, width - 2, 2, Graphics.TOP | Graphics.RIGHT );
    g.drawString( Local.get( Local.HOW_MANY_PIPES_LEFT, new String[]{ "" + pipesLeft } ), 2, 2 + font.getHeight(), Graphics.TOP | Graphics.LEFT );

    for( int x = 0; x < BOARD_WIDTH; x++ )
    {
      for( int y = 0; y < BOARD_HEIGHT; y++ )
      {
        if( cells[x][y] == START )
        {
          // Start frames run 14 to 17, one for each direction.
          drawPipe( g, START_FRAME + startDirection, cellX( x ), cellY( y ) );
        }
        else if( cells[x][y] != EMPTY )
        {
          // A wet pipe is drawn with its filled frame, type + 7, giving frames 7 to 13.
          drawPipe( g, cells[x][y] + (used[x][y] != 0 ? FILLED : 0), cellX( x ), cellY( y ) );
        }
        else
        {
          g.setColor( 0x000000 );
          g.drawRect( cellX( x ), cellY( y ), cellSize - 1, cellSize - 1 );
        }
      }
    }

    for( int i = 0; i < QUEUE_LENGTH; i++ )
    {
      // The queue stands in a column to the right of the board, each pipe cellSize + 4 pixels
      // below the last.
      drawPipe( g, queue[i], queueX, BOARD_Y + i * (cellSize + 4) );
    }

    if( flyingPipe != null )
    {
      drawPipe( g, flyingPipe.pipeType, flyingPipe.getX(), flyingPipe.getY() );
    }

    g.drawImage( PipeworksSplash.arrowImage,
                 cellX( cursorX ) + cellSize / 2,
                 cellY( cursorY ) + cellSize / 2,
                 Graphics.HCENTER | Graphics.VCENTER );

    g.setColor( 0xffff00 );
    for( int i = 0; i < popupStrings.size(); i++ )
    {
      PopupString popupString = (PopupString)popupStrings.elementAt( i );
      g.drawString( popupString.theString, popupString.x, popupString.y, Graphics.TOP | Graphics.LEFT );
    }

    // The star-key hint shows only until the water first moves.
    if( state == PLAYING && waterDelay > 0 )
    {
      g.setColor( 0xffffff );
      g.drawString( Local.get( Local.PRESS_STAR_KEY ), width / 2, height - 2, Graphics.BOTTOM | Graphics.HCENTER );
    }

    // The banner shows while a message counts down, and stays up with the score once the game is
    // over.
    if( messageTicks > 0 || state == GAMEOVER )
    {
      // The vertical middle of the board.
      int y = BOARD_Y + BOARD_HEIGHT * cellSize / 2;
      g.setColor( 0x000000 );
      g.fillRect( 0, y - font.getHeight(), width, font.getHeight() * 3 );
      g.setColor( 0xffffff );
      g.drawString( message, width / 2, y - font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER );
      if( state == GAMEOVER )
      {
        g.drawString( "" + score, width / 2, y + font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER );
      }
    }
  }

  protected void keyPressed( int keyCode )
  {
    // Any key ends a finished game.
    if( state == GAMEOVER )
    {
      exit();
      return;
    }

    if( keyCode == KEY_STAR )
    {
      pause();
      return;
    }

    int action = getGameAction( keyCode );
    // Digit keys and game actions both move the cursor, and a move past the board's edge is
    // ignored.
    if( (keyCode == KEY_NUM4 || action == LEFT) && cursorX > 0 )
    {
      cursorX--;
    }
    else if( (keyCode == KEY_NUM6 || action == RIGHT) && cursorX < BOARD_WIDTH - 1 )
    {
      cursorX++;
    }
    else if( (keyCode == KEY_NUM2 || action == UP) && cursorY > 0 )
    {
      cursorY--;
    }
    else if( (keyCode == KEY_NUM8 || action == DOWN) && cursorY < BOARD_HEIGHT - 1 )
    {
      cursorY++;
    }
    else if( (keyCode == KEY_NUM5 || action == FIRE) && state == PLAYING &&
             flyingPipe == null && takesPipe( cursorX, cursorY ) )
    {
      // The front pipe flies from the queue to the cursor over four ticks.
      flyingPipe = new FlyingPipe( queue[0], (short)queueX, BOARD_Y,
                                   (short)cellX( cursorX ), (short)cellY( cursorY ),
                                   (short)cursorX, (short)cursorY, 4 );
      // The queue shifts up by one and a random pipe fills the last slot.
      System.arraycopy( queue, 1, queue, 0, QUEUE_LENGTH - 1 );
      queue[QUEUE_LENGTH - 1] = (byte)random.nextInt( CROSS + 1 );
    }
    repaint();
  }

  void pause()
  {
    paused = true;
    // The game resumes only through commandAction on this list.
    Display.getDisplay( pipeworksMidlet ).setCurrent( pauseList );
  }

  void exit()
  {
    // Stops the run loop before the MIDlet restarts; a failed restart is shown as a fatal error.
    running = false;
    try
    {
      PipeworksMidlet.restart();
    }
    catch( Exception e )
    {
      e.printStackTrace();
      pipeworksMidlet.displayFatalError( e.toString() );
    }
  }

  // A hidden game pauses, unless it is over or the pause menu is already up.
  public void hideNotify()
  {
    if( state != GAMEOVER && !paused && running )
    {
      pause();
    }
  }

  public void commandAction( Command command, Displayable displayable )
  {
    // Row order follows the appends in the constructor: 0 continue, 1 fast forward, 2 exit.
    int selected = pauseList.getSelectedIndex();
    if( selected == 2 )
    {
      exit();
      return;
    }

    // The |= keeps fast forward on once chosen, until newLevel clears it.
    fastForward |= selected == 1;
    paused = false;
    Display.getDisplay( pipeworksMidlet ).setCurrent( this );
  }
}
