/*
 * Builds one non-modal warning window that is reused. setTarget rewrites its message for each new
 * connection, and isWarningOff reports whether the user chose to stop the warnings. The OK button
 * reports to the applet, which handles the click.
 */
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;

/**
 * Warns that an application connects to a rule's port, and so to the rule's server.
 */
public class PortWarnDialog extends Dialog
{
  public Button okButton;
  private Label message;
  private Checkbox noMoreWarnings = null;

  public PortWarnDialog(Frame frame, SServer applet, String host, String port)
  {
    super(frame, "Netlet", false);
    message = new Label();
    setTarget(host, port);
    add("North", message);
    // The checkbox exists only when showPortWarnCheckbox is exactly "true"; without it,
    // isWarningOff always returns false.
    if ("true".equals(SServer.showPortWarnCheckbox)) {
      noMoreWarnings = new Checkbox("Do not show this again");
      add("Center", noMoreWarnings);
    }
    okButton = new Button("OK");
    okButton.addActionListener(applet);
    Panel buttons = new Panel();
    buttons.add(okButton);
    add("South", buttons);
    pack();
  }

  public void setTarget(String host, String port)
  {
    message.setText("An application is connecting through Netlet to " + host + ":" + port);
  }

  public boolean isWarningOff()
  {
    return noMoreWarnings != null && noMoreWarnings.getState();
  }
}
