import java.lang.reflect.Method;

/**
 * Tells what VM the applet runs in, and so how its proxy settings are found.
 */
public class BrowserEnv
{
  private static final String[] privilegeTargets = {
    "UniversalConnect", "UniversalListen", "UniversalPreferencesRead", "UniversalThreadAccess"
  };

  /* The browser's Java plug-in sets javaplugin.version. */
  public boolean isPluginVm()
  {
    return System.getProperty("javaplugin.version") != null;
  }

  /* Only a browser's own VM has the PrivilegeManager. */
  public boolean hasPrivilegeManager()
  {
    try {
      Class.forName("netscape.security.PrivilegeManager");
      return true;
    } catch (Throwable e) {
      return false;
    }
  }

  public int getBrowserType()
  {
    String vendor = System.getProperty("java.vendor", "");
    if (vendor.startsWith("Microsoft"))
      return SServer.MODE_IE;
    if (vendor.startsWith("Netscape") || isPluginVm())
      return SServer.MODE_NETSCAPE;
    return SServer.MODE_GATEWAY;
  }

  public String getBrowserName()
  {
    String browser = System.getProperty("browser");
    if (browser != null)
      return browser;
    switch (getBrowserType()) {
      case SServer.MODE_IE:
        return "Internet Explorer";
      case SServer.MODE_NETSCAPE:
        return isPluginVm() ? "Java Plug-in " + System.getProperty("javaplugin.version") : "Netscape";
      default:
        return "Java " + System.getProperty("java.version");
    }
  }

  /* PrivilegeManager.enablePrivilege for target i of privilegeTargets. */
  public PrivilegedCall getPrivilegedCall(int i) throws Exception
  {
    Class manager = Class.forName("netscape.security.PrivilegeManager");
    Method method = manager.getMethod("enablePrivilege", new Class[] { String.class });
    return new PrivilegedCall(method, new Object[] { privilegeTargets[i] });
  }
}
