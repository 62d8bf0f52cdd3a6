package jpos;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class EMVELINKTest
{
	@Test
	void mainReportsTheKernelVersionAndTheMissingModules()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out));
		try
		{
			EMVELINK.main(new String[0]);
		}
		finally
		{
			System.setOut(stdout);
		}
		String report = out.toString();
		assertTrue(report.matches("(?s).*\\[STS EMV Kernel \\d+\\.\\d\\] .*"), report);
		assertTrue(report.contains("[SmartNS: Missing] [Emvelink: Missing] "), report);
	}
}
