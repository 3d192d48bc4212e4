import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps the Netlet rules and listens on each rule's local port.
 */
public class RuleEngine
{
  private static final int MAX_RULES = 32;

  Vector rules = new Vector();
  private Hashtable clientPortMap = new Hashtable();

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
          Socket client = listener.accept();
          System.out.println("Netlet connection on port " + listener.getLocalPort() + " for rule " + ruleName);
          client.close();
        }
      } catch (IOException e) {
        System.out.println("Netlet stopped listening on port " + listener.getLocalPort() + " for rule " + ruleName);
      }
    }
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
        rule.listener = new ServerSocket(rule.localPort, 50, InetAddress.getLoopbackAddress());
      } catch (IOException ioe) {
        System.out.println("Netlet unable to listen on port " + rule.localPort + " for rule " + rule.ruleName + ": " + ioe);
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
      Vector ports = (Vector)clientPortMap.get(rule.ruleName);
      if (ports == null) {
        ports = new Vector();
        clientPortMap.put(rule.ruleName, ports);
      }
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
    rules.removeAllElements();
    clientPortMap = new Hashtable();
  }
}
