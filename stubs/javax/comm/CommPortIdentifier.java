/*
 * Stand-in for javax.comm.CommPortIdentifier of the Java Communications API: finds a serial port by
 * name and opens it. The port is a real one, opened through jSerialComm; a full device path
 * (for example a socat pty such as /tmp/x) works as the name.
 */
package javax.comm;

import java.util.Hashtable;

public class CommPortIdentifier {

    /** Names of the ports open through this API, with their owners. */
    private static final Hashtable owners = new Hashtable();

    private final String name;

    private CommPortIdentifier(String name) {
        this.name = name;
    }

    public static CommPortIdentifier getPortIdentifier(String portName) throws NoSuchPortException {
        if (portName == null || portName.length() == 0) {
            throw new NoSuchPortException("no port name");
        }
        return new CommPortIdentifier(portName);
    }

    public String getName() {
        return name;
    }

    /**
     * Opens the port for <code>appname</code>.
     * @throws PortInUseException when this API already has the port open, or the system refuses it
     */
    public synchronized CommPort open(String appname, int timeout) throws PortInUseException {
        synchronized (owners) {
            if (owners.containsKey(name)) {
                throw new PortInUseException((String)owners.get(name));
            }
            JSerialPort port = new JSerialPort(name);
            if (!port.openPort()) {
                throw new PortInUseException("the system (cannot open " + name + ")");
            }
            owners.put(name, appname != null ? appname : "");
            return port;
        }
    }

    static void released(String portName) {
        owners.remove(portName);
    }
}
