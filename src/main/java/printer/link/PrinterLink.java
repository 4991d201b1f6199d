package printer.link;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public class PrinterLink
{
	@SuppressWarnings ("synthetic-access")
	public PrinterLink(InputStream in, OutputStream out)
	{
		super();

		if (in == null)
			throw new NullPointerException("The in is null");

		if (out == null)
			throw new NullPointerException("The out is null");

		this.input = in;
		this.output = new BufferedOutputStream(out, 2048);

		this.buffer = new byte[2048];

		initSettings();

		// The reader thread copies every incoming byte into the shared buffer until the stream
		// ends or fails. The error is kept in lastError so that readByte can rethrow it on the
		// caller's thread.
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					while (true)
					{
						int val = input.read();

						if (val == -1)
							throw new IOException("The end of the stream is reached");

						synchronized (buffer)
						{
							// When the buffer is empty, writing restarts at index 0, so it only
							// reaches the end when enough bytes are really unread.
							if (count == 0)
								readPos = 0;

							// At the end of the array, the unread bytes are moved to the front. If
							// all 2048 slots are unread, the oldest byte is dropped first.
							// Example: readPos 0, count 2048 gives readPos 1, count 2047, then the
							// new byte lands at index 2047.
							if (readPos + count == buffer.length)
							{
								if (readPos == 0)
								{
									readPos++;
									count--;
								}

								System.arraycopy(buffer, readPos, buffer, 0, count);

								readPos = 0;
							}

							buffer[readPos + count] = (byte)val;

							count++;
						}
					}
				}
				catch (IOException e)
				{
					lastError = e;
				}
			}
		});

		thread.start();
	}

	private int readByte(int timeout) throws IOException
	{
		long time = System.currentTimeMillis() + timeout;

		if (buffer == null)
			throw new IOException("The input stream is null");

		// Polling happens outside the lock so the reader thread can append. lastError is only
		// checked while nothing is buffered, so bytes received before a failure are still
		// returned.
		while (count == 0 && time > System.currentTimeMillis())
		{
			if (lastError != null)
				throw lastError;

			try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new InterruptedIOException(); }
		}

		synchronized (buffer)
		{
			// The check is repeated under the lock because the loop may end on the deadline with
			// nothing received.
			if (count == 0)
				throw new IOException("Receive Data Timeout");

			int val = (buffer[readPos] & 0xFF);

			readPos++;
			count--;

			return val;
		}
	}

	private void discardInput()
	{
		while (hasBufferedData())
		{
			synchronized (buffer)
			{
				readPos = 0;
				count = 0;
			}
		}
	}

	private boolean hasBufferedData()
	{
		return count > 0;
	}

	// Translates the {tag} markup of the text into printer commands.
	private void writeFormatted(byte[] b) throws IOException
	{
		if (b == null)
			throw new NullPointerException("The b is null");

		int i = 0, n = b.length;
		// Output never outgrows the input plus the six-byte preamble, because every replacement is
		// no longer than its tag. For example, {s} becomes 3 bytes, {/s} 3, {br} 1 and {reset} 6.
		byte[] cmd = new byte[b.length + 6];

		int printMode = 0;
		int commandStart = 0;

		cmd[i++] = 0x1B;
		cmd[i++] = 0x21;
		cmd[i++] = 0x00; // Print mode = 0.
		cmd[i++] = 0x1B;
		cmd[i++] = 0x49;
		cmd[i++] = 0x00;

		for (int j = 0; j < n; j++)
		{
			byte ch = b[j];

			cmd[i++] = ch;

			switch (ch)
			{
			case '{':
				// commandStart is the index just after '{'. Because of the preamble it is at least
				// 7 while a tag is open, and 0 once its '}' has been handled.
				commandStart = i;

				break;

			case '}':
				if (commandStart < 1)
					break;

				int commandEnd = i - 1;

				// Only tags of at most six characters are recognized.
				if (commandEnd - 6 > commandStart)
					break;

				boolean isOpening = true;
				int nameStart = commandStart;

				if (cmd[commandStart] == '/')
				{
					isOpening = false;

					nameStart++;
				}

				int commandLength = commandEnd - nameStart;
				int commandCode = 0;

				// The name is hashed like String.hashCode after folding A-Z to lower case, so {B}
				// acts like {b}. Example: "br" is 98*31+114 = 3152, and a single letter hashes to
				// its own code, such as 's' = 115. Names that match no case stay in the output as
				// literal text.
				for (int k = 0; k < commandLength; k++)
				{
					int c = cmd[nameStart + k] & 0xFF;

					if (c >= 'A' && c <= 'Z')
						c += 'a' - 'A';

					commandCode = commandCode * 31 + c;
				}

				if (commandCode == 108511772) // {right}.
				{
					// Rewinding to the '{' makes the command overwrite the tag text.
					i = commandStart - 1;
					cmd[i++] = 0x1B;
					cmd[i++] = 0x61;
					cmd[i++] = 0x02;
				}
				else if (commandCode == -1364013995) // {center}.
				{
					i = commandStart - 1;
					cmd[i++] = 0x1B;
					cmd[i++] = 0x61;
					cmd[i++] = 0x01;
				}
				else if (commandCode == 3317767) // {left}.
				{
					i = commandStart - 1;
					cmd[i++] = 0x1B;
					cmd[i++] = 0x61;
					cmd[i++] = 0x00;
				}
				else if (commandCode == 108404047) // {reset}.
				{
					i = commandStart - 1;
					cmd[i++] = 0x1B;
					cmd[i++] = 0x21;
					cmd[i++] = 0x00;
					cmd[i++] = 0x1B;
					cmd[i++] = 0x49;
					cmd[i++] = 0x00;

					printMode = 0;
				}
				else if (commandCode == 115) // {s}.
				{
					// printMode gathers the ESC ! style bits (s 0x01, b 0x08, h 0x10, w 0x20, u
					// 0x80). Every tag resends the whole byte, so other active styles stay on and
					// a closing tag clears only its own bit.
					if (isOpening)
						printMode |= 0x01;
					else
						printMode &= ~0x01;

					i = commandStart - 1;
					cmd[i++] = 0x1B;
					cmd[i++] = 0x21;
					cmd[i++] = (byte)printMode;
				}
				else if (commandCode == 117) // {u}.
				{
					if (isOpening)
						printMode |= 0x80;
					else
						printMode &= ~0x80;

					i = commandStart - 1;
					cmd[i++] = 0x1B;
					cmd[i++] = 0x21;
					cmd[i++] = (byte)printMode;
				}
				else if (commandCode == 104) // {h}.
				{
					if (isOpening)
						printMode |= 0x10;
					else
						printMode &= ~0x10;

					i = commandStart - 1;
					cmd[i++] = 0x1B;
					cmd[i++] = 0x21;
					cmd[i++] = (byte)printMode;
				}
				else if (commandCode == 119) // {w}.
				{
					if (isOpening)
						printMode |= 0x20;
					else
						printMode &= ~0x20;

					i = commandStart - 1;
					cmd[i++] = 0x1B;
					cmd[i++] = 0x21;
					cmd[i++] = (byte)printMode;
				}
				else if (commandCode == 105) // {i}.
				{
					i = commandStart - 1;
					cmd[i++] = 0x1B;
					cmd[i++] = 0x49;
					cmd[i++] = (byte)(isOpening ? 1 : 0);
				}
				else if (commandCode == 98) // {b}.
				{
					if (isOpening)
						printMode |= 0x08;
					else
						printMode &= ~0x08;

					i = commandStart - 1;
					cmd[i++] = 0x1B;
					cmd[i++] = 0x21;
					cmd[i++] = (byte)printMode;
				}
				else if (commandCode == 3152) // {br}.
				{
					i = commandStart - 1;
					cmd[i++] = '\n';
				}

				commandStart = 0;

				break;
			}
		}

		// Holding the lock writes the whole translated text in one piece, without interleaving.
		// The bytes stay buffered until something flushes.
		synchronized (this)
		{
			writeBytesRange(cmd, 0, i);
		}
	}

	/**
	 * Free up all resources used for this object.
	 */
	@SuppressWarnings ("synthetic-access")
	public synchronized void close()
	{ 
		// lastError is set before closing so that a waiting readByte fails instead of running out
		// its timeout.
		lastError = new IOException("The object is released");

		try { input.close(); } catch (IOException e) { }
		try { output.close(); } catch (IOException e) { }
	}

	private void initSettings()
	{
		settings = new Settings();

		settings.mode = 0;
		settings.baudIndex = 3;
		settings.timeoutCode = 0xA2;
		settings.reserved = 0;
		settings.reserved2 = 0;
	}

	/**
	 * Writes 1024 zero bytes and flushes the output.
	 * 
	 * @throws IOException
	 * If there was an error while writing and flushing the bytes.
	 */
	public void writeNulPadding() throws IOException
	{
		byte[] b = new byte[1024];

		output.write(b);
		output.flush();
	}

	/**
	 * Feed a given number of dots forward.
	 * 
	 * @param lines
	 * The number of dots to feed forward.
	 * 
	 * @throws IOException
	 * If there was a problem while executing the method.
	 */
	public void feedDots(int lines) throws IOException
	{
		// The count is sent as a single byte, hence the range 0-255.
		if (lines < 0 || lines > 255)
			throw new IllegalArgumentException("The lines is out of range");

		byte[] b = new byte[] { 0x1B, 0x4A, (byte)lines };

		synchronized (this)
		{
			writeBytes(b);
		}
	}

	/**
	 * Reads the printer status byte to check the current state of the printer.
	 * 
	 * @return
	 * The printer status.
	 * 
	 * @throws IOException
	 * If there was a problem while communicating with the printer.
	 */
	public int getStatus() throws IOException
	{
		synchronized (this)
		{
			// Stale bytes are discarded and the request is flushed, so the byte read afterwards is
			// the reply to this request.
			discardInput();

			byte[] b = new byte[] { 0x1B, 0x76 };

			writeBytes(b);
			flushOutput();

			return readByte(5000);
		}
	}

	/**
	 * Sends the ESC . command to the printer.
	 * 
	 * @throws IOException
	 * If there was a problem while executing the method.
	 */
	public void cancelPrinting() throws IOException
	{
		byte[] b = new byte[] { 0x1B, 0x2E };

		synchronized (this)
		{
			writeBytes(b);
			flushOutput();
		}
	}

	private void flushOutput() throws IOException
	{
		output.flush();
	}

	public synchronized void writeBytes(byte[] b) throws IOException
	{
		output.write(b);
	}

	public synchronized void writeBytesRange(byte[] b, int i, int n) throws IOException
	{
		output.write(b, i, n);
	}

	/**
	 * Prints the given text using a specified character set encoding.
	 * 
	 * @param s
	 * The text to print.
	 * @param cs
	 * The charset.
	 * 
	 * @throws IOException
	 * If there was a problem while executing the method.
	 */
	public void printString(String s, String cs) throws IOException
	{
		if (s == null)
			throw new NullPointerException("The s is null");

		byte[] b = s.getBytes(cs);

		writeFormatted(b);
	}

	private class Settings
	{
		public int mode;
		public int baudIndex;
		public int timeoutCode;
		public int reserved;
		public int reserved2;
	}

	private InputStream input;
	private OutputStream output;

	private byte[] buffer;

	private int readPos;
	private volatile int count;

	private volatile IOException lastError;

	private Settings settings;
}
