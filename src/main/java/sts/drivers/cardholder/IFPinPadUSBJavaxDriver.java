package sts.drivers.cardholder;

/**
 * 
 * Ingenico Pin Pad Reader using the USB Javax connection.
 * 
 */

public class IFPinPadUSBJavaxDriver extends IFUSBSmartHybridPinPadReader {
  
  private final static String version = "Ingenico USB Javax Driver 1.0 17/09/2004";
  
 /**
  * This is a real driver not a simulator
  */
  private static final boolean isSimulator = false;
  
 /**
  * Constructor
  */
  public IFPinPadUSBJavaxDriver() {
    super();
  }
 
  protected void openUSB() throws STSCardReaderException {
    try {
     connectionUSB = new USBCardReaderJavax();
     // The debug stream is set before the debug flag and before the link is opened.
     connectionUSB.setDebugFileOutputStream(getDebugFileOutputStream()); // pass on the debug output stream
     connectionUSB.setSimulator(isSimulator);
     connectionUSB.setDebug(isDebugOn());
     connectionUSB.setParent(terminal); // give the connection access to the terminal
     int openResult = connectionUSB.openLink();
     debugTime("[IFPinPadUSBJavaxDriver openUSB()] Result of openLink()=" + openResult + " " + getUSBResultCodeString(openResult)+"\n");
     // A non-zero result closes the half-open link before failing.
     if(openResult != 0) {
       debugTime("[IFPinPadUSBJavaxDriver openUSB() Failure of openLink=" + openResult + " " + getUSBResultCodeString(openResult)+"\n");
       closeUSB();
       throw new STSCardReaderException(getUSBResultCodeString(openResult));
     }
    } catch (Exception e) {
      // The exception thrown above is caught here too and wrapped again. Errors such as missing
      // classes get their own message below.
      throw new STSCardReaderException("Unable to open USB Connection " + e.toString());
    } catch (Error er) {
      // e.g. USB classes missing from the classpath
      throw new STSCardReaderException("Error opening USB connection " + er.toString());
    } 
  }
 
  protected void closeUSB() {
   try {
      if (connectionUSB!=null) {
        int closeResult = connectionUSB.closeLink();
        debugTime("[IFPinPadUSBJavaxDriver closeUSB() Result of closeLink()=" + closeResult + " " + getUSBResultCodeString(closeResult)+"\n");
      }
   } catch(UnsatisfiedLinkError | Exception e) {
   } finally {
   // Cleared even if closeLink throws, so openUSB can always create a new link.
   connectionUSB = null; // But signal we don't have a link regardless
    }
  }
}
