/*
 * Stand-in for oscP5's OscP5, which no registry serves: it listens for OSC messages on a UDP port
 * and routes them, with only the members that BuddhaSynth calls. JavaOSC owns the socket and
 * parses the packets.
 */
package oscP5;

import com.illposed.osc.MessageSelector;
import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCMessageEvent;
import com.illposed.osc.transport.OSCPortIn;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class OscP5 {

  // a plug routes one address to one method of a target
  class Plug {
    Object target;
    Method method;
    String address;
    String typetag = "";
  }

  Object parent;
  Method oscEvent;
  ArrayList plugs = new ArrayList();
  OSCPortIn port;

  public OscP5(Object parent, int port) {
    this.parent = parent;
    try {
      oscEvent = parent.getClass().getMethod("oscEvent", OscMessage.class);
    } catch (NoSuchMethodException e) {
      oscEvent = null;
    }
    try {
      this.port = new OSCPortIn(port);
    } catch (java.io.IOException e) {
      throw new RuntimeException(e);
    }
    this.port.getDispatcher().addListener(new MessageSelector() {
      public boolean isInfoRequired() {
        return true;
      }

      public boolean matches(OSCMessageEvent event) {
        return true;
      }
    }, event -> receive(event.getMessage()));
    this.port.startListening();
  }

  // a message at addrPattern whose arguments fit methodName's int, float and String parameters
  // calls that method of target
  public void plug(Object target, String methodName, String addrPattern) {
    for (Method method : target.getClass().getMethods()) {
      if (!method.getName().equals(methodName)) {
        continue;
      }
      Plug plug = new Plug();
      plug.target = target;
      plug.method = method;
      plug.address = addrPattern;
      for (Class type : method.getParameterTypes()) {
        plug.typetag += type == int.class ? "i" : type == float.class ? "f" : type == String.class ? "s" : "?";
      }
      plugs.add(plug);
    }
  }

  void receive(OSCMessage received) {
    OscMessage msg = new OscMessage(received.getAddress(),
        received.getInfo().getArgumentTypeTags().toString(), received.getArguments().toArray());
    for (Object o : plugs) {
      Plug plug = (Plug) o;
      if (plug.address.equals(msg.address) && plug.typetag.equals(msg.typetag)) {
        invoke(plug.target, plug.method, msg.arguments);
        msg.plugged = true;
      }
    }
    if (oscEvent != null) {
      invoke(parent, oscEvent, new Object[] { msg });
    }
  }

  void invoke(Object target, Method method, Object[] arguments) {
    try {
      method.invoke(target, arguments);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
