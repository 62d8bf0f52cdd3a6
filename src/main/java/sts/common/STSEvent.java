package sts.common;

import java.util.EventObject;

/**
 * An event from a terminal component: its source, a status code and an optional payload
 * (e.g. the bytes a reader sent unsolicited).
 */
public class STSEvent extends EventObject {

	private final int status;
	private final Object object;

	public STSEvent(Object source, int status) {
		this(source, status, null);
	}

	public STSEvent(Object source, int status, Object object) {
		super(source);
		this.status = status;
		this.object = object;
	}

	public int getStatus() {
		return status;
	}

	public Object getObject() {
		return object;
	}
}
