/*
 * Shows fixed registration instructions in a small window with a Close button. The static aktiv
 * flag is true from construction until the window is disposed, whether by the title bar or by
 * Close.
 */
import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This window tells how to register the program. aktiv is true while it is open.
 */
public class Regis extends JFrame implements ActionListener {

  static boolean aktiv=false;

  private JButton close;

  Regis()
  {
    super("Registration");
    // Reset in windowClosed below, which runs only after dispose.
    aktiv=true;
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    addWindowListener(new WindowAdapter()
            {
              public void windowClosed(WindowEvent e)
              {
                aktiv=false;
              }
            });

    // The html form lets the label break the line at the br tag.
    JLabel la=new JLabel("<html>To register MIDI Mega Voice Cleaner, send an e-mail<br>"
        +"to author@vendor.example with your name.</html>");
    // Pads the text by 10 pixels on every side.
    la.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
    add(la,BorderLayout.CENTER);

    JPanel tp=new JPanel();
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
    if (e.getSource() == close) dispose();
  }
}
