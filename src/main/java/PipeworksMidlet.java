import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point. It keeps itself in a static field so other screens can reach quit and
 * restart.
 */
public class PipeworksMidlet extends MIDlet
{
  public static PipeworksMidlet instance = null;
  PipeworksCanvas gameCanvas = null;

  /**
   * This is created once in startApp and shared by every screen.
   */
  public static PipeworksHighScore highScore;  // shared

  public static void quit()
  {
    instance.notifyDestroyed();
  }

  public static void restart() throws Exception
  {
    // The old game canvas reference is dropped so it can be collected before a new splash is
    // built.
    instance.gameCanvas = null; // collect
    System.gc();

    Display.getDisplay(instance)
        .setCurrent(new PipeworksSplash(instance, false));
  }

  /**
   * startApp
   *
   * start the pipeworks application
   */
  protected void startApp()
  {
    // startApp runs again after a pause; this guard keeps resources from being loaded a second
    // time.
    if (instance == null)
    {
      instance = this;
      try
      {
        Local.init("/lang.dat");
        highScore = new PipeworksHighScore(this);
        PipeworksCanvas.initSound();
        Display.getDisplay(this).setCurrent(new PipeworksSplash(this, true));
      }
      catch (Exception e)
      {
        e.printStackTrace();
        displayFatalError(e.toString());
      }
    }
  }

  /**
   * pauseApp
   *
   * nothing to do when paused
   */
  protected void pauseApp()
  {

  }

  protected void destroyApp(boolean unconditional)
  {
    // With instance cleared, a later startApp runs the full setup again.
    instance = null;
  }

  /**
   * displayFatalError
   *
   * if any kind of major error occurs, then throw an alert and an error
   */
  public void displayFatalError(String msg)
  {
    Alert alert = new Alert("fatal error!", msg, null, AlertType.ERROR);
    // The alert stays until the user dismisses it.
    alert.setTimeout(Alert.FOREVER);
    Display.getDisplay(this).setCurrent(alert);
  }

  /**
   * startPipeworksCanvas
   *
   * starts the pipe works game (after any of the menus or load pages)
   *
   */
  public void startPipeworksCanvas()
  {
    try
    {
      // The canvas is also a Runnable, so the game loop runs on its own thread.
      gameCanvas = new PipeworksCanvas(this);
      (new Thread(gameCanvas)).start(); // run the game on its own thread
    }
    catch (Exception e)
    {
      e.printStackTrace();
      displayFatalError(e.toString());
    }
  }
}
