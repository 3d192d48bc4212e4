import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the portal and its gateway, which SServer talks to at its configURL. For GET or
 * POST to any path with ?func=NAME it prints the function, the Cookie header and a POST's body,
 * and answers 200 with a short text. For CONNECT host:port it connects there, answers 200 and
 * copies both ways, or answers 502 when the host can't be reached; so a second copy serves as
 * an HTTP proxy.
 * Usage: Gateway port
 */
public class Gateway implements Runnable
{
  private Socket socket;

  private Gateway(Socket socket)
  {
    this.socket = socket;
  }

  public static void main(String[] args) throws Exception
  {
    start(Integer.parseInt(args[0]));
    Thread.currentThread().join();
  }

  /* Listens on the loopback address, port 0 for any free port, and serves on a daemon thread. */
  public static ServerSocket start(int port) throws IOException
  {
    final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    System.out.println("Gateway listening on port " + server.getLocalPort());
    Thread acceptor = new Thread() {
      public void run()
      {
        try {
          while (true)
            new Thread(new Gateway(server.accept())).start();
        } catch (IOException e) {
          System.out.println("Gateway stopped: " + e);
        }
      }
    };
    acceptor.setDaemon(true);
    acceptor.start();
    return server;
  }

  /* Reads one line of the request, without its line end, byte by byte. */
  private static String readLine(InputStream in) throws IOException
  {
    StringBuffer line = new StringBuffer();
    int c;
    while ((c = in.read()) != -1 && c != '\n') {
      if (c != '\r')
        line.append((char)c);
    }
    return line.toString();
  }

  private void tunnel(String target) throws IOException
  {
    System.out.println("Gateway CONNECT " + target);
    OutputStream out = socket.getOutputStream();
    final Socket server;
    try {
      int colon = target.lastIndexOf(':');
      server = new Socket(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1)));
    } catch (Exception e) {
      System.out.println("Gateway cannot reach " + target + ": " + e);
      out.write(("HTTP/1.0 502 Bad Gateway\r\nContent-Type: text/plain\r\n\r\n" + e + "\n").getBytes("ISO-8859-1"));
      out.flush();
      return;
    }
    out.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
    out.flush();
    Thread downstream = new Thread() {
      public void run()
      {
        copy(server, socket);
      }
    };
    downstream.start();
    copy(socket, server);
  }

  /* Copies until either side closes, then closes both. */
  private static void copy(Socket from, Socket to)
  {
    byte[] buffer = new byte[8192];
    try {
      InputStream in = from.getInputStream();
      OutputStream out = to.getOutputStream();
      int n;
      while ((n = in.read(buffer)) != -1)
        out.write(buffer, 0, n);
    } catch (IOException e) {
    }
    try {
      from.close();
      to.close();
    } catch (IOException e) {
    }
  }

  public void run()
  {
    try {
      InputStream in = socket.getInputStream();
      String[] request = readLine(in).split(" ");
      String cookie = null;
      int length = 0;
      String header;
      while ((header = readLine(in)).length() > 0) {
        String name = header.substring(0, header.indexOf(':')).trim();
        String value = header.substring(header.indexOf(':') + 1).trim();
        if (name.equalsIgnoreCase("Cookie"))
          cookie = value;
        else if (name.equalsIgnoreCase("Content-Length"))
          length = Integer.parseInt(value);
      }
      if (request[0].equals("CONNECT")) {
        tunnel(request[1]);
        return;
      }
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      for (int i = 0; i < length; i++)
        body.write(in.read());

      String func = null;
      int index = request[1].indexOf("func=");
      if (index >= 0) {
        func = request[1].substring(index + 5);
        if (func.indexOf('&') >= 0)
          func = func.substring(0, func.indexOf('&'));
      }
      System.out.println("Gateway " + request[0] + " func=" + func + " Cookie: " + cookie
                         + (request[0].equals("POST") ? " body: " + body.toString("ISO-8859-1") : ""));
      String text = "OK " + func + "\n";
      OutputStream out = socket.getOutputStream();
      out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + text.length()
                 + "\r\n\r\n" + text).getBytes("ISO-8859-1"));
      out.flush();
    } catch (Exception e) {
      System.out.println("Gateway request failed: " + e);
    } finally {
      try {
        socket.close();
      } catch (IOException e) {
      }
    }
  }
}
