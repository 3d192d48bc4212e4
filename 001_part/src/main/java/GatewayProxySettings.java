/**
 * The proxy that the gateway's page names in the proxyHost and proxyPort parameters.
 */
public class GatewayProxySettings
{
  private String proxyHost;
  private int proxyPort;

  public GatewayProxySettings(SServer applet, RuleEngine ruleEngine)
  {
    proxyHost = applet.getParameter("proxyHost");
    try {
      proxyPort = Integer.parseInt(applet.getParameter("proxyPort"));
    } catch (NumberFormatException ne) {
      proxyPort = 0;
    }
  }

  public boolean isProxyEnabled()
  {
    return proxyHost != null && !proxyHost.equals("");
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
