import java.awt.Desktop;
import java.net.URI;

/**
 * Opens a web page in the system's default browser. Errors are ignored.
 */
public class Browse {

  Browse(String url)
  {
    try {
      Desktop.getDesktop().browse(new URI(url));
    } catch(Exception e) {}
  }
}
