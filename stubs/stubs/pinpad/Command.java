/*
 * Part of the PIN-pad stand-in (see PinPad): one command that came over a line (SerialPinPad,
 * IPPinPad and the device stand-ins that add their framing to them), run on a thread of its own
 * so that the line is read on while the device waits for the cardholder.
 */
package stubs.pinpad;

public abstract class Command extends Thread
{
	protected final byte[] command;
	volatile boolean discard = false;

	protected Command(String name, byte[] command)
	{
		super(name);
		setDaemon(true);
		this.command = command;
	}

	/** The answer to send; null for none. */
	protected abstract byte[] answer();

	protected abstract void send(byte[] answer);

	/** Works out the answer and sends it, unless a later command made it stale. */
	public void run()
	{
		byte[] answer = answer();
		if (answer != null && !discard)
			send(answer);
	}

	/**
	 * Ends the last command, if it still runs: its wait for the cardholder ends at once.
	 * @param discard true when its answer is not to be sent
	 * @return false when interrupted
	 */
	static boolean end(PinPad pad, Command last, boolean discard)
	{
		if (last == null || !last.isAlive())
			return true;
		if (discard)
			last.discard = true;
		pad.cancelWait();
		try
		{
			last.join();
			return true;
		}
		catch (InterruptedException e)
		{
			return false;
		}
	}

	/**
	 * Starts the next command once the last one has ended, its answer not sent. With
	 * cancelKeepsAnswer, a cancel command (FF 0B) that comes while the last one runs is not run:
	 * the last one's answer (cancelled) is the one answer sent.
	 * @return the command that runs now
	 */
	static Command start(PinPad pad, Command last, Command next, boolean cancelKeepsAnswer)
	{
		boolean cancel = cancelKeepsAnswer && isCancel(next.command) && last != null && last.isAlive();
		if (!end(pad, last, !cancel) || cancel)
			return last;
		next.start();
		return next;
	}

	/** The cancel command FF 0B */
	public static boolean isCancel(byte[] command)
	{
		return command != null && command.length >= 2 && command[0] == (byte) 0xFF && command[1] == 0x0B;
	}
}
