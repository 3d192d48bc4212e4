import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;

/**
 * Asks for the proxy port when the proxy's settings do not give it. SServer reads the port
 * when its OK is pressed.
 */
public class ProxyPortDialog extends Dialog
{
  public Button okButton;
  TextField portField;

  public ProxyPortDialog(Frame frame, SServer applet)
  {
    super(frame, "Netlet", true);
    add("North", new Label("Netlet needs the port of your proxy server."));
    Panel input = new Panel();
    input.add(new Label("Proxy port:"));
    portField = new TextField(6);
    input.add(portField);
    add("Center", input);
    okButton = new Button("OK");
    okButton.addActionListener(applet);
    Panel buttons = new Panel();
    buttons.add(okButton);
    add("South", buttons);
  }

  public void prepare()
  {
    clearInput();
    pack();
  }

  /* Returns once the dialog is hidden again. */
  public void display()
  {
    setVisible(true);
  }

  public String getPortText()
  {
    return portField.getText().trim();
  }

  public void clearInput()
  {
    portField.setText("");
  }
}
