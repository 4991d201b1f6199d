package printer.link;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PrinterLinkTest
{
	// The printer: it records what it receives and, on a flush that ends with ESC v, answers the
	// status byte, if one is set.
	private class Printer extends ByteArrayOutputStream
	{
		int status = -1;
		boolean closed;

		@Override
		public void flush() throws IOException
		{
			byte[] b = toByteArray();

			// A status below zero means no answer, which getStatusTimesOutWithoutAnswer relies on.
			if (status >= 0 && b.length >= 2 && b[b.length - 2] == 0x1B && b[b.length - 1] == 0x76)
			{
				answers.write(status);
				answers.flush();
			}
		}

		@Override
		public void close()
		{
			// Only records the close, so the bytes stay readable for the assertions.
			closed = true;
		}
	}

	/**
	 * ESC ! 0 and ESC I 0, sent before the first text and again for each {reset}.
	 */
	private static final byte[] PREAMBLE = { 0x1B, 0x21, 0x00, 0x1B, 0x49, 0x00 };

	private PipedOutputStream answers;
	private Printer printer;
	private PrinterLink link;

	@Before
	public void setUp() throws IOException
	{
		answers = new PipedOutputStream();
		printer = new Printer();
		link = new PrinterLink(new PipedInputStream(answers), printer);
	}

	@After
	public void tearDown()
	{
		link.close();
	}

	private static byte[] concat(Object... parts)
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();

		for (Object part : parts)
		{
			if (part instanceof String)
				part = ((String)part).getBytes();

			b.write((byte[])part, 0, ((byte[])part).length);
		}

		return b.toByteArray();
	}

	private static byte[] esc(int command, int n)
	{
		return new byte[] { 0x1B, (byte)command, (byte)n };
	}

	@Test
	public void printStringTranslatesMarkup() throws IOException
	{
		link.printString("{center}T{right}R{left}L{b}{u}x{/b}y{i}z{/i}{br}{reset}{B}{q}{unknown}", "US-ASCII");

		assertEquals("nothing is sent before a flush", 0, printer.size());

		link.close();

		// {u} after {b} gives 0x88, both bits set, and {/b} clears only 0x08, leaving 0x80; {B}
		// acts as {b}, while an unknown tag goes out as plain text.
		assertArrayEquals(concat(PREAMBLE, esc(0x61, 1), "T", esc(0x61, 2), "R", esc(0x61, 0), "L",
				esc(0x21, 0x08), esc(0x21, 0x88), "x", esc(0x21, 0x80), "y", esc(0x49, 1), "z", esc(0x49, 0),
				"\n", PREAMBLE, esc(0x21, 0x08), "{q}{unknown}"), printer.toByteArray());

		// Null text is refused with a NullPointerException even after the link is closed.
		assertThrows(NullPointerException.class, () -> link.printString(null, "US-ASCII"));
	}

	@Test
	public void feedDotsSendsOneByteCount() throws IOException
	{
		link.feedDots(0);
		link.feedDots(255);

		// Only 0 to 255 fit the single count byte; -1 and 256 are refused and nothing of them is
		// written.
		assertThrows(IllegalArgumentException.class, () -> link.feedDots(-1));
		assertThrows(IllegalArgumentException.class, () -> link.feedDots(256));

		link.close();

		assertArrayEquals(concat(esc(0x4A, 0), esc(0x4A, 255)), printer.toByteArray());
	}

	@Test
	public void getStatusReturnsTheAnswerUnsigned() throws IOException
	{
		printer.status = 0xA5;

		// The answer byte 0xA5 is returned unsigned as 165, not as -91.
		assertEquals(165, link.getStatus());
		// Only ESC v was written, and it reached Printer in a flush, since the answer came back.
		assertArrayEquals(new byte[] { 0x1B, 0x76 }, printer.toByteArray());
	}

	@Test
	public void getStatusTimesOutWithoutAnswer()
	{
		IOException e = assertThrows(IOException.class, () -> link.getStatus());

		assertEquals("Receive Data Timeout", e.getMessage());
	}

	@Test
	public void cancelPaddingAndRawCommandsAreSentInOrder() throws IOException
	{
		link.cancelPrinting();

		// The cancel is sent at once, not left in the buffer behind a job.
		assertArrayEquals(new byte[] { 0x1B, 0x2E }, printer.toByteArray());

		link.writeBytes(new byte[] { 1, 2 });
		link.writeBytesRange(new byte[] { 3, 4, 5, 6 }, 1, 2);
		link.writeNulPadding();

		// This is asserted without a close, so these writes reached the printer too; the range (1,
		// 2) of 3, 4, 5, 6 gives 4 and 5, and the padding is 1024 zero bytes.
		assertArrayEquals(concat(new byte[] { 0x1B, 0x2E, 1, 2, 4, 5 }, new byte[1024]), printer.toByteArray());
	}

	@Test
	public void closeFlushesAndReleasesTheStreams() throws IOException
	{
		link.feedDots(3);
		link.close();

		assertArrayEquals(esc(0x4A, 3), printer.toByteArray());
		assertTrue(printer.closed);
		// Writing into the pipe fails once the link has closed its input end.
		assertThrows(IOException.class, () -> answers.write(0));

		long start = System.currentTimeMillis();
		IOException e = assertThrows(IOException.class, () -> link.getStatus());

		// With the input closed, getStatus must fail at once, not wait for the timeout.
		assertNotEquals("Receive Data Timeout", e.getMessage());
		assertTrue(System.currentTimeMillis() - start < 1000);
	}
}
