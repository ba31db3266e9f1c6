/*
 * Starts the sketch once for every test, waits for its first frame, hooks a listener onto its line
 * out that records the loudest sample, and opens an OSC sender to the loopback port. Tests drive
 * the sketch by OSC messages or mouse handlers, then check either the recorded peak or the
 * sketch's centers and adsrs maps. The static sketch, port and peak are shared by all tests, so a
 * test calls hush before it measures sound, and tests use different track numbers so that state
 * left by one test does not affect another.
 */
import static org.junit.Assert.*;

import com.illposed.osc.OSCMessage;
import com.illposed.osc.transport.OSCPortOut;

import ddf.minim.AudioListener;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PApplet;
import processing.core.PVector;

/**
 * Runs the sketch once, as Processing does, and drives it through OSC on port 57120 and its mouse
 * handlers, listening to what its line out plays.
 */
public class BuddhaSynthTest {

  static BuddhaSynth sketch;
  static OSCPortOut port;
  // the loudest sample that the line out has played since it was last set to 0
  static volatile float peak;

  @BeforeClass
  public static void start() throws Exception {
    sketch = new BuddhaSynth();
    PApplet.runSketch(new String[] { "BuddhaSynth" }, sketch);
    // A frame count above zero means setup has run, so out exists before a listener is added to
    // it.
    while (sketch.frameCount == 0) {
      Thread.sleep(50);
    }
    sketch.out.addListener(new AudioListener() {
      public void samples(float[] mono) {
        listen(mono);
      }

      public void samples(float[] left, float[] right) {
        listen(left);
        listen(right);
      }
    });
    port = new OSCPortOut(InetAddress.getLoopbackAddress(), 57120);
  }

  static void listen(float[] samples) {
    for (float sample : samples) {
      // Written on the audio thread and read on the test thread, hence volatile; absolute values
      // let negative swings count toward the peak.
      peak = Math.max(peak, Math.abs(sample));
    }
  }

  // sends one message and gives the sketch time to act on it
  static void send(String address, Object... arguments) throws Exception {
    port.send(new OSCMessage(address, Arrays.asList(arguments)));
    // Assertions after a send rely on this pause being long enough for the sketch to handle the
    // message and for the audio to reach the listener.
    Thread.sleep(300);
  }

  // waits until the line out plays half a second of silence, then starts listening anew
  static void hush() throws Exception {
    // Each round clears peak, so only the last half second counts; 20 rounds of 500 ms allow up to
    // 10 seconds before failing.
    for (int i = 0; i < 20; i++) {
      peak = 0;
      Thread.sleep(500);
      if (peak == 0) {
        return;
      }
    }
    fail("the line out never falls silent");
  }

  @Test
  public void startOpensTheWindowTheLineOutAndOsc() {
    assertEquals(400, sketch.width);
    assertEquals(400, sketch.height);
    assertNotNull(sketch.out);
    assertNotNull(sketch.osc);
  }

  @Test
  public void mousePressPlaysAndReleaseLetsGo() throws Exception {
    hush();
    sketch.mouseX = 200;
    sketch.mouseY = 200;
    sketch.mousePressed();
    Thread.sleep(300);
    assertTrue(peak > 0);
    sketch.mouseReleased();
    hush();
  }

  @Test
  public void trackOnSetsTheCentreAndTrackOffRemovesIt() throws Exception {
    send("/bo/track/on", 7, 0.25f, 0.75f);
    assertEquals(new PVector(0.25f, 0.75f), sketch.centers.get(7));
    send("/bo/track/off", 7);
    assertNull(sketch.centers.get(7));
  }

  @Test
  public void noteOnSounds() throws Exception {
    send("/bo/track/on", 1, 0.5f, 0.5f);
    hush();
    send("/bo/note/on", 1, 0, 0.3f, 0.6f, 60, 100f, 1f);
    assertTrue(peak > 0);
  }

  @Test
  public void noteOffReleasesTheNote() throws Exception {
    send("/bo/track/on", 2, 0.5f, 0.5f);
    hush();
    send("/bo/note/on", 2, 0, 0.5f, 0.5f, 60, 100f, 100000f);
    assertTrue(peak > 0);
    send("/bo/note/off", 2, 0);
    hush();
  }

  @Test
  public void adsrSetsTheEnvelopeOfLaterNotes() throws Exception {
    send("/bo/track/on", 3, 0.5f, 0.5f);
    // Amp 0 with every other value -1 (left as is) makes the next note silent until amp is raised
    // again.
    send("/bo/adsr/all", 3, 0, -1, -1, 0, -1, -1);
    hush();
    send("/bo/note/on", 3, 0, 0.5f, 0.5f, 60, 100f, 1f);
    // A delta of 0 demands exact silence, not merely quiet.
    assertEquals(0, peak, 0);
    // Index 0 is amp; 100 hundredths gives 1.0.
    send("/bo/adsr", 3, 0, 100);
    send("/bo/note/on", 3, 0, 0.5f, 0.5f, 60, 100f, 1f);
    assertTrue(peak > 0);
  }

  @Test
  public void drumPlaysAHit() throws Exception {
    hush();
    send("/bo/drum", 1f, 0.5f, 0.5f, 127);
    assertTrue(peak > 0);
  }

  @Test
  public void otherMessagesArePrintedNotHandled() throws Exception {
    PrintStream stdout = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Auto-flush captures lines printed on the OSC thread during the sends' pauses.
    System.setOut(new PrintStream(printed, true));
    try {
      send("/hello", 3);
      // An int alone has typetag "i", which does not match the track-on handler, so it is printed
      // and center 9 stays null.
      send("/bo/track/on", 9);
    } finally {
      System.setOut(stdout);
    }
    assertTrue(printed.toString().contains("### addrpattern\t/hello\n### typetag\ti\n"));
    assertTrue(printed.toString().contains("### addrpattern\t/bo/track/on\n### typetag\ti\n"));
    assertNull(sketch.centers.get(9));
  }

  @Test
  public void onlyLowHuesOfTracksThatAreOnSound() throws Exception {
    send("/bo/track/on", 4, 0.5f, 0.5f);
    hush();
    // Hue 3 on an open track and a note on track 5, which was never opened, must both stay silent.
    send("/bo/note/on", 4, 3, 0.5f, 0.5f, 60, 100f, 1f);
    send("/bo/note/on", 5, 0, 0.5f, 0.5f, 60, 100f, 1f);
    assertEquals(0, peak, 0);
  }

  @Test
  public void firstNoteOfOtherHueGetsSlowAttackDefaults() throws Exception {
    send("/bo/track/on", 10, 0.5f, 0.5f);
    send("/bo/track/on", 11, 0.5f, 0.5f);
    send("/bo/note/on", 10, 16, 0.5f, 0.5f, 60, 100f, 1f);
    send("/bo/note/on", 11, 0, 0.5f, 0.5f, 60, 100f, 1f);
    BuddhaSynth.AdsrPar slow = (BuddhaSynth.AdsrPar) sketch.adsrs.get(10);
    BuddhaSynth.AdsrPar plain = (BuddhaSynth.AdsrPar) sketch.adsrs.get(11);
    // Hue 16 gets a 0.5 s attack, a 0.02 s release and a sense of 50, while hue 0 keeps a 0.05 s
    // attack.
    assertEquals(0.5f, slow.attack, 0);
    assertEquals(0.02f, slow.release, 0);
    assertEquals(50, slow.sense, 0);
    assertEquals(0.05f, plain.attack, 0);
  }

  @Test
  public void adsrValuesAreHundredthsAndMilliseconds() throws Exception {
    for (int which = 0; which <= 6; which++) {
      // The six checked fields come from indices 0 to 5: 250 gives 2.5 for amp, sustain and sense
      // (hundredths) and 0.25 for attack, decay and release (milliseconds).
      send("/bo/adsr", 20, which, which == 6 ? 999 : 250);
    }
    send("/bo/adsr/all", 21, 10, 20, 30, 40, 50, 60);
    send("/bo/adsr/all", 21, -1, -1, -1, -1, -1, -1);
    BuddhaSynth.AdsrPar one = (BuddhaSynth.AdsrPar) sketch.adsrs.get(20);
    BuddhaSynth.AdsrPar all = (BuddhaSynth.AdsrPar) sketch.adsrs.get(21);
    assertArrayEquals(new float[] { 2.5f, 0.25f, 0.25f, 2.5f, 0.25f, 2.5f },
        new float[] { one.amp, one.attack, one.decay, one.sustain, one.release, one.sense }, 1e-6f);
    // For example, 10 becomes an amp of 0.1 and 20 an attack of 0.02 s; the all -1 message before
    // this left every value unchanged.
    assertArrayEquals(new float[] { 0.1f, 0.02f, 0.03f, 0.4f, 0.05f, 0.6f },
        new float[] { all.amp, all.attack, all.decay, all.sustain, all.release, all.sense }, 1e-6f);
  }

  @Test
  public void aDrumOfHigherLevelIsLouder() throws Exception {
    hush();
    send("/bo/drum", 0.5f, 0.5f, 0.2f, 127);
    float soft = peak;
    hush();
    send("/bo/drum", 0.5f, 0.5f, 0.8f, 127);
    // A level four times higher must give more than twice the peak.
    assertTrue(peak > soft * 2);
  }
}
