/*
 * Stand-in for symantec.itools.util.Timer, the timer of the Symantec Visual Cafe class library,
 * which can't be had. It hands on to javax.swing.Timer: after <code>delay</code> ms it tells its
 * action listeners once, or again every <code>delay</code> ms when it repeats. Only the members
 * the callers use are here.
 */
package symantec.itools.util;

import java.awt.event.ActionListener;

public class Timer
{
	private final javax.swing.Timer timer;

	/**
	 * @param delay time before the listeners are told, ms
	 * @param repeat true to tell them again every delay ms until stopped
	 */
	public Timer(int delay, boolean repeat)
	{
		timer = new javax.swing.Timer(delay, null);
		timer.setRepeats(repeat);
	}

	public void addActionListener(ActionListener listener)
	{
		timer.addActionListener(listener);
	}

	public void start()
	{
		timer.start();
	}

	public void stop()
	{
		timer.stop();
	}

	/** Starts the delay again from now. */
	public void restart()
	{
		timer.restart();
	}
}
