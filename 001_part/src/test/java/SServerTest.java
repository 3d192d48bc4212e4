/*
 * Checks SServer's start-up and shutdown through Host. It covers which ports open and are
 * reported, how the gateway, flags and proxy are taken from parameters, system properties and the
 * default ProxySelector, and how the dialogs behave. Several tests change global state (system
 * properties, the ProxySelector, SServer's statics), so end restores it after each test. Helpers
 * find showing windows, collect label text and read a rule's fields or ports.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Label;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

public class SServerTest
{
  /**
   * Saved once so that end can put back the selector that selectProxy replaces.
   */
  private static final ProxySelector defaultSelector = ProxySelector.getDefault();
  /**
   * Saved so that a test faking Microsoft's vendor does not affect later tests.
   */
  private static final String vendor = System.getProperty("java.vendor");
  private Host host = new Host();

  @After
  public void end()
  {
    if (host.applet != null)
      host.end();
    System.clearProperty("javaplugin.version");
    System.setProperty("java.vendor", vendor);
    System.clearProperty("proxyHost");
    ProxySelector.setDefault(defaultSelector);
  }

  static Window showing(Class type) throws InterruptedException
  {
    // Polls 100 times at 50 ms, about 5 seconds in all, and returns the first showing window of
    // the type, or null.
    for (int i = 0; i < 100; i++) {
      Window[] windows = Window.getWindows();
      for (int j = 0; j < windows.length; j++) {
        if (type.isInstance(windows[j]) && windows[j].isShowing())
          return windows[j];
      }
      Thread.sleep(50);
    }
    return null;
  }

  static String labels(Container container)
  {
    // Depth-first: labels in nested panels are added where they appear, each followed by a
    // newline.
    StringBuffer text = new StringBuffer();
    Component[] components = container.getComponents();
    for (int i = 0; i < components.length; i++) {
      if (components[i] instanceof Label)
        text.append(((Label)components[i]).getText()).append("\n");
      else if (components[i] instanceof Container)
        text.append(labels((Container)components[i]));
    }
    return text.toString();
  }

  static RuleEngine.Rule rule(SServer applet, int i)
  {
    // Reads the package-private rules Vector, so i follows the order in which the rules were
    // added.
    return (RuleEngine.Rule)applet.getRuleEngine().rules.elementAt(i);
  }

  static int port(SServer applet, String ruleName, int i)
  {
    // Port i of the named rule, parsed from the strings kept in the client port map.
    return Integer.parseInt((String)((Vector)applet.getRuleEngine().getClientPortMap().get(ruleName)).elementAt(i));
  }

  static void selectProxy(final int port)
  {
    // Setting javaplugin.version makes BrowserEnv.isPluginVm true, so the VM counts as the
    // plug-in.
    System.setProperty("javaplugin.version", "1.4.2");
    ProxySelector.setDefault(new ProxySelector() {
      public List select(URI uri)
      {
        // createUnresolved avoids a lookup, and ProxyDiscovery reads the name back with
        // getHostString. selectProxy(0) gives a proxy without a usable port.
        return Collections.singletonList(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("localhost", port)));
      }

      public void connectFailed(URI uri, SocketAddress address, IOException e)
      {
      }
    });
  }

  @Test
  public void startListensAndTellsThePortalAndThePage() throws Exception
  {
    // Two rules share the name "web", so the map must hold two ports under one key.
    host.set("numParms", 3).rule(0, "web", 0, "localhost", 80).rule(1, "web", 0, "localhost", 81)
      .rule(2, "mail", 0, "localhost", 25);
    SServer applet = host.start();
    Hashtable map = applet.getRuleEngine().getClientPortMap();
    assertEquals(2, ((Vector)map.get("web")).size());
    assertEquals(1, ((Vector)map.get("mail")).size());
    // Opening and closing a connection on each port proves that its listener accepts.
    new Socket(InetAddress.getLoopbackAddress(), port(applet, "web", 0)).close();
    new Socket(InetAddress.getLoopbackAddress(), port(applet, "web", 1)).close();
    new Socket(InetAddress.getLoopbackAddress(), port(applet, "mail", 0)).close();

    String web = "web->" + port(applet, "web", 0) + "," + port(applet, "web", 1);
    String mail = "mail->" + port(applet, "mail", 0);
    String printed = Host.printed();
    // Rule names follow Hashtable order in the reported list, so both orders are accepted;
    // URLEncoder escapes "->", "," and "|".
    assertTrue(printed.indexOf("func=setLoaded Cookie: null body: clientPorts=" + URLEncoder.encode(web + "|" + mail)) >= 0
               || printed.indexOf("func=setLoaded Cookie: null body: clientPorts=" + URLEncoder.encode(mail + "|" + web)) >= 0);
    // Also expects the info frame to be pointed at the portal's config URL with
    // func=makeInfoFrame.
    assertTrue(printed.indexOf("JSObject window.parent.frames.info eval: parent.frames[0].location = \"http://localhost:"
                               + Host.portalPort + "/portal/NetletConfig?func=makeInfoFrame&stat=nc1\"") >= 0);
  }

  @Test
  public void gatewayComesFromTheConfigUrl() throws Exception
  {
    String[] urls = { "http://localhost:" + Host.portalPort + "/portal", "http://localhost/portal", "https://localhost/portal" };
    // Expected ports: the explicit port, then 80 and 443 as the http and https defaults.
    int[] ports = { Host.portalPort, 80, 443 };
    for (int i = 0; i < urls.length; i++) {
      host = new Host().set("configURL", urls[i]).set("numParms", 1).rule(0, "web", 0, "localhost", 80);
      SServer applet = host.start();
      assertEquals("localhost", applet.getGatewayHost());
      assertEquals(ports[i], applet.getGatewayPort());
      // The protocol is the URL's scheme, the text before the first colon.
      assertEquals(urls[i].substring(0, urls[i].indexOf(':')), SServer.getGatewayProtocol());
      // ruleId joins "atprox", the rule index, the gateway port and the host with underscores.
      assertEquals("atprox_0_" + ports[i] + "_localhost", rule(applet, 0).ruleId);
      host.end();
    }
    // Each applet was already ended inside the loop, so end must not end one again.
    host.applet = null;
  }

  @Test
  public void rulesStopAtTheMaximumAndNeedANumber() throws Exception
  {
    int max = new RuleEngine().getMaxRules();
    // One rule more than the cap; the rule numbered max must be left out.
    host.set("numParms", max + 1);
    for (int i = 0; i <= max; i++)
      host.rule(i, "r" + i, 0, "localhost", 7);
    Hashtable map = host.start().getRuleEngine().getClientPortMap();
    assertEquals(max, map.size());
    assertNull(map.get("r" + max));
    host.end();

    // A non-numeric numParms yields no rules at all.
    host = new Host().set("numParms", "one").rule(0, "r0", 0, "localhost", 7);
    assertEquals(0, host.start().getRuleEngine().getClientPortMap().size());
  }

  @Test
  public void flagsComeFromTheParameters() throws Exception
  {
    String[] reauth = { null, "", "  ", "false", "true", "no" };
    for (int i = 0; i < reauth.length; i++) {
      host = new Host();
      if (reauth[i] != null)
        host.set("doReauth", reauth[i]);
      host.start();
      // Only "true" and "no" turn reauth on; an absent, empty, blank or "false" value leaves it
      // off.
      assertEquals("doReauth " + reauth[i], i >= 4, SServer.reauthEnabled);
      host.end();
    }
    // Pairs of encryptionType and isJSSEEnabled, expecting {sslEnabled, jsseEnabled}. SSL alone
    // gives SSL, SSL with "true" gives JSSE instead, the text "null" counts as unset, and "none"
    // gives neither.
    String[][] ssl = { { "SSL", null }, { "SSL", "true" }, { "SSL", "null" }, { "none", null } };
    boolean[][] flags = { { true, false }, { false, true }, { true, false }, { false, false } };
    for (int i = 0; i < ssl.length; i++) {
      host = new Host().set("encryptionType", ssl[i][0]);
      if (ssl[i][1] != null)
        host.set("isJSSEEnabled", ssl[i][1]);
      host.start();
      assertEquals(flags[i][0], SServer.sslEnabled);
      assertEquals(flags[i][1], SServer.jsseEnabled);
      host.end();
    }
    host.applet = null;
  }

  @Test
  public void stopClosesTheListenersAndDestroyUnloads() throws Exception
  {
    // A session ID with a space shows the cookie being URL-encoded at unload.
    host.set("numParms", 1).rule(0, "web", 0, "localhost", 80).set("sessionID", "stop test");
    SServer applet = host.start();
    RuleEngine first = applet.getRuleEngine();
    int port = port(applet, "web", 0);
    // A second applet started and ended while the first runs must not replace the first's instance
    // or its rule engine.
    Host second = new Host();
    second.start();
    second.end();
    assertSame(applet, SServer.getInstance());
    assertSame(first, applet.getRuleEngine());
    applet.stop();
    assertNull(applet.getRuleEngine());
    // the listener's thread may still be leaving accept() just after the close
    try {
      // Up to 20 tries, 100 ms apart, for the port to stop accepting; a ConnectException ends the
      // loop as success.
      for (int i = 0; i < 20; i++) {
        new Socket(InetAddress.getLoopbackAddress(), port).close();
        Thread.sleep(100);
      }
      fail("still listening after stop");
    } catch (ConnectException e) {
    }
    // Starting again builds a new rule engine with new listeners.
    applet.start();
    assertNotNull(applet.getRuleEngine());
    assertNotSame(first, applet.getRuleEngine());
    new Socket(InetAddress.getLoopbackAddress(), port(applet, "web", 0)).close();
    host.end();
    host.applet = null;
    // Ending sends the unload call with the session cookie, with "stop test" encoded as
    // "stop+test".
    assertTrue(Host.printed().indexOf("GET func=unload Cookie: portalSession=stop+test") >= 0);
  }

  @Test
  public void showClientPortsListsThePorts() throws Exception
  {
    host.set("numParms", 2).rule(0, "web", 0, "localhost", 80).rule(1, "web", 0, "localhost", 81);
    SServer applet = host.start();
    SServer.showClientPorts();
    Window dialog = showing(PortInfoDialog.class);
    assertNotNull(dialog);
    // Ports of one rule name are joined with ", " in rule order.
    assertEquals("web: " + port(applet, "web", 0) + ", " + port(applet, "web", 1) + "\n", labels(dialog));
    dialog.dispose();
  }

  @Test
  public void proxyComesFromTheGatewayPageOrTheProxySelector() throws Exception
  {
    // The gateway page's proxyHost and proxyPort parameters are used as given.
    host.set("proxyHost", "proxy.example.com").set("proxyPort", "3128").set("numParms", 1).rule(0, "web", 0, "localhost", 80);
    RuleEngine.Rule rule = rule(host.start(), 0);
    assertTrue(rule.usingProxy);
    assertEquals("proxy.example.com", rule.proxyHost);
    assertEquals(3128, rule.proxyPort);
    host.end();

    // A non-numeric proxyPort becomes 0.
    host = new Host().set("proxyHost", "proxy.example.com").set("proxyPort", "none").set("numParms", 1).rule(0, "web", 0, "localhost", 80);
    assertEquals(0, rule(host.start(), 0).proxyPort);
    host.end();

    host = new Host().set("numParms", 1).rule(0, "web", 0, "localhost", 80);
    assertEquals(false, rule(host.start(), 0).usingProxy);
    host.end();

    // On the plug-in VM, the proxy is expected to come from the ProxySelector.
    selectProxy(3129);
    host = new Host().set("numParms", 1).rule(0, "web", 0, "localhost", 80);
    rule = rule(host.start(), 0);
    assertTrue(rule.usingProxy);
    assertEquals("localhost", rule.proxyHost);
    assertEquals(3129, rule.proxyPort);
    host.end();

    // Internet Explorer's settings with a host but no port
    ProxySelector.setDefault(defaultSelector);
    System.clearProperty("javaplugin.version");
    System.setProperty("java.vendor", "Microsoft Corp.");
    System.setProperty("proxyHost", "proxy.example.com");
    host = new Host().set("numParms", 1).rule(0, "web", 0, "localhost", 80);
    // IeProxy finds a host but no proxyPort property, so the port is 0 and no proxy is used.
    assertEquals(false, rule(host.start(), 0).usingProxy);
  }

  @Test
  public void proxyPortDialogGivesTheMissingPort() throws Exception
  {
    // A proxy without a port makes start ask for the port in the modal ProxyPortDialog.
    selectProxy(0);
    String[] texts = { "8080", "abc" };
    int[] ports = { 8080, 0 };
    for (int i = 0; i < texts.length; i++) {
      host = new Host().set("numParms", 1).rule(0, "web", 0, "localhost", 80);
      // start runs on its own thread, since the modal dialog blocks it until OK.
      Thread starter = new Thread() {
        public void run()
        {
          host.start();
        }
      };
      starter.start();
      ProxyPortDialog dialog = (ProxyPortDialog)showing(ProxyPortDialog.class);
      assertNotNull(dialog);
      dialog.portField.setText(texts[i]);
      // Pressing OK hands the text to the applet; "8080" gives port 8080 and "abc" gives 0.
      dialog.okButton.dispatchEvent(new ActionEvent(dialog.okButton, ActionEvent.ACTION_PERFORMED, "OK"));
      starter.join(10000);
      assertEquals(ports[i], rule(host.applet, 0).proxyPort);
      // The field is cleared after its text is read, ready for the next prompt.
      assertEquals("", dialog.portField.getText());
      host.end();
    }
    // The loop already ended each applet.
    host.applet = null;
  }
}
