/*
 * Stand-in for oscP5's OscMessage, which no registry serves: one received OSC message, with only
 * the members that BuddhaSynth calls. JavaOSC parses the packet; this holds what it found.
 */
package oscP5;

public class OscMessage {

  String address;
  String typetag;
  Object[] arguments;
  boolean plugged;

  OscMessage(String address, String typetag, Object[] arguments) {
    this.address = address;
    this.typetag = typetag;
    this.arguments = arguments;
  }

  // true once a plugged method has taken the message
  public boolean isPlugged() {
    return plugged;
  }

  public String addrPattern() {
    return address;
  }

  public String typetag() {
    return typetag;
  }
}
