import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's Headless phone inside the test JVM, with the properties of the
 * jar's manifest, and works its screens as a user does: keys, commands and list rows.
 */
class Phone
{
  static void start() throws Exception
  {
    // Records are kept in memory, and the screen is a resizable 240 by 320 device.
    Headless.main( new String[]{ "--rms", "memory", "--appclassloader", "system",
                                 "--propertiesjad", "target/classes/META-INF/MANIFEST.MF",
                                 "--resizableDevice", "240", "320", "PipeworksMidlet" } );
    // Waits until the splash has reached its SPLASH status, not just until it is shown.
    waitFor( () -> current() instanceof PipeworksSplash && ((PipeworksSplash)current()).status == PipeworksSplash.SPLASH );
  }

  // The splash without logos, then a key: the menu list.
  static void menu() throws Exception
  {
    PipeworksMidlet.restart();
    waitFor( () -> current() instanceof PipeworksSplash );
    key( PipeworksSplash.KEY_NUM1 );
    waitFor( () -> current() == PipeworksSplash.menuList );
  }

  static Displayable current()
  {
    return Display.getDisplay( PipeworksMidlet.instance ).getCurrent();
  }

  static void waitFor( BooleanSupplier condition ) throws InterruptedException
  {
    // 1000 polls of 20 ms make the 20 s named in the message.
    for( int i = 0; i < 1000 && !condition.getAsBoolean(); i++ )
    {
      Thread.sleep( 20 );
    }
    assertTrue( "waited 20 s", condition.getAsBoolean() );
  }

  static void key( int keyCode ) throws Exception
  {
    // getDeclaredMethod looks only at the screen's own class, so the screen must declare
    // keyPressed itself.
    Method keyPressed = current().getClass().getDeclaredMethod( "keyPressed", int.class );
    keyPressed.setAccessible( true );
    keyPressed.invoke( current(), keyCode );
  }

  static Object call( Displayable displayable, String name ) throws Exception
  {
    // getCommands and getCommandListener are reached through setAccessible on Displayable.
    Method method = Displayable.class.getDeclaredMethod( name );
    method.setAccessible( true );
    return method.invoke( displayable );
  }

  static void command( String label ) throws Exception
  {
    Displayable displayable = current();
    // The first command whose label matches wins, and it goes straight to the screen's listener.
    for( Object command : (Vector<?>)call( displayable, "getCommands" ) )
    {
      if( ((Command)command).getLabel().equals( label ) )
      {
        ((CommandListener)call( displayable, "getCommandListener" )).commandAction( (Command)command, displayable );
        return;
      }
    }
    fail( "no command " + label + " on " + displayable.getTitle() );
  }

  static void select( String row ) throws Exception
  {
    List list = (List)current();
    for( int i = 0; i < list.size(); i++ )
    {
      if( list.getString( i ).equals( row ) )
      {
        // Selects the row, then sends SELECT_COMMAND as an implicit list would.
        list.setSelectedIndex( i, true );
        ((CommandListener)call( list, "getCommandListener" )).commandAction( List.SELECT_COMMAND, list );
        return;
      }
    }
    fail( "no row " + row );
  }
}
