import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Does the browser's part for SServer: gives it the applet parameters read from a properties
 * file (names without regard to case, as in an applet tag), calls init and start, then reads
 * standard input: "ports" shows the client ports as the page's script would, "quit" or the end
 * of input stops and destroys the applet.
 * Usage: AppletHost netlet.properties
 */
public class AppletHost implements AppletStub
{
  private Properties params = new Properties();

  public static void main(String[] args) throws Exception
  {
    AppletHost host = new AppletHost();
    Properties file = new Properties();
    FileInputStream in = new FileInputStream(args[0]);
    file.load(in);
    in.close();
    Enumeration names = file.propertyNames();
    while (names.hasMoreElements()) {
      String name = (String)names.nextElement();
      host.params.put(name.toLowerCase(), file.getProperty(name));
    }

    SServer applet = new SServer();
    applet.setStub(host);
    applet.init();
    applet.start();

    BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
    String line;
    while ((line = input.readLine()) != null && !line.trim().equals("quit")) {
      if (line.trim().equals("ports"))
        SServer.showClientPorts();
    }
    applet.stop();
    applet.destroy();
    System.exit(0);
  }

  public boolean isActive()
  {
    return true;
  }

  public URL getDocumentBase()
  {
    return getCodeBase();
  }

  public URL getCodeBase()
  {
    try {
      return new URL(getParameter("configURL"));
    } catch (Exception e) {
      return null;
    }
  }

  public String getParameter(String name)
  {
    return params.getProperty(name.toLowerCase());
  }

  public AppletContext getAppletContext()
  {
    return null;
  }

  public void appletResize(int width, int height)
  {
  }
}
