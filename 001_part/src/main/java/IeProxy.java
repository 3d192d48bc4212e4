/**
 * The proxy that the VM was given in its system properties.
 */
public class IeProxy
{
  private String proxyHost;
  private int proxyPort;

  public void readSettings(boolean secure)
  {
    String prefix = secure ? "https." : "http.";
    proxyHost = System.getProperty(prefix + "proxyHost");
    String port = System.getProperty(prefix + "proxyPort");
    if (proxyHost == null) {
      proxyHost = System.getProperty("proxyHost");
      port = System.getProperty("proxyPort");
    }
    try {
      proxyPort = Integer.parseInt(port);
    } catch (NumberFormatException ne) {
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

  /* proxySet says a proxy is used, but no host was given. */
  public boolean needsProxyInfo()
  {
    return "true".equals(System.getProperty("proxySet")) && (proxyHost == null || proxyHost.equals(""));
  }
}
