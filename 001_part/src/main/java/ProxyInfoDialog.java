/*
 * Builds a non-modal notice that names the browser and asks the user to enter the proxy settings
 * by hand. Its OK button reports to the applet rather than closing the dialog itself.
 */
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;

/**
 * Tells the user that the browser's proxy settings could not be read.
 */
public class ProxyInfoDialog extends Dialog
{
  public Button okButton;

  public ProxyInfoDialog(Frame frame, SServer applet, String browserName)
  {
    super(frame, "Netlet", false);
    Panel text = new Panel(new GridLayout(0, 1));
    text.add(new Label("Netlet could not read the proxy settings of " + browserName + "."));
    text.add(new Label("Please give the proxy host and port by hand in its settings."));
    add("Center", text);
    okButton = new Button("OK");
    okButton.addActionListener(applet);
    Panel buttons = new Panel();
    buttons.add(okButton);
    add("South", buttons);
    pack();
  }
}
