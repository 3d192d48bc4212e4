/*
 * A static block sends System.out both to the console and to a buffer, and starts one Gateway as
 * the portal. Each Host then collects parameters through set and rule and drives one SServer
 * through setStub, init, start, stop and destroy.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Hashtable;

/**
 * Drives SServer as the browser does, with parameters named without regard to case, and keeps
 * what is printed on standard output (the applet's, the page bridge's and the portal's).
 */
class Host implements AppletStub
{
  static ByteArrayOutputStream printed = new ByteArrayOutputStream();
  static int portalPort;

  Hashtable params = new Hashtable();
  SServer applet;

  static {
    final PrintStream original = System.out;
    // Each byte goes both to the real output and to printed. printed() takes the same lock, so
    // reading does not race with the threads that print.
    System.setOut(new PrintStream(new OutputStream() {
      public void write(int b)
      {
        original.write(b);
        synchronized (printed) {
          printed.write(b);
        }
      }
    }, true));
    try {
      // One Gateway on a free port serves as the portal for every test; its port goes into each
      // configURL.
      portalPort = Gateway.start(0).getLocalPort();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  static String printed()
  {
    synchronized (printed) {
      return printed.toString();
    }
  }

  Host set(String name, Object value)
  {
    // "" + value turns numbers into text, so rule(0, "echo", 0, ...) stores listenport_0 as "0".
    params.put(name.toLowerCase(), "" + value);
    return this;
  }

  Host rule(int i, String name, int listenPort, String serverHost, int serverPort)
  {
    // Sets the five per-rule parameters with the suffix _i; every rule gets the same cipher.
    return set("ruleName_" + i, name).set("listenPort_" + i, listenPort)
      .set("serverHost_" + i, serverHost).set("serverPort_" + i, serverPort)
      .set("cipher_" + i, "TLS_AES_128_GCM_SHA256");
  }

  /**
   * Defaults for every test: the portal's config URL, a session cookie and no port warning.
   */
  Host()
  {
    set("configURL", "http://localhost:" + portalPort + "/portal/NetletConfig");
    set("cookiename", "portalSession").set("sessionID", "s1").set("doPortWarning", "false");
  }

  SServer start()
  {
    applet = new SServer();
    // The stub must be set before init, since the applet reads its parameters through the stub.
    applet.setStub(this);
    applet.init();
    applet.start();
    return applet;
  }

  void end()
  {
    applet.stop();
    applet.destroy();
  }

  public boolean isActive()
  {
    return true;
  }

  public URL getDocumentBase()
  {
    return null;
  }

  public URL getCodeBase()
  {
    return null;
  }

  public String getParameter(String name)
  {
    return (String)params.get(name.toLowerCase());
  }

  public AppletContext getAppletContext()
  {
    return null;
  }

  public void appletResize(int width, int height)
  {
  }
}
