/*
 * Asks the default ProxySelector once, in the constructor, which proxy to use for the portal's
 * config URL, and keeps it only if it is an HTTP proxy. The getters just return what was found.
 */
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

/**
 * The plug-in VM's proxy for the gateway, as its ProxySelector gives it.
 */
public class ProxyDiscovery
{
  private boolean proxyEnabled = false;
  private String proxyHost = null;
  private int proxyPort = 0;

  public ProxyDiscovery()
  {
    try {
      List proxies = ProxySelector.getDefault().select(new URI(SServer.getInstance().getConfigUrl()));
      // Only the first proxy in the list counts. An empty list throws here and, like a bad URI,
      // leaves the proxy disabled.
      Proxy proxy = (Proxy)proxies.get(0);
      if (proxy.type() == Proxy.Type.HTTP) {
        InetSocketAddress address = (InetSocketAddress)proxy.address();
        proxyEnabled = true;
        // getHostString gives the name as it was given, without a DNS lookup, so an unresolved
        // "localhost" stays "localhost".
        proxyHost = address.getHostString();
        proxyPort = address.getPort();
      }
    } catch (Exception e) {
      System.out.println("Netlet unable to discover proxy: " + e);
    }
  }

  public boolean isProxyEnabled()
  {
    return proxyEnabled;
  }

  public String getProxyHost()
  {
    return proxyHost;
  }

  public int getProxyPort()
  {
    return proxyPort;
  }

  /* A proxy is in use but its host is unknown. */
  public boolean needsProxyInfo()
  {
    return proxyEnabled && (proxyHost == null || proxyHost.equals(""));
  }
}
