package sts.businesslogic;

/**
 * The event source given to an application logic run that is not an EMV payment (e.g. a refund
 * handled outside EMV): its application data is reported to nobody.
 */
public class NoEMVApplicationLogicEventSource implements STSReadApplicationDataProgress {

	public NoEMVApplicationLogicEventSource() {
	}
}
