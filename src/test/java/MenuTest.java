/*
 * Checks the splash, the menu and the screens behind it in the Headless phone, each test starting
 * from Phone.menu. The settings tests save rows through the settings form, overwrite the static
 * flags in PipeworksCanvas and go to the menu again, so the assertions can only pass if a new
 * splash reads the saved values back. The music test swaps player 4 for a proxy that records each
 * call by name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.StringItem;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

public class MenuTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    Phone.start();
  }

  @Before
  public void menu() throws Exception
  {
    Phone.menu();
  }

  @Test
  public void startShowsTheSplashAndAKeyOpensTheMenu() throws Exception
  {
    assertEquals( Local.get( Local.MENU_TITLE ), PipeworksSplash.menuList.getTitle() );
    assertEquals( 7, PipeworksSplash.menuList.size() );
  }

  // On a screen shorter than 320 pixels the splash centres its pictures on the screen's height.
  @Test
  public void theSplashFitsAShorterScreen() throws Exception
  {
    J2SEDeviceDisplay display = (J2SEDeviceDisplay)DeviceFactory.getDevice().getDeviceDisplay();
    Rectangle screen = display.getDisplayRectangle();
    // Shrinks the display to 240 by 208; finally puts back the 240 by 320 size set by Phone.start
    // for the later tests.
    display.setDisplayRectangle( new Rectangle( 0, 0, 240, 208 ) );
    try
    {
      PipeworksMidlet.restart();
      Phone.waitFor( () -> Phone.current() instanceof PipeworksSplash );
      assertEquals( 208, ((PipeworksSplash)Phone.current()).canvasHeight );
    }
    finally
    {
      display.setDisplayRectangle( screen );
    }
  }

  @Test
  public void highScoresShowTheLocalTableAndAKeyGoesBack() throws Exception
  {
    Phone.select( Local.get( Local.MENU_HIGHSCORE ) );
    Phone.waitFor( () -> Phone.current() == PipeworksMidlet.highScore );
    assertEquals( PipeworksHighScore.LOCAL, PipeworksMidlet.highScore.displayedType );
    assertEquals( Local.get( Local.NEW_HIGHSCORE_ENTRY ), PipeworksMidlet.highScore.highScoreNames[PipeworksHighScore.LOCAL][0] );
    // Key 0 leaves the table for the menu list.
    Phone.key( PipeworksSplash.KEY_NUM0 );
    Phone.waitFor( () -> Phone.current() == PipeworksSplash.menuList );
  }

  // A phone that can vibrate keeps the vibration row; each change is read back by a new splash.
  @Test
  public void settingsAreSavedAndReadByTheNextSplash() throws Exception
  {
    PipeworksCanvas.vibrateON = true;
    Phone.menu();
    setting( 0, false );
    // Set opposite to what was saved, so that after the next menu music must read false and
    // vibration true.
    PipeworksCanvas.musicEnabled = true;
    PipeworksCanvas.vibrateEnabled = false;
    Phone.menu();
    assertFalse( PipeworksCanvas.musicEnabled );
    assertTrue( PipeworksCanvas.soundEnabled );
    assertTrue( PipeworksCanvas.vibrateEnabled );

    setting( 2, false );
    PipeworksCanvas.vibrateEnabled = true;
    Phone.menu();
    assertFalse( PipeworksCanvas.vibrateEnabled );
    assertFalse( PipeworksSplash.settingsChoiceGroup.isSelected( 2 ) );
  }

  static void setting( int row, boolean on ) throws Exception
  {
    Phone.select( Local.get( Local.MENU_SETTINGS ) );
    Phone.waitFor( () -> Phone.current() == PipeworksSplash.settingsForm );
    // The row is ticked or cleared straight on the choice group, then Back leaves the form.
    PipeworksSplash.settingsChoiceGroup.setSelectedIndex( row, on );
    Phone.command( Local.get( Local.MENU_BACK ) );
    Phone.waitFor( () -> Phone.current() == PipeworksSplash.menuList );
  }

  // The music's first start fails and the splash timer retries it; an interruption stops it and
  // coming back starts it again.
  @Test
  public void theSplashRetriesTheMusicAndResumesItAfterAnInterruption() throws Exception
  {
    // Music on, so playTone gets as far as starting player 4.
    setting( 0, true );
    List<String> calls = new ArrayList<>();
    PipeworksCanvas.players[4] = (Player)Proxy.newProxyInstance( Player.class.getClassLoader(), new Class<?>[]{ Player.class },
      ( proxy, method, arguments ) ->
      {
        calls.add( method.getName() );
        // indexOf finds the first start, so only that call throws; every later start returns
        // normally.
        if( method.getName().equals( "start" ) && calls.indexOf( "start" ) == calls.size() - 1 )
        {
          throw new MediaException();
        }
        return null;
      } );
    PipeworksMidlet.restart();
    // A second start shows the splash retried the music.
    Phone.waitFor( () -> Collections.frequency( calls, "start" ) == 2 );

    PipeworksSplash splash = (PipeworksSplash)Phone.current();
    splash.hideNotify();
    assertEquals( "stop", calls.get( calls.size() - 1 ) );
    splash.showNotify();
    assertEquals( "start", calls.get( calls.size() - 1 ) );
  }

  @Test
  public void helpAndAboutOpenAndBackReturns() throws Exception
  {
    Phone.select( Local.get( Local.MENU_HELP ) );
    Phone.waitFor( () -> Phone.current() == PipeworksSplash.helpForm );
    assertEquals( Local.get( Local.HELP_TEXT ), ((StringItem)PipeworksSplash.helpForm.get( 0 )).getText() );
    Phone.command( Local.get( Local.MENU_BACK ) );
    Phone.waitFor( () -> Phone.current() == PipeworksSplash.menuList );

    Phone.select( Local.get( Local.MENU_ABOUT ) );
    Phone.waitFor( () -> Phone.current() == PipeworksSplash.aboutForm );
    assertTrue( ((StringItem)PipeworksSplash.aboutForm.get( 0 )).getText().contains( "\n1.0.0\n" ) );
    Phone.command( Local.get( Local.MENU_BACK ) );
    Phone.waitFor( () -> Phone.current() == PipeworksSplash.menuList );
  }
}
