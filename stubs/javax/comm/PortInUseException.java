/*
 * Stand-in for javax.comm.PortInUseException of the Java Communications API.
 */
package javax.comm;

public class PortInUseException extends Exception {

    public String currentOwner;

    public PortInUseException(String currentOwner) {
        super("port in use" + (currentOwner != null ? " by " + currentOwner : ""));
        this.currentOwner = currentOwner;
    }
}
