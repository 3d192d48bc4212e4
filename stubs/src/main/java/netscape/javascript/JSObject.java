package netscape.javascript;

import java.applet.Applet;

/**
 * Stand-in for the browser's bridge to the page's scripts, which only a browser's Java plug-in
 * has. A JSObject is a member path from the applet's window; eval prints that path and the
 * script on standard output and returns null.
 */
public class JSObject {
    private String path;

    private JSObject(String path) {
        this.path = path;
    }

    public static JSObject getWindow(Applet applet) {
        return new JSObject("window");
    }

    public Object getMember(String name) {
        return new JSObject(path + "." + name);
    }

    public Object eval(String script) {
        System.out.println("JSObject " + path + " eval: " + script);
        return null;
    }
}
