/*
 * An applet that sets up port-forwarding rules in a shared static RuleEngine from its page
 * parameters, choosing proxy settings by the browser type that BrowserEnv reports. init makes the
 * first applet the singleton, builds BrowserEnv, SessionManager and the dialogs. start then
 * creates the engine, runs configure, builds and formats the client port map, and POSTs it to the
 * server function "setLoaded". It also points the page's info frame at a status URL. stop releases
 * the engine and destroy sends "unload", and the static engine, singleton and started flag are
 * shared by every applet instance in the VM.
 */
import java.applet.Applet;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import netscape.javascript.JSObject;

public class SServer extends Applet implements ActionListener
{

  /**
   * Compared with browserEnv.getBrowserType(); configure handles MODE_NETSCAPE and MODE_GATEWAY
   * explicitly and treats any other type as Internet Explorer.
   */
  public static final int MODE_IE = 0;
  public static final int MODE_NETSCAPE = 1;
  public static final int MODE_GATEWAY = 2;

  private String statusText;
  private String proxyHost;
  private int proxyPort;
  private String localProxyHost;
  private String gatewayHost;
  private int gatewayPort;
  private int localPort;
  private String serverHost;
  private String destinationPort;
  private String ruleId;
  /**
   * Read from the numParms parameter in configure and capped at ruleEngine.getMaxRules(); only
   * rules 0 to ruleCount-1 are added.
   */
  private int ruleCount;
  private boolean usingProxy = false;
  private String configUrl = null;

  /**
   * Replaced in configure by the doPortWarning parameter, which may be null.
   */
  public static String doPortWarning = "true";

  private boolean initialized = false;

  private Frame hostFrame;
  private Thread worker = null;
  private ProxyInfoDialog proxyInfoDialog;
  private ProxyPortDialog proxyPortDialog;
  /**
   * Static, so one engine serves all applet instances; shutdownEngine nulls it and the next start
   * creates a new one.
   */
  private static RuleEngine ruleEngine = null;
  public static String sessionId;
  private static SServer instance = null;
  /**
   * Static flag that turns a repeated start into a session id reload only; shutdownEngine clears
   * it.
   */
  private static boolean started = false;

  public static ProxyDiscovery proxyDiscovery;
  public static GatewayProxySettings gatewayProxySettings;

  private static PortInfoDialog portInfoDialog = null;
  public static String showPortWarnCheckbox;

  /**
   * Renders the map as "key->v1,v2|key2->v3", so keys k1 with {a,b} and k2 with {c} give
   * "k1->a,b|k2->c" in Hashtable enumeration order. The nport and nkey countdowns put separators
   * only between items, never at the end. An empty map gives "".
   */
  private String formatPortMap(Hashtable clientPortMap)
  {
    StringBuffer buf = new StringBuffer();

    Enumeration keys = clientPortMap.keys();
    int nkey = clientPortMap.size();

    while (keys.hasMoreElements()) {
       String key = (String)(keys.nextElement());
       buf.append(key).append("->");
       Vector ports = (Vector)clientPortMap.get(key);
       int nport = ports.size();
       Enumeration portList = ports.elements();
       while (portList.hasMoreElements()) {
         buf.append(portList.nextElement());
         nport--;
         if (nport > 0)
           buf.append(",");
       }
       nkey--;
       if (nkey > 0)
         buf.append("|");
    }
    return buf.toString();
  }

  public static SServer getInstance()
  {
    return instance;
  }

  public void stop()
  {
    // Only the applet that passed init and only a started engine are shut down, so a duplicate
    // applet's stop leaves the running one alone.
    if (this.initialized && started) {
      System.out.println("Netlet Stopping");
      shutdownEngine();
    }
  }


  /**
   * GETs configUrl?func=function and returns the response stream when open is true; otherwise it
   * closes the stream and returns null, and any exception is logged and also gives null.
   */
  public InputStream openConfigStream(String function, boolean open)
  {
    try {
      URL url = new URL(configUrl + "?func=" + function);
      System.out.println("Netlet config: " + url.toString());
      URLConnection con = url.openConnection();

      // The cookie is added only on the plugin VM or in gateway mode, with its value URL-encoded
      // from the sessionID parameter.
      if (browserEnv.isPluginVm() ||  browserEnv.getBrowserType() == MODE_GATEWAY)
        con.setRequestProperty("Cookie", getParameter("cookiename") + "=" + URLEncoder.encode(getParameter("sessionID")));
      con.setDoInput(true);
      con.setUseCaches(false);
      con.setAllowUserInteraction(false);

      InputStream is = con.getInputStream();

      if (open)
        return is;
      else
        is.close();

    } catch (Exception e) {
      System.out.println("Netlet config exception: " + e);
      e.printStackTrace();
    }
    return null;
  }

  public RuleEngine getRuleEngine()
  {
    return ruleEngine;
  }

  /*
  * Set session id.
  */
  public void setSessionId(String id)
  {
    sessionId = new String(id);
  }

  public String getConfigUrl()
  {
    // Lazily fills configUrl from the configURL parameter on first use.
    if (configUrl == null)
      configUrl = getParameter("configURL");
    return configUrl;
  }

  public void start()
  {
    String clientPortMap;

    if (! initialized)
      return;

    // A restart with the engine still running only reloads the session id instead of registering
    // rules again.
    if (started) {
      loadSessionId();
      return;
    }


    if (ruleEngine == null)
      ruleEngine = new RuleEngine();

    this.configure();

    // configure nulls ruleEngine when the Netscape proxy setup fails, so this check chooses
    // between status "nc1" and "nc5".
    if (ruleEngine != null) {
      ruleEngine.initialize();
      ruleEngine.buildClientPortMap();
      clientPortMap = formatPortMap(ruleEngine.getClientPortMap());

      started = true;
      configUrl = getParameter("configURL");
      // The body is "clientPorts=" plus the URL-encoded map, such as "k1->a,b|k2->c"; the response
      // is only closed, and a null stream from a failed post is skipped.
      InputStream is = postToServer("setLoaded", "clientPorts=" + URLEncoder.encode(clientPortMap));
      try {
        if (is != null)
          is.close();
      } catch (Exception e) {
      }
      this.reportStatus("nc1");

    } else
        this.reportStatus("nc5");
  }

  public static IeProxy ieProxy;
  public static NetscapeProxy netscapeProxy;

  public static PortWarnDialog portWarnDialog = null;
  public static SessionManager sessionManager = null;

  public static BrowserEnv browserEnv;

  private static String sessionKey = null;

  public static boolean reauthEnabled = false;
  public static boolean sslEnabled = false;
  public static boolean jsseEnabled = false;
  public static boolean pdcEnabled = false;
  private static String gatewayProtocol;

  public static String getGatewayProtocol()
  {
    return(gatewayProtocol);
  }

  public void reportStatus(String status)
  {
    // Navigates parent.frames[0] through JavaScript to configUrl?func=makeInfoFrame&stat=status,
    // so "nc1" gives ...&stat=nc1; any failure is only logged.
    try {
      ((JSObject)((JSObject)((JSObject)JSObject.getWindow(this).getMember("parent")).getMember("frames")).getMember("info")).eval("parent.frames[0].location = \"" + configUrl + "?func=makeInfoFrame&stat=" + status + "\"");
    } catch (Exception e) {
      System.out.println("Netlet unable connect back to server : status update failed.");
    }
  }

  public void destroy()
  {
    if (this.initialized) {

      // Tells the server "unload" and clears the singleton so a later applet's init can take over.
      openConfigStream("unload", false);
      instance = null;
    }
  }

  public int getGatewayPort()
  {
    return this.gatewayPort;
  }
  public ProxyInfoDialog getProxyInfoDialog()
  {
    return this.proxyInfoDialog;
  }

  public void shutdownEngine()
  {
    // Stops the listeners, releases the engine and nulls it so start will build a fresh one, then
    // clears started.
    ruleEngine.stopListeners();

    if (ruleEngine != null) {
      ruleEngine.release();
      ruleEngine = null;
    }

    started = false;
  }

  /**
   * Runs in a fixed order: gateway URL, encryption flags, proxy by browser branch, rule count,
   * flags, session id, then one addRule per rule, and sessionKey is read last.
   */
  public void configure()
  {
    int configuredPort;
    int count;

    this.parseGatewayUrl();

    String sslTemp  = getParameter("encryptionType");

    // SSL is on only for the exact value "SSL".
    if (sslTemp != null && sslTemp.equals("SSL")) {
      sslEnabled = true;
    } else {
      sslEnabled = false;
    }
    sslTemp = getParameter("isJSSEEnabled");
        // A present value other than the literal "null" enables JSSE and forces sslEnabled off, so
        // both flags are never true after this step.
        if ((sslTemp!= null) && (!sslTemp.equals("null"))) {
            jsseEnabled = true;
                        sslEnabled = false;
        } else {
                jsseEnabled = false;
    }

                sslTemp = getParameter("isPDCEnabled");
                // Same present-and-not-"null" test decides the PDC flag.
                if ((sslTemp!= null) && (!sslTemp.equals("null"))) {
               pdcEnabled = true;
        } else {
               pdcEnabled = false;
           }

    if (browserEnv.hasPrivilegeManager() && browserEnv.getBrowserType() == MODE_NETSCAPE) {
        netscapeProxy = new NetscapeProxy(this);
        // If the Netscape proxy fails to initialize, the engine is dropped and configuration
        // stops; start then reports "nc5".
        initialized = netscapeProxy.initialize();
        if (!initialized) {
          ruleEngine = null;
          return;
        }

        /* proxy type 3: no proxy */
        if (netscapeProxy.getProxyType() == 3) {

          usingProxy = false;
          proxyHost = null;
          configuredPort = 0;
          System.out.println("Netlet not using proxy (Netscape)");
        }
        else {
          netscapeProxy.readProxySettings();
          proxyHost =  netscapeProxy.getProxyHost();
          configuredPort =  netscapeProxy.getProxyPort();
          usingProxy = true;
          System.out.println("Netlet using proxy (Netscape): host:" + proxyHost + "  port:" + configuredPort);

          // A manual proxy (type 2) with an empty host or port 0 shows the proxy info dialog and
          // returns before any rules are added.
          if ((netscapeProxy.getProxyType() == 2) && (proxyHost.equals("") || (configuredPort == 0))) {
            proxyInfoDialog.setVisible(true);
            return;
          }
        }

    } else if (browserEnv.isPluginVm() && browserEnv.getBrowserType() == MODE_NETSCAPE) {
        proxyDiscovery = new ProxyDiscovery();
        if (proxyDiscovery.isProxyEnabled()) {
          usingProxy = true;
          proxyHost = proxyDiscovery.getProxyHost();
          configuredPort = proxyDiscovery.getProxyPort();
          // Port 0 prompts through proxyPortDialog; the port is then taken from proxyPort, which
          // actionPerformed sets from the dialog text, or 0 if not a number.
          if (configuredPort == 0) {
                  proxyPortDialog.prepare();
                  proxyPortDialog.display();
                  configuredPort = this.proxyPort;
          }
          proxyInfoDialog.setVisible(proxyDiscovery.needsProxyInfo());
        }
        else {
           usingProxy = false;
           proxyHost = null;
           configuredPort = 0;
        }

    } else if (browserEnv.getBrowserType() == MODE_GATEWAY) {
          // Passes the static singleton and the current engine to the gateway proxy settings.
          gatewayProxySettings = new GatewayProxySettings(instance, ruleEngine);

          if (gatewayProxySettings.isProxyEnabled()) {
            usingProxy = true;
            proxyHost = gatewayProxySettings.getProxyHost();
            configuredPort = gatewayProxySettings.getProxyPort();
            System.out.println("Netlet using proxy : host: " + proxyHost + " port: " + configuredPort);
          } else {
            usingProxy = false;
            proxyHost = null;
            configuredPort = 0;
            System.out.println("Netlet not using proxy");
          }

    } else {
        /* Internet Explorer */
        ieProxy = new IeProxy();

        ieProxy.readSettings(false);

        proxyHost = ieProxy.getProxyHost();
        if (proxyHost == null || proxyHost.equals("")) {
          usingProxy = false;
          proxyHost = null;
          configuredPort = 0;
          System.out.println("Netlet not using proxy (IE)");

          // With no IE proxy host but needsProxyInfo true, the dialog is shown and configuration
          // returns before any rules are added.
          if (ieProxy.needsProxyInfo()) {
            proxyInfoDialog.setVisible(true);
            return;
          }

        } else {
          usingProxy = true;
          configuredPort = ieProxy.getProxyPort();
          // A host with port 0 falls back to a direct connection, though the log line below still
          // prints the host.
          if (configuredPort == 0) {
            usingProxy = false;
            proxyHost = null;
          }
          System.out.println("Netlet using proxy (IE): host:" + proxyHost + "  port:" + configuredPort);
        }
    }

    try {
      // Integer.parseInt throws NumberFormatException for a missing or non-numeric value, leaving
      // ruleCount at its earlier value, 0 on first use.
      ruleCount = Integer.parseInt(getParameter("numParms"));
    } catch (NumberFormatException ne)  {
        System.out.println("Netlet unable to parse number of rules");
    }

    count = ruleEngine.getMaxRules();
    // With a maximum of 10 and numParms 12, only rules 0 to 9 are added.
    if (count < ruleCount) {
      System.out.println("Too many Netlet rules. Using the first " + count);
      ruleCount = count;
    }

    doPortWarning = getParameter("doPortWarning");

    showPortWarnCheckbox = getParameter("showPortWarnCheckbox");

    String reauth = getParameter("doReauth");
    // Reauth is on unless the parameter is null, blank or exactly "false", so "yes" enables it and
    // "  " does not.
    reauthEnabled = (reauth != null && reauth.trim().length() != 0 && !reauth.equals("false"));

    loadSessionId();
    // Every rule gets key size 128; the default cipher is replaced by each rule's cipher_i
    // parameter.
    int cardSize = 128;
    String cipher = "SSL_RSA_WITH_RC4_128_MD5";

    for (int i = 0; i < ruleCount; i++) {
      try {
        // On a parse failure localPort keeps the previous rule's value.
        localPort = Integer.parseInt(getParameter("listenPort_" + i));
      } catch (NumberFormatException ne)  {
        System.out.println("Netlet unable to parse source port: " + i);
      }
      // With no proxy the rule gets an empty proxy host instead of null.
      if (usingProxy)
        localProxyHost = new String(proxyHost);
      else
        localProxyHost = new String("");

      proxyPort = configuredPort;

      String ruleName = getParameter("ruleName_" + i);
      serverHost = getParameter("serverHost_" + i);
      destinationPort = getParameter("serverPort_" + i);
      System.out.println("Netlet rule " + i + ": local:" + localPort + "  destination:" + serverHost + ":" + destinationPort);
      // Rule 2 with gateway port 443 gets "atprox_2_443_" followed by the gateway host.
      ruleId = "atprox_" + i + "_" + gatewayPort + "_" + gatewayHost;

      cipher = getParameter("cipher_" + i);
      ruleEngine.addRule(ruleName, localPort, gatewayPort, gatewayHost, proxyPort, localProxyHost, usingProxy, destinationPort, serverHost, ruleId, cipher, cardSize);
    }

    sessionKey = SessionManager.getValue("_sessionKey");
  }


  private void parseGatewayUrl()
  {
    if (configUrl != null && !configUrl.equals("")) {
      String gatewayString = null;
      gatewayProtocol = configUrl.substring(0, configUrl.indexOf(':'));

      System.out.println("gateway protocol : " + gatewayProtocol);
      String hostAndPort = configUrl.substring(gatewayProtocol.length() + 3, configUrl.length());
      gatewayString = hostAndPort.substring(0, hostAndPort.indexOf('/'));

      int index = gatewayString.indexOf(':');
      if (index == -1) {
        gatewayHost = gatewayString;

        // Without an explicit port, http gives 80 and https 443; any other protocol leaves
        // gatewayPort unchanged.
        if (gatewayProtocol.equals("http"))
          gatewayPort = 80;
        else if (gatewayProtocol.equals("https"))
          gatewayPort = 443;

      } else {
        gatewayHost = gatewayString.substring(0, index);
        try {
          gatewayPort = Integer.parseInt(gatewayString.substring(index + 1, gatewayString.length()));
        } catch  (NumberFormatException ne)  {
          System.out.println("Netlet unable to parse destination port");
        }
      }
    }
    System.out.println("gateway host : " + gatewayHost);
    System.out.println("gateway port : " + gatewayPort);
  }

  /* posts data to the given server function and returns the response stream */
  public InputStream postToServer(String function, String poststr)
  {
    // Uses the singleton's config URL, not this instance's, and returns the response stream for
    // the caller to close, or null on any failure.
    SServer svr = SServer.getInstance();

    try {
      URL  url = null;
      URLConnection con = null;

      url = new URL(svr.getConfigUrl() + "?func=" + function);
      System.out.println("Post URL -> " + url.toString());
      con = url.openConnection();

      con.setDoOutput(true);  /* POST */
      con.setDoInput(true);
      con.setUseCaches(false);
      con.setAllowUserInteraction(false);
      DataOutputStream out = new DataOutputStream(con.getOutputStream());
      // writeBytes keeps only the low byte of each char, so the body must be ASCII; the
      // URL-encoded body from start meets this.
      out.writeBytes(poststr);
      out.flush();
      out.close();

      return con.getInputStream();

    } catch (Exception e) {
      System.out.println("SServer: Unable to connect to server -> " + e);
      return null;
    }
  }

  public static void showClientPorts()
  {
    System.out.println("showclientports() called...");
    // Does nothing until an engine exists; a new dialog with its own Frame is built only if none
    // exists or the old one is no longer showing.
    if (ruleEngine != null) {
      if (portInfoDialog == null ||  !portInfoDialog.isShowing()) {
        System.out.println("creating portinfodialog...");
        portInfoDialog = new PortInfoDialog(new Frame(),
                                   ruleEngine.getClientPortMap());
      }
      portInfoDialog.show();
      portInfoDialog.toFront();
    }

    System.out.println("showclientports() done...");
  }

  /**
   * The class lock lets only the first applet become the singleton; later ones clear initialized
   * and return before any setup, so their start, stop and destroy leave the first one running. If
   * the privileged calls fail, initialized is cleared so start does nothing.
   */
  public void init()
  {
    synchronized (this.getClass()) {
      if (instance != null) {
        System.out.println("Netlet is already running.");
        this.initialized = false;
        return;
      }
      browserEnv = new BrowserEnv();
      System.out.println("Netlet running on " + browserEnv.getBrowserName());
      instance = this;
    }

    if (configUrl == null)
      configUrl = getParameter("configURL");

    // On Netscape with a privilege manager, privileged calls 0, 1 and 3 are invoked in order as
    // static methods; any failure clears initialized, reports "nc5" and skips creating the
    // dialogs.
    if (browserEnv.hasPrivilegeManager() && browserEnv.getBrowserType() == MODE_NETSCAPE) {
        try {
        PrivilegedCall initMethod = browserEnv.getPrivilegedCall(0);
        initMethod.getMethod().invoke(null, initMethod.getArguments());
        initMethod = browserEnv.getPrivilegedCall(1);
        initMethod.getMethod().invoke(null, initMethod.getArguments());
        initMethod = browserEnv.getPrivilegedCall(3);
        initMethod.getMethod().invoke(null, initMethod.getArguments());
        } catch (Exception e) {
            this.initialized = false;
            this.reportStatus("nc5");
            return;
        }

    }

    // The dialogs created here are used by configure and actionPerformed, so init must run before
    // start.
    sessionManager = new SessionManager(this);

    proxyInfoDialog = new ProxyInfoDialog(this.hostFrame, this, browserEnv.getBrowserName());
    portWarnDialog = new PortWarnDialog(this.hostFrame, this, null, null);
    proxyPortDialog = new ProxyPortDialog(this.hostFrame, this);
  }

  public void actionPerformed(ActionEvent actionEvent)
  {
    // Only the "OK" command is handled, and the source button decides which dialog it belongs to.
    if ("OK".equals(actionEvent.getActionCommand())) {
      Object obj = actionEvent.getSource();
      if (obj == proxyInfoDialog.okButton) {
        proxyInfoDialog.setVisible(false);
      } else if (obj == portWarnDialog.okButton) {
        portWarnDialog.setVisible(false);
      } else if (obj == proxyPortDialog.okButton) {
        try {
          // Non-numeric input stores port 0, which configure then passes on to the rules.
          proxyPort = Integer.parseInt(proxyPortDialog.getPortText());
        } catch (NumberFormatException ne)  {
          proxyPort = 0;
        }
        System.out.println("Netlet resetting Proxy Port to " + proxyPort);
        proxyPortDialog.clearInput();
        proxyPortDialog.setVisible(false);
      }
    }
  }

  public SServer()
  {
    hostFrame  = new Frame();
    // Every applet starts as initialized; init clears it for a duplicate applet or failed
    // privileged calls.
    this.initialized = true;
  }

  public static String getSessionKey() {
    return sessionKey;
  }
    public String getGatewayHost() {
    return gatewayHost;
  }

    /**
     * Called from configure and on every restart, so the static sessionId follows the current
     * page's sessionId parameter.
     */
    public void loadSessionId()
    {
        sessionId = getParameter("sessionId");
    }

    static {
        // Default before configure replaces it with the showPortWarnCheckbox parameter.
        showPortWarnCheckbox = "true";
    }
}
