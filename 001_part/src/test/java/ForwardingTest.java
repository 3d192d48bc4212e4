/*
 * Runs end-to-end forwarding tests. A shared echo server serves as the rule's server, Host starts
 * the applet with one rule pointing at it, and each test connects to the rule's local port and
 * checks that the text comes back unchanged. The captured standard output shows which CONNECT
 * requests the Gateway saw and what the applet logged. Each test's applet is ended in end, unless
 * the test ended it itself and cleared host.applet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

public class ForwardingTest
{
  /**
   * One echo server for the whole class, bound to any free loopback port.
   */
  private static int echoPort = echoServer();
  private Host host = new Host();

  @After
  public void end()
  {
    if (host.applet != null)
      host.end();
  }

  static int echoServer()
  {
    try {
      final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
      Thread acceptor = new Thread() {
        public void run()
        {
          try {
            while (true) {
              // Each connection gets its own thread, so several clients can be echoed at once.
              final Socket socket = server.accept();
              new Thread() {
                public void run()
                {
                  try {
                    InputStream in = socket.getInputStream();
                    OutputStream out = socket.getOutputStream();
                    int c;
                    // Echoes byte by byte until the client closes, then closes its own side.
                    while ((c = in.read()) != -1)
                      out.write(c);
                    socket.close();
                  } catch (IOException e) {
                  }
                }
              }.start();
            }
          } catch (IOException e) {
          }
        }
      };
      acceptor.setDaemon(true);
      acceptor.start();
      return server.getLocalPort();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  static Socket connect(SServer applet) throws IOException
  {
    // Connects to the first local port of rule "echo", taken from the client port map.
    Socket client = new Socket(InetAddress.getLoopbackAddress(), SServerTest.port(applet, "echo", 0));
    // A 10 second read timeout turns a stalled tunnel into a failed test instead of a hang.
    client.setSoTimeout(10000);
    return client;
  }

  static String echo(Socket client, String text) throws IOException
  {
    client.getOutputStream().write(text.getBytes("ISO-8859-1"));
    // Reads exactly as many bytes as were sent, or fewer if the stream ends; in ISO-8859-1, one
    // char is one byte.
    byte[] back = new byte[text.length()];
    int n = 0;
    while (n < back.length) {
      int r = client.getInputStream().read(back, n, back.length - n);
      if (r == -1)
        break;
      n += r;
    }
    return new String(back, 0, n, "ISO-8859-1");
  }

  @Test
  public void connectionsReachTheServerThroughTheGateway() throws Exception
  {
    SServer applet = host.set("numParms", 1).rule(0, "echo", 0, "localhost", echoPort).start();
    Socket one = connect(applet);
    Socket two = connect(applet);
    // Interleaving two open connections shows that each one has its own tunnel.
    assertEquals("first\n", echo(one, "first\n"));
    assertEquals("second\n", echo(two, "second\n"));
    assertEquals("first again\n", echo(one, "first again\n"));
    // The gateway must have received a CONNECT for the echo server.
    assertTrue(Host.printed().indexOf("Gateway CONNECT localhost:" + echoPort) >= 0);
    host.end();
    // Clearing applet keeps end from ending it a second time.
    host.applet = null;
    // release closed the tunnels, so both local connections now read end of stream.
    assertEquals(-1, one.getInputStream().read());
    assertEquals(-1, two.getInputStream().read());
  }

  @Test
  public void connectionsGoThroughTheProxy() throws Exception
  {
    // A second Gateway on a free port acts as the proxy.
    int proxyPort = Gateway.start(0).getLocalPort();
    SServer applet = host.set("proxyHost", "localhost").set("proxyPort", proxyPort)
      .set("numParms", 1).rule(0, "echo", 0, "localhost", echoPort).start();
    Socket client = connect(applet);
    assertEquals("via proxy\n", echo(client, "via proxy\n"));
    // Through the proxy, the first CONNECT targets the portal's port, which is taken from
    // configURL.
    assertTrue(Host.printed().indexOf("Gateway CONNECT localhost:" + Host.portalPort) >= 0);
  }

  @Test
  public void refusedServerClosesTheLocalConnection() throws Exception
  {
    // Binding and then closing a socket gives a port that nothing listens on.
    ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    int deadPort = closed.getLocalPort();
    closed.close();
    SServer applet = host.set("numParms", 1).rule(0, "echo", 0, "localhost", deadPort).start();
    Socket client = connect(applet);
    // The failed CONNECT closes the local connection, so read gives end of stream.
    assertEquals(-1, client.getInputStream().read());
    assertTrue(Host.printed().indexOf("Netlet unable to reach localhost:" + deadPort + " for rule echo") >= 0);
  }

  @Test
  public void portWarningShowsOnlyWhenAsked() throws Exception
  {
    SServer applet = host.set("numParms", 1).rule(0, "echo", 0, "localhost", echoPort).start();
    // Host sets doPortWarning to "false" by default, so no warning dialog may be showing.
    assertEquals("quiet\n", echo(connect(applet), "quiet\n"));
    Window[] windows = Window.getWindows();
    for (int i = 0; i < windows.length; i++)
      assertTrue(!(windows[i] instanceof PortWarnDialog) || !windows[i].isShowing());
    host.end();

    // Parameter names are stored in lower case, so this "true" replaces the default "false".
    host = new Host().set("doPortWarning", "true").set("numParms", 1).rule(0, "echo", 0, "localhost", echoPort);
    applet = host.start();
    assertEquals("warned\n", echo(connect(applet), "warned\n"));
    // Polls for up to about 5 seconds, since the dialog is shown from the connection's thread.
    Window dialog = SServerTest.showing(PortWarnDialog.class);
    assertNotNull(dialog);
    assertTrue(SServerTest.labels(dialog).indexOf("localhost:" + echoPort) >= 0);
    dialog.setVisible(false);
  }
}
