/*
 * Drives the start-up screens on a full-screen canvas: an optional brand logo, a second logo, a
 * splash with a flashing prompt, then, once New Game is picked from the menu list, a growing
 * rounded rectangle and a loading message before the game canvas takes over. A SplashAnimator on a
 * Timer calls tick every 50 ms; tick advances the status byte by elapsed time and repaints, and
 * paint draws whichever screen status names. The constructor builds the menu list and the static
 * help, about and settings forms, and loads the music, sound and vibration flags from a one-byte
 * record. commandAction routes menu and form commands, and saveSettings writes the flags back.
 * showNotify, hideNotify and keyPressed share doChangeDisplay and resumeSounds, so sounds stop
 * when something else hides the canvas and resume on return.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class PipeworksSplash extends Canvas implements CommandListener
{
  /**
   * Values of status. tick moves BRAND_LOGO to GLU_LOGO to SPLASH, commandAction sets FADING, and
   * tick then moves FADING to LOADING.
   */
  public static final byte BRAND_LOGO = 0;
  public static final byte GLU_LOGO = 1;
  public static final byte SPLASH = 2;
  public static final byte FADING = 3;
  public static final byte LOADING = 4;

  byte status;
  Image gluImage;
  Image brandImage = null;
  Image anyKeyImage;
  public static Image arrowImage;
  short canvasHeight;
  short canvasWidth;
  public static Command backCommand = new Command( Local.get(Local.MENU_BACK), Command.BACK, 1 );
  /**
   * This is a separate object from backCommand, with the same label and type; commandAction tells
   * the two apart by identity, so only the settings form saves before going back to the menu.
   */
  public static Command saveSettingsCommand = new Command( Local.get(Local.MENU_BACK), Command.BACK, 1 );
  public static List  menuList;
  /**
   * Entry i gets icon i from menuImages, and index 2 is the entry the constructor deletes when
   * uploads are off. commandAction matches the selected text, not the index, so a deletion does
   * not shift the other actions.
   */
  public static String[] menuStrings = {
    Local.get(Local.MENU_NEW_GAME), 					  // new game
    Local.get(Local.MENU_HIGHSCORE), 					// hi score
    Local.get(Local.MENU_ONLINE_HIGHSCORE), 					// weekly hi score
    Local.get(Local.MENU_SETTINGS),	// settings
    Local.get(Local.MENU_HELP), 					//help
    Local.get(Local.MENU_ABOUT),  					// about PipeWorks
    Local.get(Local.MENU_EXIT),					// Quit
  };
  /**
   * keyPressed ignores keys until this is set, which happens on reaching the splash screen.
   */
  public boolean showMenuList = false;
  public boolean drawAnyKey = true;
  /**
   * Measured in timeElapsed units (milliseconds counted by tick), not clock time.
   */
  public long lastAnyKeyFlashTime = 0;
  public static Form settingsForm;
  public static Form helpForm;
  public static Form aboutForm;
  public static ChoiceGroup settingsChoiceGroup;

  PipeworksMidlet pipeworksMidlet;
  SplashAnimator splashAnimator;
  Timer timer;

  Image splashImage;

  /**
   * Half-width and half-height of the fade rectangle; tick grows them and paint centres the
   * rectangle on them.
   */
  short fadingOffsetX = 0;
  short fadingOffsetY = 0;

  /**
   * When showLogos is true, the brand logo (if present) and the Glu logo
   * are shown before the splash screen; otherwise the splash screen
   * is shown right away.
   */

  public PipeworksSplash( final PipeworksMidlet pipeworksMidlet, boolean showLogos )
    throws Exception
  {
    setFullScreenMode( true );
    this.pipeworksMidlet = pipeworksMidlet;

    byte[] number;

    // Height and width come from the canvas. All centring and the fade sizes
    // use these two fields.
    canvasHeight = (short)getHeight();
    canvasWidth  = (short)getWidth();

    // The platform property is matched by substring; the resulting deviceType only picks the help
    // text here.
    String platform = System.getProperty("microedition.platform");

    if( platform != null )
    {
      platform = platform.trim();
      if( platform.indexOf( "3650" ) != -1 )
      {
        deviceType = NOKIA3650;
      }
      else if( platform.toLowerCase().indexOf( "n-gage" ) != -1 )
      {
        deviceType = NGAGE;
      }
    }

    String s = "";
    try
    {
      s = pipeworksMidlet.getAppProperty("ms-highscoreUpload");
      s = s.trim();

      if( s != null )
      {
        // Any failure here is swallowed and highScoreUpload keeps its value; only the value 1
        // keeps the online high score menu entry.
        PipeworksHighScore.highScoreUpload  =  Integer.parseInt(s);
      }
    }
    catch (Exception exception)
    {
    }

    // These loads are unguarded, so a missing image makes the constructor throw, unlike the
    // optional brand logo below.
    splashImage = Image.createImage( "/images/splash.png" );
    anyKeyImage = Image.createImage( "/images/anykey.png" );
    arrowImage  = Image.createImage( "/images/arrow.png" );

    if( showLogos )
    {
      gluImage   = Image.createImage( "/images/glu_logo.png" );

      try
      {
        //The brand logo is optional.
        brandImage = Image.createImage( "/images/brand_logo.png" );
      }
      catch (Exception e)
      {
      }

      if( brandImage == null )
      {
        status = GLU_LOGO;
      }
      else
      {
        status = BRAND_LOGO;
      }
    }
    else
    {
      status = SPLASH;
    }

    RecordStore settings;

    try
    {
      settings = RecordStore.openRecordStore( "settings", true );

      // On first run the store is empty and the default 7 (all three on) is added. As the first
      // record it gets ID 1, which getRecord(1) here and setRecord(1) in saveSettings rely on.
      if( settings.getNumRecords() == 0 )
      {
        number = new byte[1];
        number[0] = 7; //bit0-music, bit1-sound, bit2-vibration
        settings.addRecord( number, 0, 1 );
      }
      else
      {
        number = settings.getRecord( 1 );
      }

      settings.closeRecordStore();

      // Example: a stored 5 (binary 101) gives music on, sound off and vibration on.
      PipeworksCanvas.musicEnabled = (number[0] & 1) == 1;
      PipeworksCanvas.soundEnabled = (number[0] & 2) == 2;
      PipeworksCanvas.vibrateEnabled = (number[0] & 4) == 4;
    }
    catch (Exception e)
    {
    }

    // Icons 0 to 6 go with the seven menu entries, and icons 7 to 9 with the settings rows.
    Image[] menuImages = new Image[7];

    for( int i = 0; i < menuImages.length; i++ )
    {
      menuImages[i] = Image.createImage( "/images/icon" + i + ".png" );
    }

    Image[] settingImages = new Image[3];
    settingImages[0] = Image.createImage( "/images/icon7.png" );
    settingImages[1] = Image.createImage( "/images/icon8.png" );
    settingImages[2] = Image.createImage( "/images/icon9.png" );

    //
    // The NOKIA3650 gets its own help text.
    //
    helpForm = new Form( Local.get(Local.MENU_HELP) );
    if( deviceType == NOKIA3650 )
    {
      helpForm.append( Local.get(Local.HELP_TEXT_3650) );
    }
    else
    {
      helpForm.append( Local.get(Local.HELP_TEXT) );
    }
    helpForm.addCommand( backCommand );
    helpForm.setCommandListener( this );

    aboutForm = new Form( Local.get(Local.MENU_ABOUT) );
    aboutForm.append( "PipeWorks\n" +
                      pipeworksMidlet.getAppProperty("MIDlet-Version" ) + "\n" +
                      Local.get(Local.ABOUT_TEXT) );

    aboutForm.addCommand( backCommand );
    aboutForm.setCommandListener( this );

    settingsForm = new Form( Local.get(Local.MENU_SETTINGS) );
    String[] settingsStrings =
      {
        Local.get(Local.MENU_MUSIC_OPTION),
        Local.get(Local.MENU_SOUND_OPTION),
        Local.get(Local.MENU_VIBRATE_OPTION)
      };
    // MULTIPLE lets each option toggle on its own. Rows 0, 1 and 2 match bits 1, 2 and 4 of the
    // stored byte.
    settingsChoiceGroup = new ChoiceGroup( "", Choice.MULTIPLE, settingsStrings, settingImages );
    settingsChoiceGroup.setSelectedIndex( 0, PipeworksCanvas.musicEnabled  );
    settingsChoiceGroup.setSelectedIndex( 1, PipeworksCanvas.soundEnabled  );
    settingsChoiceGroup.setSelectedIndex( 2, PipeworksCanvas.vibrateEnabled);

    // Without the vibration row, saveSettings sees size() of 2 and keeps the current vibration
    // flag.
    if( PipeworksCanvas.vibrateON == false )
    {
        settingsChoiceGroup.delete( 2 );
    }

    settingsForm.append( settingsChoiceGroup );
    settingsForm.addCommand( saveSettingsCommand );
    settingsForm.setCommandListener( this );

    menuList  = new List( Local.get(Local.MENU_TITLE), List.IMPLICIT, menuStrings, menuImages );
    menuList.setCommandListener( this );

    if( PipeworksHighScore.highScoreUpload != 1 )
    {
      menuList.delete( 2 );
    }

    timer     = new Timer();
    splashAnimator  = new SplashAnimator( this );

    // The first tick comes after 50 ms, then one every 50 ms; tick adds 50 to timeElapsed each
    // run, so it relies on this period.
    timer.schedule( splashAnimator, 50, 50 );

    // When logos are skipped, this does what tick does on entering SPLASH: it enables keys and
    // starts the tone.
    if( status == SPLASH )
    {
      showMenuList = true;
      PipeworksCanvas.playTone( 4, 0 );
    }
  }

  /**
   * Clears doChangeDisplay and replays the tone only if hideNotify stopped sounds on the last
   * hide.
   */
  public void showNotify()
  {
    repaint();

    doChangeDisplay = false;
    if( resumeSounds )
    {
      PipeworksCanvas.playTone( 4, 0 );
    }
    resumeSounds = false;
  }

  /**
   * A hide not caused by keyPressed's own switch to the menu stops all sounds and marks them for
   * resuming in showNotify.
   */
  public void hideNotify()
  {
    if( doChangeDisplay == false )
    {
      resumeSounds = true;
      PipeworksCanvas.stopAllSounds();
    }

    doChangeDisplay = false;
  }

  /**
   * Cuts one cell from a sprite sheet by drawing the sheet shifted onto a blank frame, then
   * returns an immutable copy. Example: imageWidth 16, column 2, imageX 4 draws at x -36, so sheet
   * columns 36 to 51 fill the frame.
   */
  public Image getImage( Image image, int column, int row, int imageWidth, int imageHeight, int imageX, int imageY )
  {
    Image animationFrame = Image.createImage( imageWidth, imageHeight );
    Graphics g = animationFrame.getGraphics();
    g.drawImage( image,
                 -(imageX + column * imageWidth),
                 -(imageY + row * imageHeight),
                 Graphics.TOP | Graphics.LEFT );

    return Image.createImage( animationFrame );
  }

  //Stores the music, sound and vibration choices of the settings form; without the vibration row
  //the vibration setting stays as it was.
  public static void saveSettings()
  {
    boolean musicEnabled  = false;
    boolean soundEnabled  = false;
    boolean vibrateEnabled  = false;

    musicEnabled  = settingsChoiceGroup.isSelected( 0 );
    soundEnabled  = settingsChoiceGroup.isSelected( 1 );
    vibrateEnabled  = settingsChoiceGroup.size() > 2 ? settingsChoiceGroup.isSelected( 2 ) : PipeworksCanvas.vibrateEnabled;

    // The record is only rewritten when at least one flag differs from the values in memory.
    if( musicEnabled != PipeworksCanvas.musicEnabled ||
        soundEnabled != PipeworksCanvas.soundEnabled ||
        vibrateEnabled != PipeworksCanvas.vibrateEnabled )
    {
      PipeworksCanvas.musicEnabled  = settingsChoiceGroup.isSelected( 0 );
      PipeworksCanvas.soundEnabled  = settingsChoiceGroup.isSelected( 1 );
      PipeworksCanvas.vibrateEnabled  = vibrateEnabled;

      try
      {
        RecordStore settings = RecordStore.openRecordStore( "settings", true );
        byte[] number = { 0 };

        if( PipeworksCanvas.musicEnabled )
        {
          number[0] |= 1;
        }

        if( PipeworksCanvas.soundEnabled )
        {
          number[0] |= 2;
        }

        if( PipeworksCanvas.vibrateEnabled )
        {
          number[0] |= 4;
        }

        // Overwrites record 1 with the new bit mask. On failure the trace is printed, but the
        // in-memory flags have already changed.
        settings.setRecord( 1, number, 0, number.length );
        settings.closeRecordStore();
      }
      catch( Exception exception )
      {
        exception.printStackTrace();
      }
    }
  }

  public void commandAction( Command command, Displayable displayable )
  {
    if( command == backCommand )
    {
      Display.getDisplay( pipeworksMidlet ).setCurrent( menuList );
    }
    else if( command == saveSettingsCommand )
    {
      saveSettings();
      Display.getDisplay( pipeworksMidlet ).setCurrent( menuList );
    }
    else if( command == List.SELECT_COMMAND )
    {
      // The action is chosen by the entry's text, so it stays correct after the online entry has
      // been deleted.
      String item = menuList.getString( menuList.getSelectedIndex() );

      if( item.equals( Local.get(Local.MENU_NEW_GAME) ) )
      {
        // Brings the canvas back and starts the fade; the timer is still running, so tick grows
        // the rectangle from here.
        Display.getDisplay( pipeworksMidlet ).setCurrent( this );
        status = FADING;
      }
      else if( item.equals( Local.get(Local.MENU_HIGHSCORE) ) )
      {
        PipeworksMidlet.highScore.displayHighScore( PipeworksHighScore.LOCAL, menuList );
      }
      else if( item.equals( Local.get(Local.MENU_ONLINE_HIGHSCORE) ) )
      {
        PipeworksMidlet.highScore.displayHighScore( PipeworksHighScore.GLOBAL, menuList );
      }
      else if( item.equals( Local.get(Local.MENU_SETTINGS) ) )
      {
        Display.getDisplay( pipeworksMidlet ).setCurrent( settingsForm );
      }
      else if( item.equals( Local.get(Local.MENU_HELP) ) )
      {
        Display.getDisplay( pipeworksMidlet ).setCurrent( helpForm );
      }
      else if( item.equals( Local.get(Local.MENU_ABOUT) ) )
      {
        Display.getDisplay( pipeworksMidlet ).setCurrent( aboutForm );
      }
      else if( item.equals( Local.get(Local.MENU_EXIT) ) )
      {
        // The timer is cancelled before quitting so that no further tick runs.
        timer.cancel();
        PipeworksMidlet.quit();
      }
    }
  }

  /**
   * Draws only the screen for the current status; every state except LOADING fills the whole
   * canvas first.
   */
  public void paint( Graphics g )
  {
    switch( status )
    {
    case BRAND_LOGO:
      g.setColor( 0xff, 0xff, 0xff );
      g.fillRect( 0, 0, canvasWidth, canvasHeight );
      g.drawImage( brandImage,
                    canvasWidth / 2,
                    canvasHeight / 2,
                    Graphics.HCENTER | Graphics.VCENTER );
     break;
    case GLU_LOGO:
      Font gluFont = Font.getFont(  Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
      Font gluFontSmall = Font.getFont(  Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );

      g.setFont( gluFont );
      g.setColor( 4, 2, 4);
      g.fillRect( 0, 0, canvasWidth, canvasHeight );

      g.setColor( 0, 0, 0 );

      g.drawImage( gluImage,
                    canvasWidth / 2,
                    canvasHeight / 2,
                    Graphics.HCENTER | Graphics.VCENTER );
      break;
    case SPLASH:
      g.setColor( 0x00003364 );
      g.fillRect( 0, 0, canvasWidth, canvasHeight );

      g.drawImage( splashImage,
                    canvasWidth / 2,
                    canvasHeight / 2,
                    Graphics.HCENTER | Graphics.VCENTER );

      if( drawAnyKey )
      {
        g.drawImage( anyKeyImage,
                      canvasWidth / 2,
                      0,
                      Graphics.HCENTER | Graphics.TOP );
      }
      break;
    case FADING:
      g.setColor( 0x00003364 );
      g.fillRect( 0, 0, canvasWidth, canvasHeight );

      g.drawImage( splashImage,
                    canvasWidth / 2,
                    canvasHeight / 2,
                    Graphics.HCENTER | Graphics.VCENTER );

      g.setColor( 0xfff0f0ff );

      // The rectangle is twice the offsets in size, centred on the canvas, with arcs as large as
      // its sides, so it is drawn as an oval that grows each tick.
      int roundX = fadingOffsetX * 2;
      int roundY = fadingOffsetY * 2;
      g.fillRoundRect( canvasWidth / 2  - fadingOffsetX,
                       canvasHeight / 2 - fadingOffsetY,
                       roundX, //width
                       roundY, //height
                       roundX, //Arc width
                       roundY );

      break;
    case LOADING:
      Font loadingFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
      g.setFont( loadingFont );

      // The text's top sits at (height minus font height) / 2, which centres one line vertically.
      g.setClip( 0, 0, canvasWidth, canvasHeight );
      g.setColor( 0, 0, 0 );
      g.drawString(  Local.get(Local.LOADING) + "...",
                     canvasWidth / 2,
                     (canvasHeight - loadingFont.getHeight()) / 2,
                     Graphics.HCENTER | Graphics.TOP );
      break;
    }
  }

  /**
   * Any key leaves the splash for the menu, but only in SPLASH and once showMenuList is set.
   */
  protected void keyPressed( int keyCode )
  {
    if( showMenuList )
    {
      if( status == SPLASH )
      {
        // Set before the switch so that the hideNotify it triggers does not mark sounds for
        // resuming; sounds are stopped here directly.
        doChangeDisplay = true;
        Display.getDisplay( pipeworksMidlet ).setCurrent( menuList );
        PipeworksCanvas.stopAllSounds();
      }
    }
  }

  public static final byte GENERIC = 0;
  public static final byte NOKIA3650 = 1;
  public static final byte NGAGE = 2;

  public static byte deviceType = GENERIC;

  public boolean resumeSounds = false;
  public boolean doChangeDisplay = false;

  /**
   * Reset to 0 only when the brand logo ends. Later states compare differences from
   * lastAnyKeyFlashTime, or do not use it at all.
   */
  private int timeElapsed = 0;

  public void tick()
  {
    timeElapsed += 50;
    switch( status )
    {
    case BRAND_LOGO:
      // 1500 ms is 30 ticks of 50 ms. Each logo image is dropped after its turn, since paint no
      // longer needs it.
      if( timeElapsed >= 1500 )
      {
        brandImage = null;
        status = GLU_LOGO;
        timeElapsed = 0;
        repaint();
        serviceRepaints();
      }
      break;
    case GLU_LOGO:
      if( timeElapsed >= 1500 )
      {
        gluImage = null;
        status = SPLASH;
        // Starts the prompt's flash cycle at the current time; the prompt shows for 800 ms (16
        // ticks), then hides for 200 ms (4 ticks).
        lastAnyKeyFlashTime = timeElapsed;
        showMenuList = true;
        repaint();
        serviceRepaints();
        PipeworksCanvas.playTone( 4, 0 );
      }
      break;
    case SPLASH:
      if( drawAnyKey )
      {
        if( (timeElapsed - lastAnyKeyFlashTime) >= 800 )
        {
          drawAnyKey = false;
          repaint();
          serviceRepaints();
          lastAnyKeyFlashTime = timeElapsed;
        }
      }
      else if( (timeElapsed - lastAnyKeyFlashTime) >= 200 )
      {
        drawAnyKey = true;
        repaint();
        serviceRepaints();
        lastAnyKeyFlashTime = timeElapsed;
      }
      break;
    case FADING:
      // Example: with a width of 176 the step is 176/32 = 5, and LOADING starts once the offset
      // reaches 132 (176*3/4), that is after 27 ticks at an offset of 135.
      fadingOffsetX += (canvasWidth / 32);
      fadingOffsetY += (canvasHeight / 32);

      if( fadingOffsetX >= (canvasWidth *   3 / 4) )
      {
        status = LOADING;
      }
      // This repaint already draws the loading text, because status has just changed, before the
      // next tick starts the game.
      repaint();
      serviceRepaints();
      break;
    case LOADING:
      // LOADING acts on a single tick: it releases the images, stops the tone, and cancels the
      // timer so tick stops running, then hands over to the game canvas.
      splashImage = null;
      anyKeyImage = null;
      PipeworksCanvas.stopTone( 4 );
      timer.cancel();

      pipeworksMidlet.startPipeworksCanvas();
      break;
    }
  }
}
