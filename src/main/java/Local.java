/*
 * Holds the game's localized strings, loaded once from a resource into a static array and indexed
 * by the integer ids declared here. init must run before any get. get returns the string for an
 * id, and its argument form fills %U placeholders in order using replace.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public class Local
{
    /**
     * The ids are consecutive indices into text, so their order must match the order of the
     * strings in the resource file.
     */
    public static final int MENU_TITLE				= 0;
    public static final int MENU_NEW_GAME			= (MENU_TITLE + 1);
    public static final int MENU_HIGHSCORE			= (MENU_TITLE + 2);
    public static final int MENU_ONLINE_HIGHSCORE	= (MENU_TITLE + 3);
    public static final int MENU_SETTINGS			= (MENU_TITLE + 4);
    public static final int MENU_HELP				= (MENU_TITLE + 5);
    public static final int MENU_ABOUT				= (MENU_TITLE + 6);
    public static final int MENU_EXIT				= (MENU_TITLE + 7);
    public static final int MENU_CONTINUE			= (MENU_TITLE + 8);
    public static final int MENU_FAST_FORWARD       = (MENU_TITLE + 9);
    public static final int MENU_OK                 = (MENU_TITLE + 10);
    public static final int MENU_CANCEL             = (MENU_TITLE + 11);
    public static final int MENU_BACK               = (MENU_TITLE + 12);
    public static final int HELP_TEXT               = (MENU_TITLE + 13);
    public static final int ABOUT_TEXT              = (MENU_TITLE + 14);
    public static final int MENU_MUSIC_OPTION       = (MENU_TITLE + 15);
    public static final int MENU_SOUND_OPTION       = (MENU_TITLE + 16);
    public static final int MENU_VIBRATE_OPTION     = (MENU_TITLE + 17);
    public static final int NEW_HIGHSCORE_ENTRY     = (MENU_TITLE + 18);
    public static final int GOT_NEW_HIGHSCORE_TITLE = (MENU_TITLE + 19);
    public static final int GOT_NEW_HIGHSCORE       = (MENU_TITLE + 20);
    public static final int HIGHSCORE_UPLOAD       	= (MENU_TITLE + 21);
    public static final int UPLOAD_SCORE			= (MENU_TITLE + 22);
    public static final int UPLOAD_SCORE_RETRY		= (MENU_TITLE + 23);
    public static final int UPLOAD_SCORE_WAIT		= (MENU_TITLE + 24);
    public static final int RETRIEVE_HIGHSCORE_WAIT	= (MENU_TITLE + 25);
    public static final int RETRIEVE_HIGHSCORE_FAIL	= (MENU_TITLE + 26);
    public static final int LOCAL               	= (MENU_TITLE + 27);
    public static final int ONLINE              	= (MENU_TITLE + 28);

    public static final int LEVEL                 		= (MENU_TITLE + 29);
    public static final int HOW_MANY_PIPES_LEFT         = (MENU_TITLE + 30);
    public static final int GAMEOVER                    = (MENU_TITLE + 31);
    public static final int PAUSE                       = (MENU_TITLE + 32);
    public static final int YOU_HAVE_FAILED             = (MENU_TITLE + 33);
    public static final int LOADING        				= (MENU_TITLE + 34);
    public static final int LEVEL_CLEARED        		= (MENU_TITLE + 35);
    public static final int HELP_TEXT_3650        		= (MENU_TITLE + 36);
    public static final int HELP_TEXT_T610        		= (MENU_TITLE + 37);
    public static final int HELP_TEXT_E330        		= (MENU_TITLE + 38);
    public static final int HELP_TEXT_A925        		= (MENU_TITLE + 39);

    public static final int MENU_CLEAR        		= (MENU_TITLE + 40);
    public static final int PRESS_STAR_KEY     		= (MENU_TITLE + 41);

    /**
     * Only records itself in instance, which gives init an object whose getClass can load the
     * resource.
     */
    public Local() {
        instance =this;
    }

    public static Local instance = null;
    public static String[] text;

    public static int init( final String name ) throws Exception {
        new Local();

        // Read strings
        text = null;
        InputStream strResourceStream    = Local.instance.getClass().getResourceAsStream( name );

        DataInputStream dataStream    = new DataInputStream( strResourceStream );
        // Resource format: a count as a 4-byte int, then that many strings in the format written
        // by DataOutputStream.writeUTF.
        text = new String[ dataStream.readInt() ];
        for (int count = 0; count < text.length; ++count) 
            text[count] = dataStream.readUTF();                
        
        dataStream.close();

        // Returns how many strings were read.
        return text.length;
    }

    public static String get( final int resourceId )
    {
        // Ids at or past the table size give a "No text: " marker followed by the id instead of
        // throwing.
        if (resourceId < text.length)
            return text[ resourceId ];
        else
            return "No text: " +resourceId;
    }

    public static String get( int resourceId, String[] args )
    {
        String tmp = get( resourceId );
        // Each argument replaces the first %U still present, so arguments fill placeholders left
        // to right: "Level %U of %U" with {"2", "5"} gives "Level 2 of 5". Arguments left over
        // once no %U remains change nothing.
        if (args.length == 1)
            tmp =replace(tmp, "%U", args[0] );
        else
            for (int count = 0; count < args.length; ++count)
                tmp =replace(tmp, "%U", args[count] );
        return tmp;
    }

    // Replaces only the first occurrence of pattern
    public static String replace( String str, String pattern, String replace) {
        int e = 0;
        String result = "";

        int change = 0;
        // When pattern is absent, change stays 0 and str itself is returned.
        if ((e = str.indexOf( pattern )) >= 0) {
            result = str.substring(0, e)
            +replace
            +str.substring(e + pattern.length());
            change = 1;
        }
        return change != 0 ? result : str;
    }
}
