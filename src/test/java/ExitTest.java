import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
  // The phone's launcher takes over from the ended MIDlet.
  @Test
  public void exitEndsTheMidlet() throws Exception
  {
    Phone.start();
    Phone.menu();
    Phone.select( Local.get( Local.MENU_EXIT ) );
    Phone.waitFor( () -> !(MIDletBridge.getCurrentMIDlet() instanceof PipeworksMidlet) );
  }
}
