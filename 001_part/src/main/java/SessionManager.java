/**
 * Keeps the applet, so that other classes can read its parameters.
 */
public class SessionManager
{
  private static SServer applet;

  public SessionManager(SServer applet)
  {
    SessionManager.applet = applet;
  }

  public static String getValue(String name)
  {
    return applet.getParameter(name);
  }
}
