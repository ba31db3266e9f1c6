import ddf.minim.AudioOutput;
import ddf.minim.Minim;
import ddf.minim.ugens.ADSR;
import ddf.minim.ugens.Constant;
import ddf.minim.ugens.Frequency;
import ddf.minim.ugens.Instrument;
import ddf.minim.ugens.Line;
import ddf.minim.ugens.Oscil;
import ddf.minim.ugens.Pan;
import ddf.minim.ugens.Summer;
import ddf.minim.ugens.Waves;

import java.util.HashMap;

import oscP5.OscMessage;
import oscP5.OscP5;

import processing.core.PApplet;
import processing.core.PVector;

public class BuddhaSynth extends PApplet {

  Minim minim;
  AudioOutput out;
  long t0;

  // OSC receiver
  OscP5 osc;

  // orchestra maps note id to instrument
  HashMap orch;

  // centers maps track id to centers
  HashMap centers;

  // adsrs map note_id to ADSR parameters
  HashMap adsrs;

  // instrument played with the mouse
  BoInstrument bo;

  class AdsrPar {
    float amp = 0.5f, attack = 0.05f, decay = 0.1f;
    float sustain = 0.03f, release = 0.2f;
    float sense = 0.2f;
  };

  // window dimension
  final int WIDTH = 400;
  final int HEIGHT = 400;

  public void setup() {
    t0 = millis();
    orch = new HashMap(50);
    centers = new HashMap(50);
    adsrs = new HashMap(50);

    size(WIDTH, HEIGHT);
    frameRate(5);
    minim = new Minim(this);
    out = minim.getLineOut(Minim.STEREO, 2048);
    // OSC messages arrive on port 57120; each plug routes an address to the method of that name by
    // argument types.
    osc = new OscP5(this, 57120);
    osc.plug(this, "noteOn", "/bo/note/on");
    osc.plug(this, "noteOff", "/bo/note/off");
    osc.plug(this, "trackOn", "/bo/track/on");
    osc.plug(this, "trackOff", "/bo/track/off");
    osc.plug(this, "drum", "/bo/drum");
    osc.plug(this, "adsr", "/bo/adsr");
    osc.plug(this, "adsrAll", "/bo/adsr/all");

    colorMode(HSB, 16);
    noStroke();
    smooth();
    
    textAlign(CENTER);
    
    background(0);
  }

  public void draw() {
  }

  public void mousePressed() {
    // Integer arithmetic: mouseX 200 gives note 60; the range is 20 to 99 across the window.
    int midiNote = 20 + 80 * mouseX / WIDTH;
    bo = new BoInstrument(new PVector(WIDTH / 2, HEIGHT / 2), out, 0.5f);
    AdsrPar par = new AdsrPar();
    bo.setAdsr(par.amp, par.attack, par.decay, par.sustain, par.release, par.sense);
    bo.adjust(mouseX, mouseY, midiNote);
    bo.noteOn(5);
  }

  public void mouseReleased() {
    bo.noteOff();
  }

  public void noteOn(int id, int hue, float x, float y, int note, float velocity, float duration) {
    fill(hue, note / 8, 16, 2);

    float d = velocity / 8.0f;
    ellipse(x * WIDTH, y * HEIGHT, d , duration * d);
    // Every note is drawn, but only hues whose low four bits are zero (0, 16, 32, ...) produce
    // sound.
    if ((hue & 0xF) != 0) {
      return;
    }

    // the instrument is a note on an instrument at the center of the track which issued the note.
    PVector center = (PVector)centers.get(id);
    if (center == null) {
      return;
    }

    float panning = (center.y - y) * 20;
    BoInstrument instrument = new BoInstrument(center, out, panning);
    // A later note with the same id replaces this entry, so noteOff only reaches the most recent
    // instrument for that id.
    orch.put(id, instrument);
    AdsrPar par = (AdsrPar) adsrs.get(id);
    if (par == null) {
      par = new AdsrPar();
      // Defaults for a track are created once, on its first sounding note; later notes reuse the
      // stored values.
      if (hue != 0) {
        par.attack = 0.5f;
        par.release = 0.02f;
        par.sense = 50;
      }
      adsrs.put(id, par);
    }
    instrument.setAdsr(par.amp, par.attack, par.decay, par.sustain, par.release, par.sense);

    instrument.adjust(x, y, note);
    instrument.volume.setConstant(velocity / 127.0f);

    out.playNote(0, duration, instrument);
  }

  public void noteOff(int id, int hue) {
    // Only hue 0 notes are released here; other sounding hues end only through the playNote
    // duration.
    if (hue != 0) {
      return;
    }
    BoInstrument instrument = (BoInstrument) orch.remove(id);
    if (instrument != null) {
      instrument.noteOff();
    }
  }

  public void trackOn(int id, float x, float y) {
    centers.put(id, new PVector(x, y));
    println("### received a track on osc message.");
  }

  public void trackOff(int id) {
    centers.remove(id);
  }

  public void adsrAll(int id, int amp, int attack, int decay, int sustain, int release, int sense) {
    AdsrPar par = (AdsrPar) adsrs.get(id);
    if (par == null) {
      par = new AdsrPar();
      adsrs.put(id, par);
    }
    // A negative value leaves that field unchanged. Amp, sustain and sense are in hundredths and
    // times in milliseconds, e.g. attack 250 gives 0.25 s.
    if (amp >= 0) par.amp = amp / 100.0f;
    if (attack >= 0) par.attack = attack / 1000.0f;
    if (decay >= 0) par.decay = decay / 1000.0f;
    if (sustain >= 0) par.sustain = sustain / 100.0f;
    if (release >= 0) par.release = release / 1000.0f;
    if (sense >= 0) par.sense = sense / 100.0f;
  }

  public void adsr(int id, int which, int value) {
    AdsrPar par = (AdsrPar) adsrs.get(id);
    if (par == null) {
      par = new AdsrPar();
      adsrs.put(id, par);
    }
    // A which outside 0 to 5 changes nothing, though an AdsrPar is still created for the id.
    switch (which) {
    case 0:
      par.amp = value / 100.0f;
      break;
    case 1:
      par.attack = value / 1000.0f;
      break;
    case 2:
      par.decay = value / 1000.0f;
      break;
    case 3:
      par.sustain = value / 100.0f;
      break;
    case 4:
      par.release = value / 1000.0f;
      break;
    case 5:
      par.sense = value / 100.0f;
      break;
    }
  }

  public void drum(float duration, float y, float level, int pan) {
    // Pitch runs from 220 Hz at y = 0 to 20 Hz at y = 1. Pan 0 maps to -1, 127 to 0 and 254 to 1.
    BoDrum drum = new BoDrum(out, level, duration, (1 - y) * 200 + 20, (pan & 0xFF) / 127.0f - 1);
    out.playNote(0, duration, drum);
  }

  public void oscEvent(OscMessage msg) {
    if (!msg.isPlugged()) {
      println("### received an osc message.");
      println("### addrpattern\t"+msg.addrPattern());
      println("### typetag\t"+msg.typetag());
    }
  }

  public void stop() {
    out.close();
    minim.stop();
    super.stop();
  }

  // Inner classes for sound production

  /*
  ** a simple drum sound
   */
  class BoDrum implements Instrument {
    Oscil toneOsc;
    Oscil fmOsc;
    Line fmCntrl;        // FM parameter control
    ExpLine amCntrl;     // exponential amplitude control
    Constant freq;
    Summer summer;
    AudioOutput out;
    Pan pan;

    BoDrum(AudioOutput output, float amp, float duration, float frequency, float panning) {
      out = output;
      float amplitude = 0.5f;

      toneOsc = new Oscil( amplitude, amplitude, Waves.square(5));
      fmOsc = new Oscil( 1, 1, Waves.square(5));
      pan = new Pan(panning);

      amCntrl = new ExpLine(duration, amp, 3.5f);
      fmCntrl = new Line(1, 0, 1000);
      fmCntrl.patch(fmOsc.amplitude);

      freq = new Constant(frequency);
      summer = new Summer();

      freq.patch(summer);
      fmOsc.patch(summer);
      summer.patch(toneOsc.frequency);
      amCntrl.patch(toneOsc.amplitude);
      toneOsc.patch(pan);
    }

    public void noteOn(float duration) {
      amCntrl.activate();
      fmCntrl.activate();
      // Patching the pan to the output starts the drum; the envelope and FM ramps begin at the
      // same moment.
      pan.patch(out);
    }

    public void noteOff() {
      pan.unpatch(out);
    }
  }

  /*
  ** the BoInstrument class provides an instrument for creating sound
  ** which is controled by xy position on the screen.
  */
  class BoInstrument implements Instrument {
    Oscil toneOsc;
    Oscil fmOsc;
    ADSR adsr;
    Pan pan;
    Constant volume;
    Constant freq;
    // Controls for frequency modulation
    Constant fmAmp;
    Summer summer;
    // reference to the output
    AudioOutput out;
    // center of the track which issued the note
    PVector center;
    // instrument sensibility to position
    float sense;

    BoInstrument(PVector center, AudioOutput output, float panning) {
      out = output;
      this.center = center;
      
      toneOsc = new Oscil(0.5f, 0.5f, Waves.square(5));
      fmOsc = new Oscil( 1, 1, Waves.square(2));
      
      volume = new Constant(1);
      freq = new Constant(1);
      fmAmp = new Constant(1);
      summer = new Summer();
      pan = new Pan(panning);

      fmOsc.patch(summer);
      freq.patch(summer);
      fmAmp.patch(fmOsc);
      summer.patch(toneOsc.frequency);
      volume.patch(toneOsc.amplitude);
      toneOsc.patch(pan);
    }


    // setAdsr configures an adsr for the instrument and connect it to the pan
    public void setAdsr(float amp, float attack, float decay, float sustain, float release, float sense) {
      adsr = new ADSR(amp, attack, decay, sustain, release);
      adsr.setChannelCount(2);
      this.sense = sense;
      // The chain is tone oscillator, pan, ADSR; the ADSR reaches the output only in noteOn.
      pan.patch(adsr);
    }


    // adjust sets the sound characteristics
    // based on the current position on the screen and the note number.
    public void adjust(float x, float y, int noteNumber) {
      float frequency = Frequency.ofMidiNote(noteNumber).asHz();
      freq.setConstant(frequency);
      fmAmp.setConstant(abs(y - center.y) * sense);
      fmOsc.setFrequency(abs(x - center.x) * sense * 20);
    }

    public void noteOn(float duration) {
      // bo on when instrument starts
      adsr.noteOn();
      // The ADSR is patched to the output at note start, and noteOff unpatches it only once the
      // release ends.
      adsr.patch(out);
    }

    public void noteOff() {
      // bo off after instrument stops
      adsr.unpatchAfterRelease(out);
      adsr.noteOff();
    }
  }

  /**
   * A ugen that passes a line through an exponential function, scaled by a base amplitude.
   */
  class ExpLine extends Line {

    float amp;   // base amplitude
    float step;  // the time step
    float cosStep, sinStep;
    float x = 0.3f, y = 0;
    int cnt;

    /**
     * The first argument sets how long the ramp from 0 to -25 runs and the second scales the
     * output.
     */
    ExpLine(float duration, float amplitude, float freq) {
      super(duration, 0, -25.0f);
      amp = amplitude;
      step = TWO_PI * freq / 44100.0f;
      cosStep = cos(step);
      sinStep = sin(step);
    }

    /**
     * generates samples for the Waveform.
     */
    protected void uGenerate(float[] channel) {
      super.uGenerate(channel);
      float x1 = x * cosStep - y * sinStep;
      float y1 = y * cosStep + x * sinStep;
      for (int i = 0; i < channel.length; i++) {
        channel[i] = amp * exp(channel[i] * (x1 + 0.5f));
      }
      x = x1;
      y = y1;
    }
  }

  // main
  public static void main(String args[]) {
    // The sketch class name passed here must match this class for Processing to start it.
    PApplet.main(new String[] { "--bgcolor=#F0F0F0", "BuddhaSynth" });
  }
}
