import javax.swing.JOptionPane;

/**
 * The About box: name and version, copyright, e-mail and web address, closed by OK.
 */
public class About {

  About(String copyright, String email, String www, String ver, String app_name)
  {
    String[] lines={app_name+" "+ver, copyright, email, www};
    JOptionPane.showMessageDialog(null,lines,"About",JOptionPane.INFORMATION_MESSAGE);
  }
}
