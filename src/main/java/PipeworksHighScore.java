import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Canvas for the LOCAL and GLOBAL score tables; the first index of highScores and highScoreNames
 * is the table type, the second is the rank from 0 (best) to NUM_HIGHSCORES-1.
 */
public class PipeworksHighScore extends Canvas
                              implements CommandListener, HttpConnectorListener
{
  //-----------------------------------------------------------------
  // CONSTANTS
  //-----------------------------------------------------------------  
  public static final byte LOCAL = 0;
  /**
   * LOCAL and GLOBAL index the outer arrays directly, so they must stay 0 and 1.
   */
  public static final byte GLOBAL = 1;

  // position of the high score type caption
  public static final byte TYPE_DRAW_X = 100,
                           TYPE_DRAW_Y = -2;

  public final String HIGHSCORE_SERVER_URL =
      "http://leaderboard.example/highstore/up";

  // game name sent to the high score server
  public final String HIGHSCORE_SERVER_GAME_NAME = "Pipeworks";

  // default game and portal ids
  public final int DEFAULT_GAME_ID = 5;
  public final int DEFAULT_PORTAL_ID = 1;

  public int portalId = DEFAULT_PORTAL_ID;
  public int gameId = DEFAULT_GAME_ID;

  // the record store
  public final String highScoreRSName = "Pipeworks HighScore";

  // default player name
  public final String defaultName = Local.get(Local.NEW_HIGHSCORE_ENTRY);

  // number of high scores
  public final int NUM_HIGHSCORES = 14;
  
  //-----------------------------------------------------------------
  // DATA
  //-----------------------------------------------------------------
  private Command nameInputConfirmCommand = new Command(Local.get(Local.MENU_OK), Command.BACK, 1);

  private Command uploadOkCommand = new Command(Local.get(Local.MENU_OK), Command.BACK, 1);
  private Command uploadCancelCommand = new Command(Local.get(Local.MENU_CANCEL), Command.SCREEN, 1);

  private Command blankBackCommand = new Command("  ", Command.BACK, 1);
  public Displayable previousDisplayable = null;

  public static int highScoreUpload = 1;

  // for X amount of high scores (14)
  // a bag of keys (the score) and values (the player name)
  // that we sort when we see a new highscore
  // and then we regurgitate it back as the players keep scoring high
  public String[][] highScoreNames;
  public int[][] highScores;

  // the owning midlet
  public PipeworksMidlet pipeworksMidlet;

  // index in to the high score array
  public int newHighScoreIndex;

  // where the user can input his name
  public TextField userInputName;

  // the default name (or last inputted name)
  public String inputtedName = "";

  // the 'high score' panel image
  public Image highScorePanelImage;

  // the panel tile image
  public DeviceImage tileImage;

  // either shows LOCAL high score page or
  // GLOBAL high score page
  public byte displayedType;

  public Display theDisplay;
  public Image anyKeyImage;
  public final boolean USESOUND = true;

  //-----------------------------------------------------------------
  // CONSTRUCTORS
  //-----------------------------------------------------------------
  public PipeworksHighScore(PipeworksMidlet pipeworksMidlet) throws Exception
  {
    this.setFullScreenMode(true);
    this.pipeworksMidlet = pipeworksMidlet;

    theDisplay = Display.getDisplay(this.pipeworksMidlet);
    alertBackCommand = new Command(Local.get(Local.MENU_BACK), Command.BACK, 1);

    // see if theres any predefine game
    // or portal id's here
    String tmpId = "";
    // A bad ms-gameId throws before ms-portalId is read, so both keep their defaults.
    try
    {
      // try to read from descriptor file
      tmpId = pipeworksMidlet.getAppProperty("ms-gameId");
      if(tmpId != null)
      {
        gameId = Integer.parseInt(tmpId.trim());
      }

      // try to read from descriptor file
      tmpId = pipeworksMidlet.getAppProperty("ms-portalId");
      if(tmpId != null)
      {
        portalId = Integer.parseInt(tmpId.trim());
      }
    }
    catch(Exception e)
    {
      // do nothing, use default value
    }

    // init high score arrays
    highScoreNames = new String[2][NUM_HIGHSCORES];
    highScores = new int[2][NUM_HIGHSCORES];

    // make imagery
    anyKeyImage = Image.createImage("/images/anykey.png");

    // for tiles
    Image img;
    img = Image.createImage("/images/bgtiles.png");
    tileImage = new DeviceImage(img, 0, 0, 24, 24);
    img = null;

    // the high score panel
    highScorePanelImage = Image.createImage("/images/hiscore_panel.png");

    // defaults for name
    for (int j = 0; j < NUM_HIGHSCORES; j++)
    {
      highScores[LOCAL][j] = 0; highScoreNames[LOCAL][j] = defaultName;
      highScores[GLOBAL][j] = 0; highScoreNames[GLOBAL][j] = defaultName;
    }

    RecordStore r;
    r = null;
    // The store must hold exactly one record; no records or several records both cause a rebuild
    // with default entries.
    try
    {
      // open it
      r = RecordStore.openRecordStore(highScoreRSName, true);

      // empty?
      if (r.getNumRecords() != 1)
      {
        // close then delete then reopen
        r.closeRecordStore();
        r = null;
        // The store is closed above because it cannot be deleted while open.
        RecordStore.deleteRecordStore(highScoreRSName);
        r = RecordStore.openRecordStore(highScoreRSName, true);

        // create an "empty" high score table
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(os);

        // Record layout: NUM_HIGHSCORES pairs of (int score, UTF name), then one UTF last-entered
        // name. Reads and rewrites must follow this order.
        for (int j = 0; j < NUM_HIGHSCORES; j++)
        {
          highScores[LOCAL][j] = 0;
          highScoreNames[LOCAL][j] = defaultName;
          dos.writeInt(0);
          dos.writeUTF(defaultName);
        }

        // write the player name which updates once
        // a new highscore is added
        dos.writeUTF(inputtedName);

        // write to r
        byte[] b = os.toByteArray();
        // The first record added to a fresh store gets id 1, which getRecord(1) and setRecord(1,
        // ...) depend on.
        r.addRecord(b, 0, b.length);
        r.closeRecordStore();
        r = null;
        b = null;
      }
      else
      {
        // there is a record, load it
        ByteArrayInputStream is = new ByteArrayInputStream(r.getRecord(1));
        DataInputStream dis = new DataInputStream(is);

        // read the high scores
        for (int j = 0; j < NUM_HIGHSCORES; j++)
        {
          // A truncated record throws partway through, so later slots keep the defaults set above.
          highScores[LOCAL][j] = dis.readInt();
          highScoreNames[LOCAL][j] = dis.readUTF();
        }

        // read the "default" player name
        inputtedName = dis.readUTF();

        r.closeRecordStore();
        r = null;
        is = null; dis = null;
      }
    }
    catch (Exception e)
    {
      // On any failure the table stays in memory only, with whatever values were set before the
      // error.
      System.out.println(e.toString());
      e.printStackTrace();
    }
  }

  //-----------------------------------------------------------------
  // METHODS
  //-----------------------------------------------------------------
  public void initHighScoreUpload()
  {
    Form form = new Form(Local.get(Local.HIGHSCORE_UPLOAD));
    form.append(Local.get(Local.UPLOAD_SCORE));
    form.addCommand(uploadCancelCommand);
    form.addCommand(uploadOkCommand);
    form.setCommandListener(this);
    theDisplay.setCurrent(form);
  }

  public Displayable alertBackDisplayable;
  
  /**
   * showAlert
   *
   * shows a generic alert from the highscore
   * selection
   *
   */
  public void showAlert(String title, String msg, Displayable back)
  {
    alertBackDisplayable = back;

    Form form = new Form(title);
    form.append(msg);
    form.setCommandListener(this);
    form.addCommand(blankBackCommand);
    form.addCommand(alertBackCommand);
    theDisplay.setCurrent(form);
  }

  public Command alertBackCommand;

  /**
   * commandAction
   *
   * handle events from the command listener
   *
   */
  public void commandAction(Command c, Displayable d)
  {
    if (c == nameInputConfirmCommand) // pushed ok after name input
    {
      RecordStore r = null;
      try
      {
        // save name
        // update score board
        inputtedName = userInputName.getString();
        // processNewScore has already shifted the table and stored the score, so only the name is
        // filled in here.
        highScoreNames[LOCAL][newHighScoreIndex] = inputtedName;

        // resave the record store
        r = RecordStore.openRecordStore(highScoreRSName, true);

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(os);

        // The whole table is rewritten in the constructor's layout; the score is saved only when
        // this confirm command arrives.
        for (byte i = 0; i < NUM_HIGHSCORES; ++i)
        {
          dos.writeInt(highScores[LOCAL][i]);
          dos.writeUTF(highScoreNames[LOCAL][i]);
        }

        dos.writeUTF(inputtedName);

        byte[] b = os.toByteArray();
        r.setRecord(1, b, 0, b.length);
        r.closeRecordStore();
        os = null; dos = null; b = null; r = null;
      }
      catch (Exception e)
      {
        // if any of that failed
        System.out.println(e.toString());
        e.printStackTrace();
        try
        {
          if (r != null)
          {
            r.closeRecordStore();
          }
        }
        catch (Exception closeFailure)
        {
        }
      }

      // When highScoreUpload is 1 the player is offered an upload; otherwise the local table is
      // shown.
      if (highScoreUpload == 1)
      {
        initHighScoreUpload();
      }
      else
      {
        theDisplay.setCurrent(this);
      }
    }
    else if (c == uploadOkCommand)
    {
      // This is set before the request so the canvas shows the GLOBAL page once results arrive.
      displayedType = GLOBAL;

      Form form = new Form(Local.get(Local.HIGHSCORE_UPLOAD));
      form.append(Local.get(Local.UPLOAD_SCORE_WAIT));
      form.setCommandListener(this);
      theDisplay.setCurrent(form);

      // upload the high score
      String[] fields = new String[1];
      // The server is sent the table size as text.
      fields[0] = "" + NUM_HIGHSCORES;
      new HttpConnector(
          this,
          HIGHSCORE_SERVER_URL,
          HIGHSCORE_SERVER_GAME_NAME, highScoreNames[LOCAL][newHighScoreIndex],
          "", highScores[LOCAL][newHighScoreIndex],
          gameId, HttpConnector.UPLOAD_AND_RETURN_SCORELIST,
          portalId, fields);
    }
    else if (c == uploadCancelCommand)
    {
      // JUST DISPLAY LOCAL PAGE
      displayedType = LOCAL;
      theDisplay.setCurrent(this);
    }
    else if (c == alertBackCommand)
    {
      theDisplay.setCurrent(alertBackDisplayable);
    }
  }

  /**
   * paint
   *
   * paints the canvas and high scores
   *
   */
  public void paint(Graphics g)
  {
    //==================================================
    // figure it out b4 hand, for faster tile rendering
    int x = 2, y = highScorePanelImage.getHeight()+10;

    // The clip is reset so the full canvas is repainted, whatever clip was passed in.
    g.setClip(0, 0, getWidth(), getHeight());
    g.drawImage(highScorePanelImage, 0, 0, Graphics.TOP | Graphics.LEFT);

    // Tile counts round up so partial tiles cover the edges. For example, a width of 176 with
    // 24-pixel tiles gives 7 remainder 8, so 8 columns.
    int width = tileImage.getWidth(), height = tileImage.getHeight(),
        tiles_x = getWidth()/width, tiles_y = (getHeight()-highScorePanelImage.getHeight())/height;

    if (getWidth()%width != 0) tiles_x += 1;
    if ((getHeight()-highScorePanelImage.getHeight())%height != 0) tiles_y += 1;

    // tile the background below the panel
    int pos_x = 0, pos_y;

    for (int i = 0; i < tiles_x; i++)
    {
      pos_y = highScorePanelImage.getHeight();
      for (int j = 0; j < tiles_y; j++)
      {
        tileImage.drawImage(g, pos_x, pos_y);
        pos_y += height;
      }

      pos_x += width;
    }

    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));

    //------------------------------------------------------------
    // show "global" or "local" high score depending on which button
    // they pushed
    g.setColor(0xFFFFFFFF);
    // displayedType also indexes the arrays below, so it must be LOCAL or GLOBAL.
    if (displayedType==LOCAL)
      g.drawString(Local.get(Local.LOCAL), TYPE_DRAW_X, TYPE_DRAW_Y, Graphics.TOP | Graphics.LEFT);
    else if (displayedType==GLOBAL)
      g.drawString(Local.get(Local.ONLINE), TYPE_DRAW_X, TYPE_DRAW_Y, Graphics.TOP | Graphics.LEFT);

    // draw the high scores
    g.setColor(0xFF000000);
    for (byte j = 0; j < NUM_HIGHSCORES; ++j)
    {
      // numbered names
      g.drawString((""+(j+1))+". "+highScoreNames[displayedType][j], x+1, y, Graphics.TOP | Graphics.LEFT);

      // values right justified
      g.drawString(highScores[displayedType][j]+"", getWidth()-x-1, y, Graphics.TOP | Graphics.RIGHT);
      // Rows are 18 pixels apart, so 14 rows take 252 pixels below the panel.
      y += 18;
    }

    g.drawImage(anyKeyImage, getWidth()/2, getHeight()-anyKeyImage.getHeight(), Graphics.TOP | Graphics.HCENTER);
  }

  /**
   * processNewScore
   *
   * see if value is enough to add to high score,
   * if it is enough, then the player inputted name is invoked
   * by a form
   *
   * returns false if not a new high score, true otherwise
   *
   */
  public boolean processNewScore(int value, Displayable back)
  {
    previousDisplayable = back;

    // The scan runs from the best slot down. A score must be strictly greater, so on a tie the
    // older entry stays above.
    for (byte j = 0; j < NUM_HIGHSCORES; ++j)
    {
      if (value > highScores[LOCAL][j])
      {
        // sort
        for(byte k = (NUM_HIGHSCORES-1); k > j; k--)
        {
          highScores[LOCAL][k] = highScores[LOCAL][k-1];
          highScoreNames[LOCAL][k] = highScoreNames[LOCAL][k-1];
        }

        // good to go!
        newHighScoreIndex = j;
        highScores[LOCAL][j] = value;

        // get new high scorer
        Form form = new Form(Local.get(Local.GOT_NEW_HIGHSCORE_TITLE));
        // These fill the placeholders in string 20: the 1-based rank and the score.
        String[] temp = {
            "" + (j + 1), "" + value};
        // The field is pre-filled with the last name entered and limited to 10 characters.
        userInputName = new TextField(Local.get(Local.GOT_NEW_HIGHSCORE, temp), inputtedName, 10,
                                      TextField.ANY);
        form.append(userInputName);
        form.addCommand(nameInputConfirmCommand);
        form.addCommand(blankBackCommand);
        form.setCommandListener(this);
        theDisplay.setCurrent(form);

        // This returns before the name is confirmed; commandAction later saves the name and the
        // table.
        return true;
      }
    }
    return false;
  }

  /**
   * displayHighScore
   *
   * this displays the type of high score
   *
   */
  public void displayHighScore(byte type, Displayable back)
  {
    displayedType = type;
    previousDisplayable = back;

    if (displayedType == GLOBAL)
    {

      // GET THE GLOBAL HIGH SCORES
      Form form = new Form(Local.get(Local.MENU_ONLINE_HIGHSCORE));
      form.append(Local.get(Local.RETRIEVE_HIGHSCORE_WAIT));
      theDisplay.setCurrent(form);
      String[] fields = new String[1];
      fields[0] = "" + NUM_HIGHSCORES;

      new HttpConnector(
          this,
          HIGHSCORE_SERVER_URL,
          HIGHSCORE_SERVER_GAME_NAME,
          "",
          "",
          0,
          gameId,
          HttpConnector.RETURN_SCORELIST,
          portalId,
          fields);
    }
    else
    {
      theDisplay.setCurrent(this);
    }
  }

  /**
   * keyPressed
   *
   * catches key events
   *
   */
  protected void keyPressed(int keyCode)
  {
    // Any key leaves the table and goes back to the screen given by the last caller.
    theDisplay.setCurrent(previousDisplayable); // back to the previous screen
  }

  /**
   * handleConnectorEvent
   *
   * catches the connector event (mostly when the score
   * submission completes)
   *
   */
  public void handleConnectorEvent(int requestType, int responseCode, byte[] responseData)
  {
    try
    {
      int i;
      // Only SCORES_LIST_OK counts as success. Any other response code, or a parse exception, falls
      // through to the failure handling below.
      switch (responseCode)
      {
        case HttpConnector.SCORES_LIST_OK: // top scores received
          {
            DataInputStream dis = new DataInputStream(new
                ByteArrayInputStream(responseData));
            // The count is a signed byte. Values above NUM_HIGHSCORES are clamped, and negative
            // ones read no rows. Rows past the count keep their old values.
            byte amt = dis.readByte();

            // assign all the data
            if (amt > NUM_HIGHSCORES)// avoid out of range errors in the event of server error
            {
              amt = NUM_HIGHSCORES;
            }

            for (i = 0; i < amt; ++i)
            {
              highScoreNames[GLOBAL][i] = dis.readUTF();
              highScores[GLOBAL][i] = dis.readInt();
              // Each server entry is name, score, platform; the platform is read only to move past
              // it.
              dis.readUTF(); // JUST READ THE PLATFORM
            }

            // draw
            theDisplay.setCurrent(this);
            // Returning here skips the failure screens below.
            return;
          }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    // related to posting data or getting top score data
    if (requestType == HttpConnector.RETURN_SCORELIST)
    {
      showAlert(Local.get(Local.MENU_ONLINE_HIGHSCORE), Local.get(Local.RETRIEVE_HIGHSCORE_FAIL), previousDisplayable);

    }
    else
    {
      Form form = new Form(Local.get(Local.HIGHSCORE_UPLOAD));

      form.append(Local.get(Local.UPLOAD_SCORE_RETRY));
      form.addCommand(uploadOkCommand);
      form.addCommand(uploadCancelCommand);
      form.setCommandListener(this);
      theDisplay.setCurrent(form);
    }
  }
}
