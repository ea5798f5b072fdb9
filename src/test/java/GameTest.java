/*
 * Plays the game in the Headless phone: each test starts a new game from the menu, and leave ends
 * it if it still runs. Some tests press keys through Phone and wait for the running loop. Others
 * call startAt, which sets paused so the loop stands still, then lay out a board and call flow and
 * tick themselves. pipe finds pipe types by their openings, so the tests do not depend on the
 * order of OPENINGS.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest
{
  PipeworksCanvas canvas;

  @BeforeClass
  public static void start() throws Exception
  {
    Phone.start();
  }

  @Before
  public void newGame() throws Exception
  {
    Phone.menu();
    Phone.select( Local.get( Local.MENU_NEW_GAME ) );
    Phone.waitFor( () -> Phone.current() instanceof PipeworksCanvas );
    canvas = (PipeworksCanvas)Phone.current();
  }

  @After
  public void leave()
  {
    // exit restarts the MIDlet, so a game that already exited is left alone.
    if( canvas.running )
    {
      canvas.exit();
    }
  }

  // The pipe type whose openings are the two sides.
  static byte pipe( int side, int otherSide )
  {
    byte type = 0;
    // For example pipe(1, 3) looks for the mask 2 | 8 = 10.
    while( PipeworksCanvas.OPENINGS[type] != ((1 << side) | (1 << otherSide)) )
    {
      type++;
    }
    return type;
  }

  // Moves the cursor with the keys and drops the given pipe there.
  void place( int x, int y, byte type ) throws Exception
  {
    // Moving with keys keeps the canvas's own edge checks and repaints in play.
    while( canvas.cursorX != x )
    {
      Phone.key( canvas.cursorX < x ? PipeworksCanvas.KEY_NUM6 : PipeworksCanvas.KEY_NUM4 );
    }
    while( canvas.cursorY != y )
    {
      Phone.key( canvas.cursorY < y ? PipeworksCanvas.KEY_NUM8 : PipeworksCanvas.KEY_NUM2 );
    }
    // Overwriting the front of the queue makes the drop use the chosen type.
    canvas.queue[0] = type;
    Phone.key( PipeworksCanvas.KEY_NUM5 );
    // The flight takes four ticks of the running loop before the cell holds the type.
    Phone.waitFor( () -> canvas.flyingPipe == null && canvas.cells[x][y] == type );
  }

  @Test
  public void pipesAlongTheWaterClearLevelOneAndStartLevelTwo() throws Exception
  {
    // The test walks the water's path from the start cell, laying one pipe per cell the level asks
    // for.
    int x = canvas.waterX, y = canvas.waterY, direction = canvas.waterDirection;
    for( int i = canvas.pipesLeft; i > 0; i-- )
    {
      x += PipeworksCanvas.DX[direction];
      y += PipeworksCanvas.DY[direction];
      int entry = (direction + 2) % 4;
      // Straight on, or at the board's edge toward its middle.
      int nextX = x + PipeworksCanvas.DX[direction], nextY = y + PipeworksCanvas.DY[direction];
      // When the next step would leave the board, the path turns toward the middle: heading north
      // in column 2, it turns east, since 2 < 9 / 2.
      if( nextX < 0 || nextY < 0 || nextX >= PipeworksCanvas.BOARD_WIDTH || nextY >= PipeworksCanvas.BOARD_HEIGHT )
      {
        direction = direction % 2 == 0 ? (x < PipeworksCanvas.BOARD_WIDTH / 2 ? 1 : 3)
                                       : (y < PipeworksCanvas.BOARD_HEIGHT / 2 ? 2 : 0);
      }
      // Joins the side the water enters by to the side it will leave by.
      place( x, y, pipe( entry, direction ) );
    }

    Phone.waitFor( () -> canvas.level == 2 );
    // 6 pipes at 100 points each, and level 2 asks for 4 + 2 * 2 = 8.
    assertEquals( 600, canvas.score );
    assertEquals( 8, canvas.pipesLeft );
    assertEquals( PipeworksCanvas.PLAYING, canvas.state );
  }

  // The loop stands still and the test moves the water from a start piece of its own.
  void startAt( int x, int y, int direction )
  {
    // newLevel puts a random start piece down, so it is cleared before the test's own start piece
    // is placed.
    canvas.paused = true;
    canvas.newLevel( 1 );
    canvas.cells[canvas.waterX][canvas.waterY] = PipeworksCanvas.EMPTY;
    canvas.used[canvas.waterX][canvas.waterY] = 0;
    canvas.cells[x][y] = PipeworksCanvas.START;
    canvas.used[x][y] = 15;
    canvas.waterX = x;
    canvas.waterY = y;
    canvas.waterDirection = direction;
  }

  @Test
  public void theWaterFollowsThePipesAndFailsWithoutAnOpening()
  {
    startAt( 4, 6, 1 );
    // A north-south pipe has no west opening, so water moving east fails at once.
    canvas.cells[5][6] = pipe( 0, 2 );
    canvas.flow();
    assertEquals( PipeworksCanvas.FAILED, canvas.state );

    // East through a cross, round a loop and south through the cross again.
    startAt( 4, 6, 1 );
    canvas.cells[5][6] = PipeworksCanvas.CROSS;
    canvas.cells[6][6] = pipe( 3, 0 );
    canvas.cells[6][5] = pipe( 2, 3 );
    canvas.cells[5][5] = pipe( 1, 2 );
    // Trace: the cross at 5,6 sends the water east, then 6,6 turns it north, 6,5 west and 5,5
    // south, back through the cross; that is 5 flows, 500 points and 6 - 5 = 1 pipe left.
    for( int i = 0; i < 5; i++ )
    {
      canvas.flow();
    }
    assertEquals( PipeworksCanvas.PLAYING, canvas.state );
    assertEquals( 15, canvas.used[5][6] );
    assertEquals( 500, canvas.score );
    assertEquals( 1, canvas.pipesLeft );
    assertEquals( 2, canvas.waterDirection );
  }

  @Test
  public void aWetCellTakesNoPipeAndADryOneIsReplaced() throws Exception
  {
    startAt( 4, 6, 1 );
    canvas.cells[5][6] = pipe( 1, 3 );
    canvas.cells[3][3] = pipe( 0, 2 );
    // One flow wets the east-west pipe at 5,6, while the pipe at 3,3 stays dry.
    canvas.flow();

    canvas.cursorX = 3;
    canvas.cursorY = 3;
    canvas.queue[0] = PipeworksCanvas.CROSS;
    Phone.key( PipeworksCanvas.KEY_NUM5 );
    while( canvas.flyingPipe != null )
    {
      // The loop is paused, so the test ticks the flight to its end.
      canvas.tick();
    }
    assertEquals( PipeworksCanvas.CROSS, canvas.cells[3][3] );

    canvas.cursorX = 5;
    canvas.cursorY = 6;
    byte front = canvas.queue[0];
    // Firing at the wet cell does nothing: no flight, an unshifted queue and an unchanged cell.
    Phone.key( PipeworksCanvas.KEY_NUM5 );
    assertNull( canvas.flyingPipe );
    assertEquals( front, canvas.queue[0] );
    assertEquals( pipe( 1, 3 ), canvas.cells[5][6] );
  }

  // The atlas holds two tiles and the sprite file lists one frame, drawn from the second tile.
  @Test
  public void aSpriteLoadsFromAnAtlasWithMoreTilesThanFrames() throws Exception
  {
    assertEquals( 1, new DeviceSprite( "atlas" ).getRawFrameCount() );
  }

  @Test
  public void pauseStopsTheWaterAndFastForwardSpeedsIt() throws Exception
  {
    Phone.key( PipeworksCanvas.KEY_STAR );
    Phone.waitFor( () -> Phone.current() == canvas.pauseList );
    int delay = canvas.waterDelay;
    // About six ticks of the loop pass while it is paused.
    Thread.sleep( 300 );
    assertEquals( delay, canvas.waterDelay );

    Phone.select( Local.get( Local.MENU_CONTINUE ) );
    Phone.waitFor( () -> canvas.waterDelay < delay );

    // With fast forward the water leaves at once and fails on the empty board.
    Phone.key( PipeworksCanvas.KEY_STAR );
    Phone.waitFor( () -> Phone.current() == canvas.pauseList );
    Phone.select( Local.get( Local.MENU_FAST_FORWARD ) );
    // Fast forward flows on each tick, and the start piece faces an empty cell, so the first flow
    // fails; a second leaves room.
    Thread.sleep( 1000 );
    assertEquals( PipeworksCanvas.FAILED, canvas.state );
  }

  @Test
  public void aGameOverHandsTheScoreToTheTableAndAKeyRestarts() throws Exception
  {
    startAt( 4, 6, 1 );
    canvas.score = 700;
    // The water runs east into an empty cell at 5,6 and fails.
    canvas.flow();
    // Exactly MESSAGE_TICKS ticks bring the countdown to 0, which sets GAMEOVER and hands the
    // score to the table.
    for( int i = 0; i < PipeworksCanvas.MESSAGE_TICKS; i++ )
    {
      canvas.tick();
    }
    assertEquals( PipeworksCanvas.GAMEOVER, canvas.state );
    Phone.waitFor( () -> Phone.current() instanceof Form );
    assertEquals( 700, PipeworksMidlet.highScore.highScores[PipeworksHighScore.LOCAL][0] );

    Phone.command( Local.get( Local.MENU_OK ) );
    Phone.waitFor( () -> Local.get( Local.HIGHSCORE_UPLOAD ).equals( Phone.current().getTitle() ) );
    // The record store keeps the table for the next start.
    assertEquals( 700, new PipeworksHighScore( PipeworksMidlet.instance ).highScores[PipeworksHighScore.LOCAL][0] );
    Phone.command( Local.get( Local.MENU_CANCEL ) );
    Phone.waitFor( () -> Phone.current() == PipeworksMidlet.highScore );
    // A key on the table goes back to the canvas, still at GAMEOVER, so the next key exits it.
    Phone.key( PipeworksCanvas.KEY_NUM1 );
    Phone.waitFor( () -> Phone.current() == canvas );
    Phone.key( PipeworksCanvas.KEY_NUM1 );
    Phone.waitFor( () -> Phone.current() instanceof PipeworksSplash );
    assertTrue( !canvas.running );
  }
}
