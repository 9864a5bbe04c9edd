/*
 * Starts the program's main window in this JVM before each test. It drives the window by clicking
 * menu items and buttons on the event thread, and answers the file choosers and dialogs from the
 * test thread. Test MIDI files are built from event strings and read back into the same form, then
 * split per channel and compared with the expected conversions. A click that opens a modal dialog
 * blocks until that dialog closes, so later returns a latch that the test awaits only after
 * answering the dialog. Zoom saving is checked in child JVMs that run this class's main with a
 * temporary home directory.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the program's own window, as main creates it, under a display (Xvfb). Events are
 * "tick status data1 data2", status in hex; channels 1 and 3 use Mega voices, channel 2 does not.
 */
class NoMegaInMIDITest {

  /**
   * Status low nibble gives the zero-based channel. B0/B2/B1 are controller 0 and 32 settings on
   * channels 1, 3 and 2, and C0/C2/C1 set the program. For example, "10 92 64 120" is a note on
   * channel 3 with velocity 120.
   */
  static final String[] IN={"0 B0 0 8","0 B0 32 0","0 C0 0 0","0 B2 0 8","0 B2 32 1","0 C2 48 0",
      "0 B1 0 0","0 C1 5 0","10 90 60 80","10 90 72 80","10 92 64 120","10 91 72 90","20 80 60 0",
      "20 80 72 0","20 92 64 0","20 81 72 0"};
  // channel 1: (LSB 0, program 0) becomes LSB 0x74, program 0x18, velocity 30+0.7*v;
  // channel 3: (LSB 1, program 48) becomes LSB 0, program 0x30, velocity 30+v, at most 127
  static final String[] CH1={"0 B0 0 0","0 B0 32 116","0 C0 24 0","10 90 60 86","20 80 60 0"};
  /**
   * For example, velocity 120 gives 30+120=150, which is capped at 127. Channel 1's velocity 80
   * gives 30+56=86.
   */
  static final String[] CH3={"0 B2 0 0","0 B2 32 0","0 C2 48 0","10 92 64 127","20 92 64 0"};

  static final String WWW="http://www.vendor.example/yamaha/software/nomegainmidi";
  // where stubs/stub-browser records the URLs it is handed
  static final Path LOG=Path.of(System.getenv().getOrDefault("STUB_BROWSER_LOG",
      "/tmp/stub-browser.log"));

  /**
   * A fresh directory for each test. child also passes it as user.home, so the ini file is written
   * there.
   */
  @TempDir Path tmp;
  JFrame frame;

  @BeforeEach void start() throws Exception
  {
    // invokeAndWait returns once main has run on the event thread, so program can find the showing
    // frame.
    SwingUtilities.invokeAndWait(() -> NoMegaInMIDI.main(new String[0]));
    frame=program();
  }

  @AfterEach void stop() throws Exception
  {
    // Disposes every window, dialogs included, so the next test finds only its own frame.
    SwingUtilities.invokeAndWait(() -> { for(Window w: Window.getWindows()) w.dispose(); });
  }

  @Test void openCleanAndSave() throws Exception
  {
    open(midi("one.mid",1,IN),midi("two.mid",2,IN));
    // doClick runs on the event thread and stays inside the save dialogs until both are answered,
    // so the latch is awaited only after both choose calls.
    CountDownLatch done=later(button("Clean")::doClick);
    choose("Save Converted MIDI File",tmp.resolve("_one.mid").toFile());
    choose("Save Converted MIDI File",tmp.resolve("_two.mid").toFile());
    assertTrue(done.await(20,TimeUnit.SECONDS));
    assertEquals(" File(s) saved. Ready to open file(s)...",label().getText());
    for(int type=0; type<2; type++) {
      File out=tmp.resolve(type==0 ? "_one.mid" : "_two.mid").toFile();
      List<String> events=events(out);
      // The output keeps each input's format: one.mid has one track and is type 0, and two.mid has
      // two tracks and is type 1.
      assertEquals(type,MidiSystem.getMidiFileFormat(out).getType());
      assertEquals(List.of(CH1),channel(events,0));
      // Channel 2 must come out exactly as it went in.
      assertEquals(channel(List.of(IN),1),channel(events,1));
      assertEquals(List.of(CH3),channel(events,2));
    }
  }

  @Test void channels() throws Exception
  {
    open(midi("song.mid",1,IN));
    // With only channel 3 selected, channel 1 must stay unconverted while channel 3 is converted.
    later(button("Select None")::doClick).await();
    later(button("3")::doClick).await();
    List<String> out=clean(tmp.resolve("_song.mid").toFile());
    assertEquals(channel(List.of(IN),0),channel(out,0));
    assertEquals(List.of(CH3),channel(out,2));
    later(button("Select All")::doClick).await();
    // The channel toggles are labelled 1 to 16.
    for(int n=1; n<=16; n++) assertTrue(button(""+n).isSelected());
  }

  @Test void errorPaths() throws Exception
  {
    Files.write(tmp.resolve("text.mid")," not a MIDI file".repeat(10).getBytes());
    Files.createFile(tmp.resolve("empty.mid"));
    midi("short.mid",1,"0 90 60 80");
    String[][] cases={{"text.mid"," Invalid MIDI file. Try again..."},
        {"empty.mid"," File reading error. Try again..."},
        {"short.mid"," Invalid MIDI file. Try again..."}};
    for(String[] c: cases) {
      open(tmp.resolve(c[0]).toFile());
      // These inputs fail before any save dialog, so the click finishes without choose.
      assertTrue(later(button("Clean")::doClick).await(10,TimeUnit.SECONDS));
      assertEquals(c[1],label().getText(),c[0]);
    }
    open(midi("song.mid",1,IN));
    // Cancelling the save dialog counts as a writing error.
    clean(null);
    assertEquals(" File writing error. Try again...",label().getText());
    assertEquals(4,tmp.toFile().list().length); // the four inputs, nothing written
    Files.createDirectory(tmp.resolve("_song.mid")); // a folder where the file should be written
    CountDownLatch done=later(button("Clean")::doClick);
    choose("Save Converted MIDI File",tmp.resolve("_song.mid").toFile());
    assertTrue(done.await(20,TimeUnit.SECONDS));
    assertEquals(" File writing error. Try again...",label().getText());
  }

  @Test void view() throws Exception
  {
    Field f=NoMegaInMIDI.class.getDeclaredField("step");
    f.setAccessible(true);
    // step is read from the frame itself, because the expected sizes depend on it.
    double step=f.getDouble(frame);
    int size=label().getFont().getSize(), menu=item("Exit").getFont().getSize();
    later(item("XL")::doClick).await();
    // XL is expected to scale by step twice, rounded half up. For example, size 12 with step 1.25
    // gives 12*1.5625=18.75, and adding .5 gives 19.
    assertEquals((int) (size*step*step+.5),label().getFont().getSize());
    assertEquals((int) (menu*step*step+.5),item("Exit").getFont().getSize());
    later(item("Normal")::doClick).await();
    assertEquals(size,label().getFont().getSize());
  }

  @Test void exitSavesZoom() throws Exception
  {
    Path ini=tmp.resolve("Application Data/jososoft/MIDIMegaVoiceCleaner.ini");
    // The first child starts with no ini, so it prints the default size, picks XL and writes the
    // zoom on exit.
    int size=Integer.parseInt(child("XL"));
    double zoom=Double.parseDouble(Files.readString(ini));
    assertTrue(zoom>1.0);
    // The second child starts with the saved zoom, so its size must be the default size times the
    // zoom, rounded. It then picks Normal, which saves 1.0.
    assertEquals((int) (size*zoom+.5),Integer.parseInt(child("Normal")));
    assertEquals(1.0,Double.parseDouble(Files.readString(ini)),1e-9);
  }

  /** Runs main below in a child JVM: it prints the label's font size, picks the view, exits. */
  String child(String view) throws Exception
  {
    // Uses the same java binary and classpath as this JVM, and runs this class's main with the
    // view name as its argument.
    Process p=new ProcessBuilder(System.getProperty("java.home")+"/bin/java","-Duser.home="+tmp,
        "-cp",System.getProperty("java.class.path"),"NoMegaInMIDITest",view)
        .redirectError(ProcessBuilder.Redirect.INHERIT).start();
    assertTrue(p.waitFor(60,TimeUnit.SECONDS));
    assertEquals(0,p.exitValue());
    // Output is read only after exit. It holds just the one printed number.
    return new String(p.getInputStream().readAllBytes()).trim();
  }

  public static void main(String[] args) throws Exception
  {
    NoMegaInMIDI.main(new String[0]);
    NoMegaInMIDITest t=new NoMegaInMIDITest();
    t.frame=program();
    System.out.println(t.label().getFont().getSize());
    // The view change is awaited before Exit. Exit is not awaited, because it is expected to end
    // the JVM while the main thread sleeps.
    later(t.item(args[0])::doClick).await();
    later(t.item("Exit")::doClick);
    Thread.sleep(30000);
  }

  @Test void browse() throws Exception
  {
    Files.deleteIfExists(LOG);
    later(item("Online Help")::doClick).await();
    later(item("Check for new Version")::doClick).await();
    // The log is written by a stub, so it is polled until both URLs are there.
    until(() -> browsed().size()==2);
    // Compared as sets, so either order of the two calls passes.
    assertEquals(Set.of(WWW+"/help.htm",WWW+"/index.htm#1.17"),Set.copyOf(browsed()));
  }

  @Test void help() throws Exception
  {
    Window w=onceAtATime("Help","Help");
    // This matches only if readme.txt uses "\n" line ends and ends with one, because Help adds
    // "\n" after every line.
    assertEquals(Files.readString(Path.of("readme.txt")),((JTextArea) find(w,JTextArea.class)).getText());
    Files.deleteIfExists(LOG);
    later(((AbstractButton) find(w,"Online Help"))::doClick).await();
    until(() -> browsed().equals(List.of(WWW+"/help.htm")));
  }

  @Test void registration() throws Exception
  {
    onceAtATime("Registration","Registration");
  }

  @Test void about() throws Exception
  {
    // The About box is a modal option pane, so this click returns only after OK is pressed.
    CountDownLatch done=later(item("About")::doClick);
    Window w=window("About");
    for(String s: new String[] {"MIDI Mega Voice Cleaner 1.17","\u00a9 2004-2020 Example Author"}) {
      assertTrue(find(w,s)!=null,s);
    }
    later(((AbstractButton) find(w,"OK"))::doClick);
    assertTrue(done.await(10,TimeUnit.SECONDS));
  }

  /** Opens the window from the menu, clicks again while it is open, closes it and opens it again. */
  Window onceAtATime(String name, String title) throws Exception
  {
    later(item(name)::doClick).await();
    Window w=window(title);
    later(item(name)::doClick).await();
    // A second menu click while the window is open must not show a second window with that title.
    assertEquals(1,Arrays.stream(Window.getWindows()).filter(k -> k.isShowing()
        && title.equals(((Frame) k).getTitle())).count());
    later(((AbstractButton) find(w,"Close"))::doClick).await();
    // The old window must be gone before reopening, otherwise window could return it.
    until(() -> !w.isShowing());
    later(item(name)::doClick).await();
    return window(title);
  }

  static List<String> browsed()
  {
    try {
      return Files.readAllLines(LOG);
    } catch(java.io.IOException e) {
      // A missing log reads as empty, so until keeps polling.
      return List.of();
    }
  }

  /** Opens files through File > Open MIDI File(s). */
  void open(File... files) throws Exception
  {
    // The chooser is modal, so the latch falls only after the selection is approved below.
    CountDownLatch done=later(item("Open MIDI File(s)")::doClick);
    JFileChooser c=chooser("Open MIDI File(s)");
    SwingUtilities.invokeAndWait(() -> { c.setSelectedFiles(files); c.approveSelection(); });
    assertTrue(done.await(10,TimeUnit.SECONDS));
  }

  /** Presses Clean and saves to file, or cancels the save when file is null. */
  List<String> clean(File file) throws Exception
  {
    CountDownLatch done=later(button("Clean")::doClick);
    choose("Save Converted MIDI File",file);
    assertTrue(done.await(20,TimeUnit.SECONDS));
    // A cancelled save writes nothing, so there are no events to return.
    return file==null ? null : events(file);
  }

  /** Approves the named file chooser with the file, or cancels it when file is null. */
  void choose(String title, File file) throws Exception
  {
    JFileChooser c=chooser(title);
    SwingUtilities.invokeAndWait(() -> {
      if(file==null) c.cancelSelection();
      else {
        c.setSelectedFile(file);
        c.approveSelection();
      }
    });
    // Waits until it is hidden, so that the next chooser lookup with the same title cannot find
    // this one.
    until(() -> !c.isShowing());
  }

  JFileChooser chooser(String title) throws Exception
  {
    return (JFileChooser) find(window(title),JFileChooser.class);
  }

  File midi(String name, int tracks, String... events) throws Exception
  {
    // Timing is 96 ticks per quarter note. Track 1 holds a type 3 meta event, the track name, then
    // the given events.
    Sequence s=new Sequence(Sequence.PPQ,96);
    Track t=s.createTrack();
    byte[] title="Test song with two Mega voice channels".getBytes();
    t.add(new MidiEvent(new MetaMessage(3,title,title.length),0));
    for(String e: events) {
      String[] p=e.split(" ");
      t.add(new MidiEvent(new ShortMessage(Integer.parseInt(p[1],16),Integer.parseInt(p[2]),
          Integer.parseInt(p[3])),Long.parseLong(p[0])));
    }
    // Extra tracks hold only the name.
    for(int n=1; n<tracks; n++) s.createTrack().add(new MidiEvent(new MetaMessage(3,title,
        title.length),0));
    File f=tmp.resolve(name).toFile();
    // Type 1 for several tracks, type 0 for one.
    MidiSystem.write(s,tracks>1 ? 1 : 0,f);
    return f;
  }

  /** The short messages of all tracks of a MIDI file, in the events' own form. */
  static List<String> events(File f) throws Exception
  {
    List<String> list=new ArrayList<String>();
    for(Track t: MidiSystem.getSequence(f).getTracks()) {
      for(int i=0; i<t.size(); i++) {
        MidiMessage m=t.get(i).getMessage();
        // Meta and system messages are skipped. The status is printed as upper-case hex, such as
        // 0xB2 as "B2", to match the input strings.
        if(m instanceof ShortMessage) list.add(t.get(i).getTick()+" "+Integer.toHexString(
            m.getStatus()).toUpperCase()+" "+((ShortMessage) m).getData1()+" "
            +((ShortMessage) m).getData2());
      }
    }
    return list;
  }

  static List<String> channel(List<String> events, int n)
  {
    List<String> list=new ArrayList<String>();
    // Zero-based channel from the status. For example, B2 is 178, and 178%16=2, which is channel
    // 3.
    for(String e: events) if(Integer.parseInt(e.split(" ")[1],16)%16==n) list.add(e);
    return list;
  }

  static JFrame program()
  {
    for(Frame f: Frame.getFrames()) if(f instanceof NoMegaInMIDI && f.isShowing()) return (JFrame) f;
    throw new AssertionError("no window");
  }

  JMenuItem item(String name)
  {
    for(int i=0; i<frame.getJMenuBar().getMenuCount(); i++) {
      JMenu menu=frame.getJMenuBar().getMenu(i);
      for(int j=0; j<menu.getItemCount(); j++) {
        // getItem gives null for separators, so those are skipped.
        if(menu.getItem(j)!=null && menu.getItem(j).getText().equals(name)) return menu.getItem(j);
      }
    }
    throw new AssertionError("no menu item "+name);
  }

  AbstractButton button(String text)
  {
    return (AbstractButton) find(frame,text);
  }

  JLabel label()
  {
    return (JLabel) find(frame,JLabel.class);
  }

  static Window window(String title) throws Exception
  {
    // Tries 100 times at 100 ms, about ten seconds, for dialogs and frames that open on the event
    // thread.
    for(int n=0; n<100; n++) {
      for(Window w: Window.getWindows()) {
        String t=w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame
            ? ((Frame) w).getTitle() : null;
        if(w.isShowing() && title.equals(t)) return w;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("no window "+title);
  }

  /** The first component of the type, or the first button or label with the text. */
  static Component find(Container c, Object what)
  {
    // Depth first: each component is checked before its children, so the first match in that order
    // is returned.
    for(Component k: c.getComponents()) {
      String text=k instanceof AbstractButton ? ((AbstractButton) k).getText() : k instanceof JLabel
          ? ((JLabel) k).getText() : null;
      if(what instanceof Class ? ((Class<?>) what).isInstance(k) : what.equals(text)) return k;
      Component inner=k instanceof Container ? find((Container) k,what) : null;
      if(inner!=null) return inner;
    }
    return null;
  }

  static CountDownLatch later(Runnable r)
  {
    CountDownLatch done=new CountDownLatch(1);
    // The latch falls only after r returns. If r throws, it never falls and the await times out.
    SwingUtilities.invokeLater(() -> { r.run(); done.countDown(); });
    return done;
  }

  static void until(BooleanSupplier ok) throws Exception
  {
    // Polls for about ten seconds, then asserts the last result.
    for(int n=0; n<100 && !ok.getAsBoolean(); n++) Thread.sleep(100);
    assertTrue(ok.getAsBoolean());
  }
}
