/*
 * Shows a read-only text area filled from a text file, with buttons that open the online help URL
 * through Browse or close the window. The static aktiv flag is set when one is built and cleared
 * when it is disposed, so callers can tell whether a help window is open.
 */
import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * This window shows the text of a help file from the working directory, with a button for the
 * online help. aktiv is true while it is open.
 */
public class Help extends JFrame implements ActionListener {

  static boolean aktiv=false;

  private String url;
  private JButton online, close;

  Help(String file, String url)
  {
    super("Help");
    this.url=url;
    // The flag is cleared in windowClosed, which runs after dispose, so both the title-bar close
    // and the Close button reset it.
    aktiv=true;
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    addWindowListener(new WindowAdapter()
            {
              public void windowClosed(WindowEvent e)
              {
                aktiv=false;
              }
            });

    JTextArea ta=new JTextArea(25,70);
    ta.setEditable(false);
    try {
      BufferedReader in=new BufferedReader(new FileReader(file));
      String str;
      while((str=in.readLine())!=null) ta.append(str+"\n");
      in.close(); in=null;
    } catch(IOException e) {}
    // Appending may leave the caret at the end, and the caret sets the scroll position, so it is
    // put back to the first line.
    ta.setCaretPosition(0);
    add(new JScrollPane(ta),BorderLayout.CENTER);

    JPanel tp=new JPanel();
    online=new JButton("Online Help");
    online.addActionListener(this);
    tp.add(online);
    close=new JButton("Close");
    close.addActionListener(this);
    tp.add(close);
    add(tp,BorderLayout.SOUTH);

    pack();
    setLocationRelativeTo(null);
    setVisible(true);
  }

  public void actionPerformed(ActionEvent e)
  {
    if (e.getSource() == online) {
      new Browse(url);
    } else if (e.getSource() == close) {
      dispose();
    }
  }
}
