/*
 * Rewrites standard MIDI files so that channels selecting bank MSB 8 (the Mega voice flag) get a
 * replacement bank LSB, program and rescaled note-on velocities, and lose every note from key 72
 * up. The user opens one or more files, ticks the channels to clean and presses Clean.
 * actionPerformed then checks, parses and rewrites each file in turn through shared working
 * fields, asks for a target name and writes the result with MidiSystem. For each track, setPatch
 * fills the per-channel replacement tables after the scan and before the copy that reads them. The
 * zoom factor lives in a one-line ini file under the user's home folder: the constructor reads it
 * and applies it through resizeUI, and save writes it back on exit.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileNameExtensionFilter;

public class NoMegaInMIDI extends JFrame implements ActionListener {

  /**
   * These strings are passed to About together with email, www, ver and app_name.
   */
  private String copyright="© 2004-2020 Example Author";
  private String email="author@vendor.example";
  private String www="http://www.vendor.example/yamaha/software/nomegainmidi";
  /**
   * ver is also appended as a page anchor when checking for a new version.
   */
  private String ver="1.17";
  private String app_name="MIDI Mega Voice Cleaner";

  protected static String sep=System.getProperty("file.separator");
  /**
   * Both folder paths are fixed when the class loads, from the user.home property, and the
   * constructor creates them in this order.
   */
  private static File appDataDir=new File(System.getProperty("user.home"),"Application Data");
  private static File iniDir=new File(System.getProperty("user.home"),"Application Data"+sep+"jososoft");

  /**
   * Product of every zoom factor applied so far, so it is the current scale relative to the packed
   * size. save writes it, and the View items divide their target by it.
   */
  private double view=1.0;
  /**
   * Scale read from the ini file. It stays 1.0 when the file is missing or its first line is not a
   * number.
   */
  private double view_ini=1.0;
  /**
   * Ratio between two neighbouring View sizes, set once in the constructor. The n-th View item
   * after Normal targets step to the power n.
   */
  private double step;
  /**
   * Lets resizeUI scale the menu items and update view only in the outermost call of a resize,
   * because the recursive calls find it true. Each View action clears it first.
   */
  private boolean set_once=false;
  /**
   * Screen size taken once at construction. It is used for the zoom step and to centre the window.
   */
  private Dimension d=Toolkit.getDefaultToolkit().getScreenSize();

  private JMenuBar bar;
  private JMenu filerMenu;
  private JMenu viewMenu;
  private JMenu helpMenu;
  private JMenuItem open;
  private JMenuItem exit;
  private JMenuItem w0, w1, w2, w3, w4, w5;
  private JMenuItem onlineHelp, help, tech_help, regis, about, checkNew;
  private JLabel la;
  private JButton clean, all, none, close;

  /**
   * Status texts for the label, by index: 0 start hint, 1 invalid file, 2 processing, 3 read
   * error, 4 write error, 5 processed, 6 saved.
   */
  private String[] text = {" Open MIDI file(s) to clean. Select Channels to clean. Press button 'Clean'."," Invalid MIDI file. Try again..."," Processing. Please wait..."," File reading error. Try again...", " File writing error. Try again...", " File processed. Ready to save..."," File(s) saved. Ready to open file(s)..."};

  /**
   * Working state of the Clean action. It is overwritten for each file, track and event and only
   * means something during one pass.
   */
  private File midifile;
  private File[] files;
  private byte[] content;
  private String filename, fileFirstName, styleName;
  private Sequence midi, output;
  private int fileRes;
  private Track[] inTrack;
  private Track outTrack;
  private MidiEvent event;
  private MidiMessage message;
  private byte[] mess;
  private long runTicks;
  private int status;

  /**
   * Per channel, filled by the scan of one track: [0] the last program number, [1] 1 once a bank
   * select MSB of 8 was seen, [2] the last bank LSB value.
   */
  private int[][] patch=new int[16][3];
  /**
   * Per channel replacement values written by setPatch: [0] bank LSB, [1] program number.
   */
  private int[][] outPatch=new int[16][2];
  /**
   * Per channel velocity factor from setPatch. A rebuilt note-on gets 30 plus this factor times
   * the old velocity.
   */
  private float[] vol=new float[16];

  /**
   * Index 0 to 15 stands for MIDI channels 1 to 16. Only ticked channels are cleaned.
   */
  private JCheckBox[] active=new JCheckBox[16];

  public static void main(String[] args)
  {
    new NoMegaInMIDI();
  }

  NoMegaInMIDI()
  {
    super("MIDI Mega Voice Cleaner");
    // Closing the window stores the zoom in the same way as the Exit item.
    addWindowListener(new WindowAdapter()
            {
              public void windowClosing(WindowEvent e)
              {
                save();
                System.exit(0);
              }
            });

    // the first line of the ini file holds the last zoom factor
    try {
      // The parent folder is created first because mkdir makes only the last level. Without it,
      // iniDir cannot be created when the parent is missing.
      if(!appDataDir.exists()) appDataDir.mkdir();
      if(!iniDir.exists()) iniDir.mkdir();
      File f=new File(iniDir,"MIDIMegaVoiceCleaner.ini");
      // Any failure here is swallowed and leaves view_ini at 1.0. This covers a missing file on
      // first run and a first line that is not a number.
      BufferedReader in=new BufferedReader(new FileReader(f.getAbsolutePath()));
      String str;
      int nr=0;
      // Only the first line is parsed. Any later lines are read and ignored.
      while((str=in.readLine())!=null) {
        if(nr==0) view_ini=Double.parseDouble(str);
        nr++;
      }
      in.close(); in=null;
    } catch(Exception e) {}

    bar=new JMenuBar();
    setJMenuBar(bar);

    filerMenu=new JMenu("File");

    open=new JMenuItem("Open MIDI File(s)");
    open.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK));
    open.addActionListener(this);
    filerMenu.add(open);

    filerMenu.addSeparator();

    exit=new JMenuItem("Exit");
    exit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK));
    exit.addActionListener(this);
    filerMenu.add(exit);

    bar.add(filerMenu);

    viewMenu=new JMenu("View");
    w0=new JMenuItem("Normal");
    w0.setAccelerator( KeyStroke.getKeyStroke(KeyEvent.VK_0, InputEvent.CTRL_MASK) );
    w0.addActionListener(this);
    viewMenu.add(w0);
    w1=new JMenuItem("Large");
    w1.setAccelerator( KeyStroke.getKeyStroke(KeyEvent.VK_1, InputEvent.CTRL_MASK) );
    w1.addActionListener(this);
    viewMenu.add(w1);
    w2=new JMenuItem("XL");
    w2.setAccelerator( KeyStroke.getKeyStroke(KeyEvent.VK_2, InputEvent.CTRL_MASK) );
    w2.addActionListener(this);
    viewMenu.add(w2);
    w3=new JMenuItem("XXL");
    w3.setAccelerator( KeyStroke.getKeyStroke(KeyEvent.VK_3, InputEvent.CTRL_MASK) );
    w3.addActionListener(this);
    viewMenu.add(w3);
    w4=new JMenuItem("XXXL");
    w4.setAccelerator( KeyStroke.getKeyStroke(KeyEvent.VK_4, InputEvent.CTRL_MASK) );
    w4.addActionListener(this);
    viewMenu.add(w4);
    w5=new JMenuItem("XXXXL");
    w5.setAccelerator( KeyStroke.getKeyStroke(KeyEvent.VK_5, InputEvent.CTRL_MASK) );
    w5.addActionListener(this);
    viewMenu.add(w5);
    bar.add(viewMenu);

    helpMenu=new JMenu("Help");
    onlineHelp =new JMenuItem("Online Help");
    onlineHelp.setAccelerator( KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.CTRL_MASK));
    onlineHelp .addActionListener(this);
    helpMenu.add(onlineHelp);
    help=new JMenuItem("Help");
    help.setAccelerator( KeyStroke.getKeyStroke(KeyEvent.VK_H, InputEvent.CTRL_MASK));
    help.addActionListener(this);
    helpMenu.add(help);
    tech_help=new JMenuItem("Technical Help");
    tech_help.addActionListener(this);
    helpMenu.add(tech_help);
    helpMenu.addSeparator();
    checkNew =new JMenuItem("Check for new Version");
    checkNew.addActionListener(this);
    helpMenu.add(checkNew);
    regis=new JMenuItem("Registration");
    regis.setAccelerator( KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_MASK));
    regis.addActionListener(this);
    helpMenu.add(regis);
    about=new JMenuItem("About");
    about.setAccelerator( KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK));
    about.addActionListener(this);
    helpMenu.add(about);

    bar.add(helpMenu);

    // Three rows: channel boxes, status label and buttons.
    setLayout(new GridLayout(3,1));

    JPanel tp=new JPanel();
    tp.setLayout(new GridLayout(1,16));
    for(int n=0; n<16; n++) {
      active[n]=new JCheckBox(""+(n+1));
      active[n].setSelected(true);
      tp.add(active[n]);
    }
    add(tp);

    JPanel tp1=new JPanel();
    la=new JLabel(text[0]);
    tp1.add(la);
    add(tp1);

    JPanel tp2=new JPanel();
    tp2.setLayout(new GridLayout(1,4));
    clean=new JButton("Clean");
    clean.addActionListener(this);
    // Clean, Select All and Select None stay disabled until files are chosen in the Open dialog.
    clean.setEnabled(false);
    tp2.add(clean);
    all=new JButton("Select All");
    all.addActionListener(this);
    all.setEnabled(false);
    tp2.add(all);
    none=new JButton("Select None");
    none.addActionListener(this);
    none.setEnabled(false);
    tp2.add(none);
    close=new JButton("Exit");
    close.addActionListener(this);
    tp2.add(close);
    add(tp2);

    setResizable(false);

    // pack sets the natural size at scale 1.0. The zoom step and all later scaling start from that
    // size.
    pack();

    // The icon path is relative to the working directory.
    setIconImage(Toolkit.getDefaultToolkit().getImage("icon.gif"));

    // zoom step chosen so that five steps still fit on the screen
    double step0=Math.pow((double)d.width/getWidth(),0.2);
    double step1=Math.pow((double)d.height/getHeight(),0.2);
    // The smaller root wins so that the largest size fits both ways. Example: a 1920 by 1080
    // screen and a 600 by 200 window give roots of about 1.262 and 1.401. step becomes 1.262 and
    // is then capped to 1.148.
    if(step0>step1) step=step1;
    else step=step0;
    if(step>1.148) step=1.148;
    // view starts at 1.0, so after this call it equals view_ini, and an unchanged session writes
    // the same value back.
    resizeUI(view_ini,this);

    setVisible(true);
  }

  /**
   * Multiplies the fonts and sizes of c and every component below it by zoom, recursing into each
   * child container. Fonts are rebuilt with the same style and a size of zoom*size rounded half
   * up; for example 12 pt at zoom 1.148 gives (int)(13.776+0.5)=14. A component whose font cannot
   * be read is passed over by the empty catch.
   */
  public void resizeUI(double zoom, Container c)
  {
    // The items of each menu are scaled directly here. set_once keeps the recursive calls from
    // scaling them again and from multiplying view more than once per resize.
    if(!set_once) {
      view*=zoom;
      for(int i=0;i<bar.getMenuCount();i++) {
        JMenu menu=bar.getMenu(i);
        for(int j=0;j<menu.getMenuComponentCount();j++) {
          JMenuItem item=menu.getItem(j);
          try {
            Font f=item.getFont();
            int size=f.getSize();
            int style=f.getStyle();
            item.setFont(new Font(null,style,(int) (zoom*size+.5)));
          } catch(Exception e) {}
        }
      }
      set_once=true;
    }

    Component[] comp=c.getComponents();
    Dimension m=c.getSize();
    // The container size uses the same half-up rounding, and each resize rounds again from the
    // current size.
    m.height=(int) (zoom*m.height+.5);
    m.width=(int) (zoom*m.width+.5);
    c.setSize(m);

    for(int i=0;i<comp.length;i++) {
      try {
        Font f=comp[i].getFont();
        int size=f.getSize();
        int style=f.getStyle();
        comp[i].setFont(new Font(null,style,(int) (zoom*size+.5)));
      } catch(Exception e) {}
      // A container is sized by its own recursive call, so only leaf components are sized in the
      // else branch.
      if (comp[i] instanceof Container) resizeUI(zoom,(Container) comp[i]);
      else {
        Dimension m2=comp[i].getSize();
        m2.height=(int) (zoom*m2.height+.5);
        m2.width=(int) (zoom*m2.width+.5);
        comp[i].setSize(m2);
      }
    }

    // Recentres the window on every call. The outermost call runs this last, so it uses the frame
    // size after all scaling.
    setLocation(d.width/2-getWidth()/2,d.height/2-getHeight()/2);
  }

  /**
   * Overwrites the ini file so that view is its only line. Write errors are ignored and exit goes
   * ahead.
   */
  private void save()
  {
    try {
      File f=new File(iniDir,"MIDIMegaVoiceCleaner.ini");
      BufferedWriter out=new BufferedWriter(new FileWriter(f.getAbsolutePath(),false));
      out.write(""+view);
      out.close(); out=null;
    } catch(IOException ex) {}
  }

  /**
   * Dispatches by event source. The Clean branch runs the whole read, check, convert and save
   * sequence for every chosen file on the event thread.
   */
  public void actionPerformed(ActionEvent e)
  {
    if (e.getSource() == exit || e.getSource() == close) {
      save();
      System.exit(0);
    } else if (e.getSource() == w0) {
      // Each View item passes target/view, so the total scale becomes the target whatever size is
      // current. Example: with step 1.148 and view at XL (about 1.318), choosing Large passes
      // about 0.871, and view ends at 1.148.
      set_once=false;
      resizeUI(1.0/view,this);
    } else if (e.getSource() == w1) {
      set_once=false;
      resizeUI(step/view,this);
    } else if (e.getSource() == w2) {
      set_once=false;
      resizeUI(step*step/view,this);
    } else if (e.getSource() == w3) {
      set_once=false;
      resizeUI(step*step*step/view,this);
    } else if (e.getSource() == w4) {
      set_once=false;
      resizeUI(step*step*step*step/view,this);
    } else if (e.getSource() == w5) {
      set_once=false;
      resizeUI(step*step*step*step*step/view,this);
    } else if (e.getSource() == onlineHelp) {
      new Browse(www+"/help.htm");
    } else if (e.getSource() == checkNew) {
      new Browse(www+"/index.htm#"+ver);
    } else if (e.getSource() == help) {
      // A Help or Regis window is created only while the class's aktiv flag is false.
      if(!Help.aktiv) new Help("readme.txt",www+"/help.htm");
    } else if (e.getSource() == tech_help) {
      new Browse("http://www.vendor.example/yamaha/articles/software_5.htm");
    } else if (e.getSource() == regis) {
      if(!Regis.aktiv) new Regis();
    } else if (e.getSource() == about) {
      new About(copyright,email,www,ver,app_name);
    } else if (e.getSource() == open) {
      try {
        JFileChooser d1=new JFileChooser("");
        d1.setFileFilter(new FileNameExtensionFilter("MIDI Files", "mid","kar"));
        d1.setDialogTitle("Open MIDI File(s)");
        d1.setMultiSelectionEnabled(true);
        // The Clean button is enabled only here, so files is set whenever Clean is pressed.
        if(d1.showOpenDialog(this)==JFileChooser.APPROVE_OPTION) {
          files=d1.getSelectedFiles();
          // Each new selection replaces files. Cancelling the dialog or an exception leaves the
          // previous list and button states as they were.
          clean.setEnabled(true);
          all.setEnabled(true);
          none.setEnabled(true);
        } else return;
      } catch(Exception ex) {
        return;
      }
    } else if (e.getSource() == all) {
      for(int n=0; n<16; n++) active[n].setSelected(true);
    } else if (e.getSource() == none) {
      for(int n=0; n<16; n++) active[n].setSelected(false);
    } else if (e.getSource() == clean) {
      // Files are handled one by one. Every return below ends the whole batch, so a bad file or a
      // cancelled save skips all files after it.
      for(int f=0; f<files.length; f++) {
        midifile=files[f];
        // The buffer is sized from the file length up front. A file whose length reads as 0 is
        // reported with the reading-error text.
        content=new byte[(int) midifile.length()];
        filename=midifile.getName();
        if(content.length==0) {
          la.setText(text[3]);
          return;
        }
        int dot=filename.indexOf(".");
        // Keeps the part before the first dot, for example "song.v2.mid" gives "song". A name
        // without a dot is used whole.
        fileFirstName=dot>=0 ? filename.substring(0,dot) : filename;
        // read the whole file, rejecting it early unless it starts with "MThd"
        FileInputStream fin=null;
        try {
          la.setText(text[2]);
          fin=new FileInputStream(midifile);
          int c, i=0, end=0;
          // Reads one byte at a time until end of stream. Reading stops by the fourth byte if the
          // header does not match.
          while(end==0) {
            c=fin.read();
            if(c==-1) {
              end=1;
              break;
            }
            content[i]=(byte) c;
            if(i==0 && content[i]!=0x4D) {
              fin.close(); fin=null;
              la.setText(text[1]);
              return;
            }
            if(i==1 && content[i]!=0x54) {
              fin.close(); fin=null;
              la.setText(text[1]);
              return;
            }
            if(i==2 && content[i]!=0x68) {
              fin.close(); fin=null;
              la.setText(text[1]);
              return;
            }
            if(i==3 && content[i]!=0x64) {
              fin.close(); fin=null;
              la.setText(text[1]);
              return;
            }
            i++;
          }
          fin.close(); fin=null;
        } catch(IOException p) {
          // On a read error the stream is closed if it is still open, and the batch stops with the
          // reading-error text.
          try {
            if(fin!=null) fin.close();
          } catch(IOException q) {

          }
          la.setText(text[3]);
          return;
        }
        // Files shorter than 100 bytes are rejected as invalid before any parsing.
        if(content.length<100) {
          la.setText(text[1]);
          return;
        }
        boolean begin=false;
        boolean end=false;
        if(content[0]==0x4D && content[1]==0x54 && content[2]==0x68 && content[3]==0x64) begin=true;
        if(begin==false) {
          la.setText(text[1]);
          return;
        }
        // look for an end-of-track meta event (FF 2F 00)
        for(int i=0; i<content.length-2; i++) {
          // Bytes are masked with 0xff because Java bytes are signed, so 0xFF would otherwise
          // compare as -1.
          if((content[i+0]&0xff)==0xFF && (content[i+1]&0xff)==0x2F && (content[i+2]&0xff)==0x00) {
            end=true;
            break;
          }
        }
        if(end==false) {
          la.setText(text[1]);
          return;
        }
        try {
          // MidiSystem parses the file a second time; the byte buffer serves only the checks
          // above. The output sequence uses the same resolution, so tick positions copy over
          // unchanged.
          midi=MidiSystem.getSequence(midifile);
          inTrack=midi.getTracks();
          fileRes=midi.getResolution();
          output=new Sequence(Sequence.PPQ,fileRes);
        } catch(InvalidMidiDataException ex) {
          la.setText(text[1]);
          return;
        } catch(IOException ex) {
          la.setText(text[3]);
          return;
        }
        // Each input track is scanned and copied on its own. The channel tables are cleared per
        // track, so a bank select seen in one track does not affect events in another.
        for(int t=0; t<inTrack.length; t++) {
          try {
            for(int j=0; j<inTrack[t].size(); j++) {
              event=inTrack[t].get(j);
              runTicks=event.getTick();
              message=event.getMessage();
              mess=message.getMessage();
              status=message.getStatus();
              // Meta type 3 is the sequence or track name in the MIDI file standard. Its bytes
              // from index 3 on are turned into characters, the last such event wins, and any
              // exception in this scan is ignored.
              if((status&0xff)==MetaMessage.META && mess[1]==3) {
                styleName="";
                for(int i=3; i<mess.length; i++) styleName+=(char) mess[i];
              }
            }
          } catch(Exception e1) {
          }
          la.setText(text[2]);
          for(int n=0; n<16; n++) {
            for(int m=0; m<3; m++) patch[n][m]=0;
            for(int m=0; m<2; m++) outPatch[n][m]=0;
            vol[n]=0f;
          }
          // collect program, Mega voice flag (bank MSB 8) and bank LSB per channel
          for(int j=0; j<inTrack[t].size(); j++) {
            event=inTrack[t].get(j);
            runTicks=event.getTick();
            message=event.getMessage();
            mess=message.getMessage();
            status=message.getStatus();
            // Here status%16 is the channel, 0xC0 to 0xCF are program changes and 0xB0 to 0xBF are
            // control changes. The last program and the last controller 32 value overwrite earlier
            // ones. Once set, the flag in [1] is never cleared by later events, so the order of
            // events within the track does not matter for it.
            if((status&0xff)>=ShortMessage.PROGRAM_CHANGE && (status&0xff)<ShortMessage.CHANNEL_PRESSURE) {
              patch[status%16][0]=((ShortMessage) message).getData1();
            } else if((status&0xff)>=ShortMessage.CONTROL_CHANGE && (status&0xff)<ShortMessage.PROGRAM_CHANGE) {
              if(((ShortMessage) message).getData1()==0 && ((ShortMessage) message).getData2()==8) {
                patch[status%16][1]=1;
              } else if(((ShortMessage) message).getData1()==32) {
                patch[status%16][2]=((ShortMessage) message).getData2();
              }
            }
          }
          for(int n=0; n<16; n++) {
            // A flagged channel whose last bank LSB is 32 or more is left uncleaned.
            if(patch[n][1]==1 && patch[n][2]>=32) patch[n][1]=0;
          }
          for(int n=0; n<16; n++) {
            // A pair that setPatch does not list leaves outPatch and vol at the zeros set above.
            // That channel then gets bank LSB 0, program 0 and velocity 30 on every note-on.
            if(patch[n][1]==1) setPatch(n,patch[n][2],patch[n][0]);
          }
          // copy the track, dropping high notes and replacing voice and velocity on cleaned channels
          try {
            // Creates one output track per input track, so the track count seen at save time
            // matches the input.
            outTrack=output.createTrack();
            for(int j=0; j<inTrack[t].size(); j++) {
              event=inTrack[t].get(j);
              runTicks=event.getTick();
              message=event.getMessage();
              mess=message.getMessage();
              status=message.getStatus();
              // A cleaned channel is a ticked channel whose flag is still set. On such a channel,
              // note-off and note-on events (0x80 to 0x9F) for key 72 (0x48) or higher are
              // dropped; every other event goes through the chain below.
              if(!(active[status%16].isSelected() && patch[status%16][1]==1 && (status&0xff)>=ShortMessage.NOTE_OFF && (status&0xff)<ShortMessage.POLY_PRESSURE && ((ShortMessage) message).getData1()>=0x48)) {
                // Note-ons with a velocity above 0 are rebuilt with the new velocity. For example,
                // factor 0.7 and velocity 100 give (int)(30+70)=100, while factor 1.0 and velocity
                // 110 give 140, clamped to 127. A note-on with velocity 0 matches none of the
                // branches and is copied as it is.
                if(active[status%16].isSelected() && patch[status%16][1]==1 && (status&0xff)>=ShortMessage.NOTE_ON && (status&0xff)<ShortMessage.POLY_PRESSURE && ((ShortMessage) message).getData2()!=0) {
                  int vel=(int) (30f+(vol[status%16]*((ShortMessage) message).getData2()));
                  if(vel>127) vel=127;
                  ShortMessage my_msg=new ShortMessage();
                  my_msg.setMessage(ShortMessage.NOTE_ON+(status%16), ((ShortMessage) message).getData1(), vel);
                  outTrack.add(new MidiEvent(my_msg, runTicks));
                } else if(active[status%16].isSelected() && patch[status%16][1]==1 && (status&0xff)>=ShortMessage.CONTROL_CHANGE && (status&0xff)<ShortMessage.PROGRAM_CHANGE && ((ShortMessage) message).getData1()==0) {
                  ShortMessage my_msg=new ShortMessage();
                  my_msg.setMessage(ShortMessage.CONTROL_CHANGE+(status%16), 0, 0);
                  outTrack.add(new MidiEvent(my_msg, runTicks));
                } else if(active[status%16].isSelected() && patch[status%16][1]==1 && (status&0xff)>=ShortMessage.CONTROL_CHANGE && (status&0xff)<ShortMessage.PROGRAM_CHANGE && ((ShortMessage) message).getData1()==32) {
                  ShortMessage my_msg=new ShortMessage();
                  my_msg.setMessage(ShortMessage.CONTROL_CHANGE+(status%16), 32, outPatch[status%16][0]);
                  outTrack.add(new MidiEvent(my_msg, runTicks));
                } else if(active[status%16].isSelected() && patch[status%16][1]==1 && (status&0xff)>=ShortMessage.PROGRAM_CHANGE && (status&0xff)<ShortMessage.CHANNEL_PRESSURE) {
                  ShortMessage my_msg=new ShortMessage();
                  my_msg.setMessage(ShortMessage.PROGRAM_CHANGE+(status%16), outPatch[status%16][1], 0);
                  outTrack.add(new MidiEvent(my_msg, runTicks));
                } else {
                  // Everything else, including meta and system exclusive events, is added as the
                  // same event object taken from the input track.
                  outTrack.add(event);
                }
              }
            }
          } catch(InvalidMidiDataException p) {

          }
        }
        la.setText(text[5]);
        // The suggested name is the input name with an underscore in front. It is resolved against
        // the dialog's starting directory.
        File file1=new File("_"+filename);
        JFileChooser d1=new JFileChooser("");
        d1.setSelectedFile(file1);
        d1.setDialogTitle("Save Converted MIDI File");
        if(d1.showSaveDialog(this)!=JFileChooser.APPROVE_OPTION) {
          la.setText(text[4]);
          return;
        }
        // The target is rebuilt from the dialog's current directory and the chosen file name.
        file1=new File(d1.getCurrentDirectory()+sep+d1.getSelectedFile().getName());
        la.setText(text[6]);
        try {
          int type=0;
          // A single track is written as type 0, more than one as type 1. A write error replaces
          // the "saved" text with the writing-error text and skips the remaining files.
          if(inTrack.length>1) type=1;
          MidiSystem.write(output,type,file1);
        } catch(IllegalArgumentException p) {
          la.setText(text[4]);
          return;
        } catch(FileNotFoundException p) {
          la.setText(text[4]);
          return;
        } catch(IOException p) {
          la.setText(text[4]);
          return;
        }
      }
    }
  }

  // maps a Mega voice (bank LSB p1, program p2) to a replacement bank LSB, program and velocity factor
  private void setPatch(int m, int p1, int p2)
  {
    // m is the channel index 0 to 15, p1 the bank LSB and p2 the program number, as collected in
    // patch. Pairs are tested top to bottom, and the first match sets all three values. A pair
    // that matches no branch leaves the channel's entries unchanged.
    if(p1==0 && p2==0) {
      outPatch[m][0]=0x74;
      outPatch[m][1]=0x18;
      vol[m]=0.7f;
    } else if(p1==0 && p2==1) {
      outPatch[m][0]=0x70;
      outPatch[m][1]=0x19;
      vol[m]=0.7f;
    } else if(p1==0 && p2==2) {
      outPatch[m][0]=0x10;
      outPatch[m][1]=0x19;
      vol[m]=0.85f;
    } else if(p1==1 && p2==2) {
      outPatch[m][0]=0x71;
      outPatch[m][1]=0x19;
      vol[m]=0.55f;
    } else if(p1==0 && p2==3) {
      outPatch[m][0]=0x70;
      outPatch[m][1]=0x1B;
      vol[m]=0.5f;
    } else if(p1==1 && p2==3) {
      outPatch[m][0]=0x76;
      outPatch[m][1]=0x1B;
      vol[m]=0.7f;
    } else if(p1==2 && p2==3) {
      outPatch[m][0]=0x79;
      outPatch[m][1]=0x1B;
      vol[m]=0.7f;
    } else if(p1==3 && p2==3) {
      outPatch[m][0]=0x79;
      outPatch[m][1]=0x1B;
      vol[m]=0.7f;
    } else if(p1==0 && p2==4) {
      outPatch[m][0]=0x70;
      outPatch[m][1]=0x1D;
      vol[m]=0.6f;
    } else if(p1==0 && p2==5) {
      outPatch[m][0]=0x70;
      outPatch[m][1]=0x1E;
      vol[m]=0.55f;
    } else if(p1==0 && p2==6) {
      outPatch[m][0]=0x73;
      outPatch[m][1]=0x1A;
      vol[m]=0.7f;
    } else if(p1==0 && p2==16) {
      outPatch[m][0]=0x70;
      outPatch[m][1]=0x20;
      vol[m]=0.75f;
    } else if(p1==0 && p2==17) {
      outPatch[m][0]=0x70;
      outPatch[m][1]=0x21;
      vol[m]=0.75f;
    } else if(p1==1 && p2==17) {
      outPatch[m][0]=0x72;
      outPatch[m][1]=0x21;
      vol[m]=0.75f;
    } else if(p1==2 && p2==17) {
      outPatch[m][0]=0x72;
      outPatch[m][1]=0x21;
      vol[m]=0.75f;
    } else if(p1==0 && p2==18) {
      outPatch[m][0]=0x70;
      outPatch[m][1]=0x22;
      vol[m]=0.75f;
    } else if(p1==1 && p2==18) {
      outPatch[m][0]=0x72;
      outPatch[m][1]=0x21;
      vol[m]=0.75f;
    } else if(p1==0 && p2==19) {
      outPatch[m][0]=0x70;
      outPatch[m][1]=0x23;
      vol[m]=0.75f;
    } else if(p1==0 && p2==48) {
      outPatch[m][0]=0x7A;
      outPatch[m][1]=0x30;
      vol[m]=0.7f;
    } else if(p1==0 && p2==49) {
      outPatch[m][0]=0x75;
      outPatch[m][1]=0x31;
      vol[m]=0.7f;
    } else if(p1==0 && p2==56) {
      outPatch[m][0]=0x7C;
      outPatch[m][1]=0x3D;
      vol[m]=0.7f;
    } else if(p1==0 && p2==64) {
      outPatch[m][0]=0x73;
      outPatch[m][1]=0x38;
      vol[m]=0.7f;
    } else if(p1==0 && p2==82) {
      outPatch[m][0]=0x75;
      outPatch[m][1]=0x42;
      vol[m]=0.7f;
    } else if(p1==3 && p2==3) {
      outPatch[m][0]=0x72;
      outPatch[m][1]=0x1C;
      vol[m]=1.0f;
    } else if(p1==4 && p2==3) {
      outPatch[m][0]=0x70;
      outPatch[m][1]=0x21;
      vol[m]=1.0f;
    } else if(p1==5 && p2==3) {
      outPatch[m][0]=0x6C;
      outPatch[m][1]=0x1B;
      vol[m]=1.0f;
    } else if(p1==6 && p2==3) {
      outPatch[m][0]=0x7E;
      outPatch[m][1]=0x1B;
      vol[m]=1.0f;
    } else if(p1==7 && p2==3) {
      outPatch[m][0]=0x7B;
      outPatch[m][1]=0x1B;
      vol[m]=1.0f;
    } else if(p1==8 && p2==3) {
      outPatch[m][0]=0x73;
      outPatch[m][1]=0x1D;
      vol[m]=1.0f;
    } else if(p1==0 && p2==6) {
      outPatch[m][0]=0x73;
      outPatch[m][1]=0x1A;
      vol[m]=1.0f;
    } else if(p1==1 && p2==17) {
      outPatch[m][0]=0x00;
      outPatch[m][1]=0x21;
      vol[m]=1.0f;
    } else if(p1==2 && p2==17) {
      outPatch[m][0]=0x00;
      outPatch[m][1]=0x21;
      vol[m]=1.0f;
    } else if(p1==1 && p2==18) {
      outPatch[m][0]=0x00;
      outPatch[m][1]=0x21;
      vol[m]=1.0f;
    } else if(p1==1 && p2==48) {
      outPatch[m][0]=0x00;
      outPatch[m][1]=0x30;
      vol[m]=1.0f;
    } else if(p1==1 && p2==49) {
      outPatch[m][0]=0x00;
      outPatch[m][1]=0x31;
      vol[m]=1.0f;
    } else if(p1==0 && p2==51) {
      outPatch[m][0]=0x00;
      outPatch[m][1]=0x33;
      vol[m]=1.0f;
    } else if(p1==0 && p2==54) {
      outPatch[m][0]=0x00;
      outPatch[m][1]=0x36;
      vol[m]=1.0f;
    } else if(p1==0 && p2==100) {
      outPatch[m][0]=0x00;
      outPatch[m][1]=0x34;
      vol[m]=1.0f;
    } else if(p1==0 && p2==101) {
      outPatch[m][0]=0x00;
      outPatch[m][1]=0x34;
      vol[m]=1.0f;
    } else if(p1==0 && p2==102) {
      outPatch[m][0]=0x00;
      outPatch[m][1]=0x34;
      vol[m]=1.0f;
    } else if(p1==0 && p2==105) {
      outPatch[m][0]=0x00;
      outPatch[m][1]=0x35;
      vol[m]=1.0f;
    } else if(p1==0 && p2==106) {
      outPatch[m][0]=0x00;
      outPatch[m][1]=0x35;
      vol[m]=1.0f;
    } else if(p1==0 && p2==103) {
      outPatch[m][0]=0x00;
      outPatch[m][1]=0x42;
      vol[m]=1.0f;
    } else if(p1==0 && p2==110) {
      outPatch[m][0]=0x00;
      outPatch[m][1]=0x35;
      vol[m]=1.0f;
    } else if(p1==0 && p2==107) {
      outPatch[m][0]=0x00;
      outPatch[m][1]=0x36;
      vol[m]=1.0f;
    } else if(p1==0 && p2==115) {
      outPatch[m][0]=0x00;
      outPatch[m][1]=0x34;
      vol[m]=1.0f;
    } else if(p1==0 && p2==120) {
      outPatch[m][0]=0x00;
      outPatch[m][1]=0x35;
      vol[m]=1.0f;
    } else if(p1==0 && p2==125) {
      outPatch[m][0]=0x00;
      outPatch[m][1]=0x36;
      vol[m]=1.0f;
    } else if(p1==1 && p2==1) {
      outPatch[m][0]=0x6C;
      outPatch[m][1]=0x1B;
      vol[m]=1.0f;
    } else if(p1==2 && p2==1) {
      outPatch[m][0]=0x6C;
      outPatch[m][1]=0x1B;
      vol[m]=1.0f;
    } else if(p1==3 && p2==0) {
      outPatch[m][0]=0x76;
      outPatch[m][1]=0x18;
      vol[m]=1.0f;
    } else if(p1==4 && p2==0) {
      outPatch[m][0]=0x73;
      outPatch[m][1]=0x19;
      vol[m]=1.0f;
    } else if(p1==5 && p2==0) {
      outPatch[m][0]=0x70;
      outPatch[m][1]=0x19;
      vol[m]=1.0f;
    } else if(p1==5 && p2==1) {
      outPatch[m][0]=0x75;
      outPatch[m][1]=0x19;
      vol[m]=1.0f;
    } else if(p1==6 && p2==1) {
      outPatch[m][0]=0x75;
      outPatch[m][1]=0x19;
      vol[m]=1.0f;
    } else if(p1==7 && p2==1) {
      outPatch[m][0]=0x77;
      outPatch[m][1]=0x1B;
      vol[m]=1.0f;
    } else if(p1==8 && p2==1) {
      outPatch[m][0]=0x77;
      outPatch[m][1]=0x1B;
      vol[m]=1.0f;
    } else if(p1==1 && p2==56) {
      outPatch[m][0]=0x75;
      outPatch[m][1]=0x3E;
      vol[m]=1.0f;
    } else if(p1==2 && p2==56) {
      outPatch[m][0]=0x75;
      outPatch[m][1]=0x3D;
      vol[m]=1.0f;
    } else if(p1==1 && p2==89) {
      outPatch[m][0]=0x79;
      outPatch[m][1]=0x19;
      vol[m]=1.0f;
    } else if(p1==1 && p2==90) {
      outPatch[m][0]=0x7F;
      outPatch[m][1]=0x1A;
      vol[m]=1.0f;
    } else if(p1==4 && p2==12) {
      outPatch[m][0]=0x72;
      outPatch[m][1]=0x19;
      vol[m]=1.0f;
    } else if(p1==0 && p2==13) {
      outPatch[m][0]=0x60;
      outPatch[m][1]=0x18;
      vol[m]=1.0f;
    } else if(p1==11 && p2==1) {
      outPatch[m][0]=0x78;
      outPatch[m][1]=0x19;
      vol[m]=1.0f;
    } else if(p1==12 && p2==1) {
      outPatch[m][0]=0x75;
      outPatch[m][1]=0x19;
      vol[m]=1.0f;
    } else if(p1==4 && p2==17) {
      outPatch[m][0]=0x75;
      outPatch[m][1]=0x19;
      vol[m]=1.0f;
    } else if(p1==5 && p2==17) {
      outPatch[m][0]=0x2B;
      outPatch[m][1]=0x21;
      vol[m]=1.0f;
    } else if(p1==3 && p2==18) {
      outPatch[m][0]=0x2B;
      outPatch[m][1]=0x21;
      vol[m]=1.0f;
    } else if(p1==4 && p2==18) {
      outPatch[m][0]=0x2B;
      outPatch[m][1]=0x21;
      vol[m]=1.0f;
    } else if(p1==5 && p2==18) {
      outPatch[m][0]=0x2B;
      outPatch[m][1]=0x21;
      vol[m]=1.0f;
    } else if(p1==3 && p2==17) {
      outPatch[m][0]=0x2B;
      outPatch[m][1]=0x21;
      vol[m]=1.0f;
    } else if(p1==2 && p2==18) {
      outPatch[m][0]=0x2B;
      outPatch[m][1]=0x21;
      vol[m]=1.0f;
    } else if(p1==0 && p2==20) {
      outPatch[m][0]=0x2B;
      outPatch[m][1]=0x21;
      vol[m]=1.0f;
    } else if(p1==10 && p2==1) {
      outPatch[m][0]=0x70;
      outPatch[m][1]=0x19;
      vol[m]=1.0f;
    } else if(p1==13 && p2==2) {
      outPatch[m][0]=0x70;
      outPatch[m][1]=0x19;
      vol[m]=1.0f;
    } else if(p1==14 && p2==1) {
      outPatch[m][0]=0x70;
      outPatch[m][1]=0x19;
      vol[m]=1.0f;
    } else if(p1==15 && p2==1) {
      outPatch[m][0]=0x70;
      outPatch[m][1]=0x19;
      vol[m]=1.0f;
    } else if(p1==16 && p2==1) {
      outPatch[m][0]=0x70;
      outPatch[m][1]=0x19;
      vol[m]=1.0f;
    } else if(p1==3 && p2==48) {
      outPatch[m][0]=0x75;
      outPatch[m][1]=0x30;
      vol[m]=1.0f;
    } else if(p1==4 && p2==48) {
      outPatch[m][0]=0x75;
      outPatch[m][1]=0x30;
      vol[m]=1.0f;
    } else if(p1==5 && p2==48) {
      outPatch[m][0]=0x75;
      outPatch[m][1]=0x30;
      vol[m]=1.0f;
    } else if(p1==2 && p2==49) {
      outPatch[m][0]=0x75;
      outPatch[m][1]=0x31;
      vol[m]=1.0f;
    } else if(p1==3 && p2==49) {
      outPatch[m][0]=0x75;
      outPatch[m][1]=0x31;
      vol[m]=1.0f;
    } else if(p1==4 && p2==49) {
      outPatch[m][0]=0x75;
      outPatch[m][1]=0x31;
      vol[m]=1.0f;
    }
  }
}
