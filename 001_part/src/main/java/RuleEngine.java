/*
 * Rules are added with addRule. Then initialize opens a loopback listener for each rule and starts
 * its thread, and buildClientPortMap records the ports that really opened. Each accepted
 * connection gets its own thread. That thread opens a socket to the gateway, directly or through a
 * proxy with an HTTP CONNECT, optionally wraps it in TLS, and sends a second CONNECT for the
 * rule's server before copying bytes both ways. Every open socket is kept in tunnels so that
 * release can close them all; stopListeners closes only the listeners.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Keeps the Netlet rules, listens on each rule's local port and carries each connection there
 * through the gateway (and the proxy, where one is used) to the rule's server.
 */
public class RuleEngine
{
  /**
   * Upper bound on rules, exposed by getMaxRules; SServerTest expects a rule past it to get no
   * listener.
   */
  private static final int MAX_RULES = 32;

  /**
   * Package-private so that tests can read the rules; it grows only through addRule and is emptied
   * in release.
   */
  Vector rules = new Vector();
  private Hashtable clientPortMap = new Hashtable();
  /**
   * Client, proxy, gateway and TLS sockets that are open, so that release can close them; entries
   * are removed as connections end.
   */
  private Vector tunnels = new Vector();

  /* One rule, as SServer configured it, and the listener on its local port. */
  class Rule implements Runnable
  {
    String ruleName;
    int localPort;
    int gatewayPort;
    String gatewayHost;
    int proxyPort;
    String proxyHost;
    boolean usingProxy;
    String destinationPort;
    String serverHost;
    String ruleId;
    String cipher;
    int cardSize;
    ServerSocket listener = null;

    public void run()
    {
      try {
        while (true) {
          // accept throws once stopListeners closes the listener, and that is how this loop ends.
          final Socket client = listener.accept();
          System.out.println("Netlet connection on port " + listener.getLocalPort() + " for rule " + ruleName);
          Thread connection = new Thread() {
            public void run()
            {
              forward(Rule.this, client);
            }
          };
          // Daemon threads do not keep the VM alive once the applet is gone.
          connection.setDaemon(true);
          connection.start();
        }
      } catch (IOException e) {
        System.out.println("Netlet stopped listening on port " + listener.getLocalPort() + " for rule " + ruleName);
      }
    }
  }

  /* Warns of the connection, reaches the rule's server through the gateway and copies both ways. */
  private void forward(Rule rule, Socket client)
  {
    // The warning dialog is non-modal, so setVisible returns at once and the connection goes on
    // without waiting for OK.
    if ("true".equals(SServer.doPortWarning) && !SServer.portWarnDialog.isWarningOff()) {
      SServer.portWarnDialog.setTarget(rule.serverHost, rule.destinationPort);
      SServer.portWarnDialog.pack();
      SServer.portWarnDialog.setVisible(true);
    }

    Socket server = null;
    try {
      tunnels.addElement(client);
      // The proxy is used only with a non-empty host and a positive port; with port 0 the gateway
      // is dialled directly. Through a proxy, the first CONNECT asks the proxy for
      // gatewayHost:gatewayPort.
      if (rule.usingProxy && rule.proxyHost != null && !rule.proxyHost.equals("") && rule.proxyPort > 0) {
        server = new Socket(rule.proxyHost, rule.proxyPort);
        tunnels.addElement(server);
        connectThrough(server, rule.gatewayHost + ":" + rule.gatewayPort);
      } else {
        server = new Socket(rule.gatewayHost, rule.gatewayPort);
        tunnels.addElement(server);
      }

      if (SServer.sslEnabled || SServer.jsseEnabled) {
        // The final true makes closing the TLS socket also close the plain socket beneath it, so
        // only the TLS socket needs to stay in tunnels.
        SSLSocket ssl = (SSLSocket)((SSLSocketFactory)SSLSocketFactory.getDefault()).createSocket(server, rule.gatewayHost, rule.gatewayPort, true);
        // An unsupported cipher leaves the factory's default suites enabled.
        if (Arrays.asList(ssl.getSupportedCipherSuites()).contains(rule.cipher))
          ssl.setEnabledCipherSuites(new String[] { rule.cipher });
        ssl.startHandshake();
        tunnels.removeElement(server);
        server = ssl;
        tunnels.addElement(server);
      }

      // Over the same socket, the gateway is then asked for a tunnel to
      // serverHost:destinationPort.
      connectThrough(server, rule.serverHost + ":" + rule.destinationPort);
    } catch (IOException e) {
      System.out.println("Netlet unable to reach " + rule.serverHost + ":" + rule.destinationPort + " for rule " + rule.ruleName + ": " + e);
      // server is still null here if no socket was opened, and close allows that.
      close(client, server);
      return;
    }

    System.out.println("Netlet connected to " + rule.serverHost + ":" + rule.destinationPort + " for rule " + rule.ruleName);
    final Socket from = client, to = server;
    // One thread copies from client to server while this thread copies back. When either direction
    // ends, its copy closes both sockets, which ends the other direction.
    Thread upstream = new Thread() {
      public void run()
      {
        copy(from, to);
      }
    };
    upstream.setDaemon(true);
    upstream.start();
    copy(to, from);
  }

  /* Asks the proxy or gateway at the other end of socket for a tunnel to target. */
  private void connectThrough(Socket socket, String target) throws IOException
  {
    OutputStream out = socket.getOutputStream();
    out.write(("CONNECT " + target + " HTTP/1.0\r\n\r\n").getBytes("ISO-8859-1"));
    out.flush();

    InputStream in = socket.getInputStream();
    String status = readLine(in);
    String header = status;
    // Skips header lines up to the blank line that ends the answer; null means the stream ended
    // first.
    while (header != null && header.length() > 0)
      header = readLine(in);
    // Checking header first avoids splitting a null status. For example, "HTTP/1.0 200 Connection
    // established" has "200" at index 1 and passes, while "HTTP/1.0 403 Forbidden" throws.
    if (header == null || status.split(" ").length < 2 || !status.split(" ")[1].equals("200"))
      throw new IOException("CONNECT " + target + " refused: " + status);
  }

  /* One line of the answer without its line end, read byte by byte; null at the end of input. */
  private String readLine(InputStream in) throws IOException
  {
    StringBuffer line = new StringBuffer();
    int c;
    // Each byte becomes one char. A partial line at the end of input gives null, not the partial
    // text.
    while ((c = in.read()) != '\n') {
      if (c == -1)
        return null;
      if (c != '\r')
        line.append((char)c);
    }
    return line.toString();
  }

  /* Copies from one socket to the other until either side closes, then closes both. */
  private void copy(Socket from, Socket to)
  {
    byte[] buffer = new byte[8192];
    try {
      InputStream in = from.getInputStream();
      OutputStream out = to.getOutputStream();
      int n;
      while ((n = in.read(buffer)) != -1) {
        out.write(buffer, 0, n);
        out.flush();
      }
    } catch (IOException e) {
    }
    // Reached at the end of input or on any read or write error, including the error raised when
    // the other direction closes these sockets.
    close(from, to);
  }

  private void close(Socket a, Socket b)
  {
    try {
      a.close();
    } catch (IOException e) {
    }
    try {
      // b is null when forward fails before any server socket exists.
      if (b != null)
        b.close();
    } catch (IOException e) {
    }
    tunnels.removeElement(a);
    tunnels.removeElement(b);
  }

  public int getMaxRules()
  {
    return MAX_RULES;
  }

  public void addRule(String ruleName, int localPort, int gatewayPort, String gatewayHost,
                      int proxyPort, String proxyHost, boolean usingProxy, String destinationPort,
                      String serverHost, String ruleId, String cipher, int cardSize)
  {
    Rule rule = new Rule();
    rule.ruleName = ruleName;
    rule.localPort = localPort;
    rule.gatewayPort = gatewayPort;
    rule.gatewayHost = gatewayHost;
    rule.proxyPort = proxyPort;
    rule.proxyHost = proxyHost;
    rule.usingProxy = usingProxy;
    rule.destinationPort = destinationPort;
    rule.serverHost = serverHost;
    rule.ruleId = ruleId;
    rule.cipher = cipher;
    rule.cardSize = cardSize;
    rules.addElement(rule);
  }

  /* Opens a listener on the loopback address for each rule; local port 0 takes any free port. */
  public void initialize()
  {
    Enumeration e = rules.elements();
    while (e.hasMoreElements()) {
      Rule rule = (Rule)e.nextElement();
      try {
        // Backlog 50, bound to loopback so that only programs on this machine can connect; port 0
        // lets the system pick a free port.
        rule.listener = new ServerSocket(rule.localPort, 50, InetAddress.getLoopbackAddress());
      } catch (IOException ioe) {
        System.out.println("Netlet unable to listen on port " + rule.localPort + " for rule " + rule.ruleName + ": " + ioe);
        // A rule whose port can't be opened keeps a null listener, gets no thread and is left out
        // of the client port map.
        continue;
      }
      System.out.println("Netlet listening on port " + rule.listener.getLocalPort() + " for rule " + rule.ruleName);
      Thread listenerThread = new Thread(rule, "Netlet " + rule.ruleId);
      listenerThread.setDaemon(true);
      listenerThread.start();
    }
  }

  /* Maps each rule name to the local ports (Strings) that really listen for it. */
  public void buildClientPortMap()
  {
    clientPortMap = new Hashtable();
    Enumeration e = rules.elements();
    while (e.hasMoreElements()) {
      Rule rule = (Rule)e.nextElement();
      if (rule.listener == null)
        continue;
      // Rules that share a name share one Vector, so two "web" rules map to two ports, in rule
      // order.
      Vector ports = (Vector)clientPortMap.get(rule.ruleName);
      if (ports == null) {
        ports = new Vector();
        clientPortMap.put(rule.ruleName, ports);
      }
      // getLocalPort gives the port actually bound, which differs from localPort when that was 0.
      ports.addElement(Integer.toString(rule.listener.getLocalPort()));
    }
  }

  public Hashtable getClientPortMap()
  {
    return clientPortMap;
  }

  public void stopListeners()
  {
    Enumeration e = rules.elements();
    while (e.hasMoreElements()) {
      Rule rule = (Rule)e.nextElement();
      try {
        if (rule.listener != null)
          rule.listener.close();
      } catch (IOException ioe) {
        System.out.println("Netlet unable to close port " + rule.listener.getLocalPort() + ": " + ioe);
      }
    }
  }

  public void release()
  {
    // Works on a copy, since closing a socket ends its copy threads, and they remove entries from
    // tunnels while this loop runs.
    Enumeration e = ((Vector)tunnels.clone()).elements();
    while (e.hasMoreElements()) {
      try {
        ((Socket)e.nextElement()).close();
      } catch (IOException ioe) {
      }
    }
    tunnels.removeAllElements();
    rules.removeAllElements();
    // A fresh map is made, so a caller still holding the old map keeps its old contents.
    clientPortMap = new Hashtable();
  }
}
