/*
 * Reads the browser's HTTP or SSL proxy host and port from its preferences by evaluating
 * JavaScript in the applet's page through JSObject. initialize must succeed first, since it
 * enables the privilege to read preferences. readProxySettings then fills the fields that the
 * getters return, and getProxyType can be asked on its own. Any preference that can't be read
 * becomes a default: an empty host, port 0 or type 3.
 */
import netscape.javascript.JSObject;

/**
 * The browser's own proxy preferences, read through the page.
 */
public class NetscapeProxy
{
  private SServer applet;
  private String proxyHost = "";
  private int proxyPort = 0;

  public NetscapeProxy(SServer applet)
  {
    this.applet = applet;
  }

  /* Asks for the right to read the browser's preferences. */
  public boolean initialize()
  {
    try {
      // Index 2 selects "UniversalPreferencesRead" in BrowserEnv's list of targets.
      PrivilegedCall call = SServer.browserEnv.getPrivilegedCall(2);
      call.getMethod().invoke(null, call.getArguments());
      return true;
    } catch (Exception e) {
      System.out.println("Netlet unable to read browser preferences: " + e);
      return false;
    }
  }

  private Object preference(String name)
  {
    try {
      // Evaluates navigator.preference('name') in the page's window; any failure is printed and
      // gives null.
      return JSObject.getWindow(applet).eval("navigator.preference('" + name + "')");
    } catch (Exception e) {
      System.out.println("Netlet unable to read preference " + name + ": " + e);
      return null;
    }
  }

  /* network.proxy.type, 3 (no proxy) when it can't be read. */
  public int getProxyType()
  {
    try {
      // A null preference throws from toString, and that is caught here like a non-numeric value.
      return Integer.parseInt(preference("network.proxy.type").toString());
    } catch (Exception e) {
      return 3;
    }
  }

  public void readProxySettings()
  {
    // The gateway's protocol picks the preferences: "https" reads the ssl pair, and anything else
    // reads the http pair.
    boolean secure = "https".equals(SServer.getGatewayProtocol());
    Object host = preference(secure ? "network.proxy.ssl" : "network.proxy.http");
    Object port = preference(secure ? "network.proxy.ssl_port" : "network.proxy.http_port");
    proxyHost = (host == null) ? "" : host.toString();
    try {
      // A null port throws from toString and is caught like a non-numeric port, so both give 0.
      proxyPort = Integer.parseInt(port.toString());
    } catch (Exception e) {
      proxyPort = 0;
    }
  }

  public String getProxyHost()
  {
    return proxyHost;
  }

  public int getProxyPort()
  {
    return proxyPort;
  }
}
