// Stand-in for the game's score server, which can't be had here. It keeps the uploaded scores in
// memory, per game id and best first, and answers both requests with the table the game reads.
// Start it with `java stubs/ScoreServer.java <port>`; the game reaches it as its HTTP proxy.
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer
{
  static final byte[] KEY = "SCORE_SERVER_KEY".getBytes();

  record Entry( String name, int score, String platform )
  {
  }

  static final Map<Integer, List<Entry>> tables = new HashMap<>();

  public static void main( String[] args ) throws Exception
  {
    HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", Integer.parseInt( args[0] ) ), 0 );
    server.createContext( "/", ScoreServer::handle );
    server.start();
    System.out.println( "score server listening on " + args[0] );
  }

  static synchronized void handle( HttpExchange exchange ) throws java.io.IOException
  {
    byte[] body = exchange.getRequestBody().readAllBytes();
    for( int i = 0; i < body.length; i++ )
    {
      body[i] ^= KEY[i % KEY.length];
    }

    ByteArrayOutputStream answer = new ByteArrayOutputStream();
    int code = 200;
    try
    {
      DataInputStream in = new DataInputStream( new ByteArrayInputStream( body ) );
      int action = in.readInt();
      List<Entry> table = tables.computeIfAbsent( in.readInt(), id -> new ArrayList<>() );
      in.readInt(); // the portal id
      Entry upload = null;
      if( action == 1 )
      {
        in.readUTF(); // the game's name
        String name = in.readUTF();
        int score = in.readInt();
        in.readUTF(); // the game's version
        upload = new Entry( name, score, String.valueOf( exchange.getRequestHeaders().getFirst( "ms-ua" ) ) );
      }
      else if( action != 2 )
      {
        throw new IllegalArgumentException( "unknown action " + action );
      }

      // The first field is the size of the table asked for.
      String[] fields = new String[in.readByte()];
      for( int i = 0; i < fields.length; i++ )
      {
        fields[i] = in.readUTF();
      }
      int size = Integer.parseInt( fields[0] );

      if( upload != null )
      {
        table.add( upload );
        table.sort( ( a, b ) -> b.score() - a.score() );
      }

      DataOutputStream out = new DataOutputStream( answer );
      int count = Math.min( size, table.size() );
      out.writeByte( count );
      for( Entry entry : table.subList( 0, count ) )
      {
        out.writeUTF( entry.name() );
        out.writeInt( entry.score() );
        out.writeUTF( entry.platform() );
      }
    }
    catch( Exception e )
    {
      answer.reset();
      code = 400;
    }

    exchange.sendResponseHeaders( code, answer.size() == 0 ? -1 : answer.size() );
    exchange.getResponseBody().write( answer.toByteArray() );
    exchange.close();
  }
}
