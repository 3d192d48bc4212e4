/*
 * Builds a non-modal window from a map of rule names to Vectors of port strings, with one label
 * per rule name, such as "web: 50123, 50124". The OK button and the window's close box both
 * dispose it.
 */
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Lists each rule with the local ports it listens on.
 */
public class PortInfoDialog extends Dialog implements ActionListener
{
  public PortInfoDialog(Frame frame, Hashtable clientPortMap)
  {
    super(frame, "Netlet ports", false);
    Panel list = new Panel(new GridLayout(0, 1));
    // Hashtable keys come in no fixed order, so the labels may appear in any order.
    Enumeration names = clientPortMap.keys();
    while (names.hasMoreElements()) {
      String name = (String)names.nextElement();
      StringBuffer ports = new StringBuffer();
      Enumeration e = ((Vector)clientPortMap.get(name)).elements();
      while (e.hasMoreElements()) {
        // The separator is skipped only before the first port, giving "a, b, c" with no leading
        // comma.
        ports.append(ports.length() == 0 ? "" : ", ").append((String)e.nextElement());
      }
      list.add(new Label(name + ": " + ports));
    }
    add("Center", list);
    Button okButton = new Button("OK");
    okButton.addActionListener(this);
    Panel buttons = new Panel();
    buttons.add(okButton);
    add("South", buttons);
    // Without this listener the window's close box would do nothing.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e)
      {
        dispose();
      }
    });
    pack();
  }

  public void actionPerformed(ActionEvent e)
  {
    dispose();
  }
}
