/*
 * Tests uploading and fetching online high scores against a separate Java process run from
 * stubs/ScoreServer.java, which the game reaches through the JVM's HTTP proxy properties. The
 * server starts once for the class and is destroyed after it. Each test sets the proxy port before
 * going to the menu; the failure test points it at a port with nothing listening.
 * uploadNewHighScore walks the name form and the upload screen by their OK commands.
 */
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The game's score URL reaches the score server's stand-in from stubs/ as its HTTP proxy.
public class ScoreServerTest
{
  static Process server;
  static int port;

  static int freePort() throws Exception
  {
    // Binding port 0 gets a free port from the system; the socket closes at once so the port can
    // be used again.
    try( ServerSocket socket = new ServerSocket( 0 ) )
    {
      return socket.getLocalPort();
    }
  }

  @BeforeClass
  public static void start() throws Exception
  {
    port = freePort();
    // java given a .java file runs that single source file, with the port as its argument.
    server = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/java", "stubs/ScoreServer.java", "" + port )
        .redirectErrorStream( true ).start();
    // Blocks until the server prints its first line, taken here as the sign that it is listening.
    new BufferedReader( new InputStreamReader( server.getInputStream() ) ).readLine();
    System.setProperty( "http.proxyHost", "127.0.0.1" );
    Phone.start();
  }

  @AfterClass
  public static void stop()
  {
    server.destroy();
  }

  @Before
  public void menu() throws Exception
  {
    // Reset before each test, since the failure test changes the port.
    System.setProperty( "http.proxyPort", "" + port );
    Phone.menu();
  }

  static void uploadNewHighScore( String name, int score ) throws Exception
  {
    PipeworksMidlet.highScore.processNewScore( score, PipeworksSplash.menuList );
    Phone.waitFor( () -> Phone.current() instanceof Form );
    PipeworksMidlet.highScore.userInputName.setString( name );
    Phone.command( Local.get( Local.MENU_OK ) );
    Phone.waitFor( () -> Local.get( Local.HIGHSCORE_UPLOAD ).equals( Phone.current().getTitle() ) );
    Phone.command( Local.get( Local.MENU_OK ) );
  }

  static String text()
  {
    // Empty unless the screen is a Form, so waitFor can poll while other screens are up.
    return Phone.current() instanceof Form ? ((StringItem)((Form)Phone.current()).get( 0 )).getText() : "";
  }

  @Test
  public void anUploadShowsTheWeeklyTableAndTheWeeklyRowReadsIt() throws Exception
  {
    uploadNewHighScore( "Ada", 900 );
    Phone.waitFor( () -> Phone.current() == PipeworksMidlet.highScore );
    assertEquals( PipeworksHighScore.GLOBAL, PipeworksMidlet.highScore.displayedType );
    assertEquals( "Ada", PipeworksMidlet.highScore.highScoreNames[PipeworksHighScore.GLOBAL][0] );
    assertEquals( 900, PipeworksMidlet.highScore.highScores[PipeworksHighScore.GLOBAL][0] );

    Phone.key( PipeworksCanvas.KEY_NUM1 );
    Phone.waitFor( () -> Phone.current() == PipeworksSplash.menuList );
    // Clearing the name means the next check passes only if the table is fetched again.
    PipeworksMidlet.highScore.highScoreNames[PipeworksHighScore.GLOBAL][0] = "";
    Phone.select( Local.get( Local.MENU_ONLINE_HIGHSCORE ) );
    Phone.waitFor( () -> Phone.current() == PipeworksMidlet.highScore );
    assertEquals( "Ada", PipeworksMidlet.highScore.highScoreNames[PipeworksHighScore.GLOBAL][0] );
  }

  @Test
  public void withNoServerTheUploadOffersARetryAndTheWeeklyRowAnAlert() throws Exception
  {
    // A port just freed has no listener, so every connection fails.
    System.setProperty( "http.proxyPort", "" + freePort() );
    uploadNewHighScore( "Bob", 800 );
    Phone.waitFor( () -> text().equals( Local.get( Local.UPLOAD_SCORE_RETRY ) ) );

    Phone.menu();
    Phone.select( Local.get( Local.MENU_ONLINE_HIGHSCORE ) );
    Phone.waitFor( () -> text().equals( Local.get( Local.RETRIEVE_HIGHSCORE_FAIL ) ) );
    Phone.command( Local.get( Local.MENU_BACK ) );
    Phone.waitFor( () -> Phone.current() == PipeworksSplash.menuList );
  }
}
