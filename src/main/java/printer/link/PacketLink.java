/*
 * Bytes from the input stream are copied by a background thread into a shared 2048-byte buffer,
 * and readByte polls that buffer with a timeout. A Channel exchanges packets made of a 4-byte
 * header (channel, command, big-endian payload length) and up to 2044 payload bytes, then waits
 * for a reply whose first byte XOR 0x80 equals its channel code. Headers without that 0x80 bit
 * carry status bits, which are passed to a Listener on fresh threads. Channel exchanges, handshake
 * and close2 all lock the PacketLink instance, so only one request/reply runs at a time. A reader
 * failure is stored in lastError and rethrown by later reads.
 */
package printer.link;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public final class PacketLink
{
	@SuppressWarnings ("synthetic-access")
	public PacketLink(InputStream in, OutputStream out)
	{
		super();

		if (in == null)
			throw new NullPointerException("The in is null");

		if (out == null)
			throw new NullPointerException("The out is null");

		this.input = in;
		this.output = out;

		// Holds received bytes not yet consumed: readPos is the first unread index and count is
		// the number of unread bytes.
		this.buffer = new byte[2048];

		// The reader loops until read throws or returns -1, then stores the exception in lastError
		// and exits, so no further bytes are buffered after that.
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
							// An empty buffer rewinds to index 0, which lets writes start over
							// without any compaction.
							if (count == 0)
								readPos = 0;

							// When the unread bytes reach the array end they are shifted to index
							// 0; if readPos is already 0 the buffer is full, so the oldest byte is
							// dropped: readPos 0, count 2048 becomes readPos 1, count 2047, 2047
							// bytes move down and the new byte lands at 2047.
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

	/**
	 * The reader error is thrown before any buffered byte is reported, so after a failure this
	 * throws even with data still buffered.
	 */
	private boolean hasData() throws IOException
	{
		if (lastError != null)
			throw lastError;

		return count > 0;
	}

	/**
	 * Polls every 10 ms until a byte is buffered or timeout ms pass; with timeout 0 the loop never
	 * runs and only a byte already buffered is returned. An interrupt restores the flag and
	 * surfaces as InterruptedIOException.
	 */
	private int readByte(int timeout) throws IOException
	{
		long time = System.currentTimeMillis() + timeout;

		while (count == 0 && time > System.currentTimeMillis())
		{
			if (lastError != null)
				throw lastError;

			try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new InterruptedIOException(); }
		}

		// The wait loop reads count without the lock, so the empty check is repeated here and
		// decides the timeout.
		synchronized (buffer)
		{
			if (count == 0)
				throw new IOException("Receive Data Timeout");

			int val = (buffer[readPos] & 0xFF);

			readPos++;
			count--;

			return val;
		}
	}

	/**
	 * Drops every buffered byte so stale input is not taken as the reply to the next request; it
	 * rechecks after each reset and throws if the reader has failed.
	 */
	private void discardInput() throws IOException
	{
		while (hasData())
		{
			synchronized (buffer)
			{
				readPos = 0;
				count = 0;
			}
		}
	}

	/**
	 * Callbacks run on a new thread per event, so their order is not guaranteed.
	 */
	public interface Listener
	{
		void onSensorPulse();
		void onBit32Changed(boolean set);
		void onBit16Changed(boolean set);
		void onBit8Changed(boolean set);
		void onBit2Set();
		void onBit1Set();
	}

	/**
	 * Every call makes a new Channel; all channels share this link's buffer and lock.
	 */
	public Channel openChannel(int channelCode)
	{
		return new Channel(this, channelCode);
	}

	/**
	 * Gets the stream used for reading from the printer.
	 * 
	 * @return
	 * The stream.
	 */
	public InputStream getInputStream()
	{
		// Created on first use; it returns raw bytes from the shared buffer with no packet
		// framing, polling every 10 ms, and takes bytes that channel reads would otherwise
		// receive.
		if (inputView == null)
			inputView = new InputStream()
			{
				@Override
				public int read() throws IOException
				{
					while (!hasData())
				    {
					    try { Thread.sleep(10); } catch (InterruptedException e)
					    {
					    	Thread.currentThread().interrupt();
					    	throw new InterruptedIOException();
					    }
				    }

					return readByte(0);
				}
			};

		return inputView;
	}

	/**
	 * Gets the stream used for writing to the printer.
	 *
	 * @return
	 * The stream.
	 */
	public OutputStream getOutputStream()
	{
		if (outputView == null)
			outputView = output;

		return outputView;
	}

	/**
	 * Sends four zero bytes and returns true if any four bytes come back, the first within 500 ms
	 * and each later one within 50 ms; the reply content is not checked. A write failure is
	 * rethrown unchecked, while a read failure gives false.
	 */
	public synchronized boolean handshake()
	{
	    byte[] probe = new byte[4];

	    try
	    {
	    	discardInput();
	    	writeBytes(probe);
	    }
	    catch (IOException e)
	    {
	    	throw sneakyThrow(e);
	    }

	    try
	    {
	    	probe[0] = (byte)readByte(500);
	    	probe[1] = (byte)readByte(50);
	    	probe[2] = (byte)readByte(50);
	    	probe[3] = (byte)readByte(50);
	    }
	    catch (IOException e)
	    {
	    	return false;
	    }

	    return true;
	}

	/**
	 * Free up all resources used for this object.
	 */
	@SuppressWarnings ("synthetic-access")
	public synchronized void close2()
	{
		// Setting lastError makes later hasData and readByte waits throw; exceptions from closing
		// the streams are ignored.
		lastError = new IOException("The object is released");

		try { input.close(); } catch (IOException e) { }
		try { output.close(); } catch (IOException e) { }
	}

	private void writeBytes(byte[] packet) throws IOException
	{
		writeBytesRange(packet, 0, packet.length);
	}

	private void writeBytesRange(byte[] packet, int offset, int length) throws IOException
	{
		// Flushing each packet makes sure the whole request is sent before the caller waits for
		// its reply.
		output.write(packet, offset, length);

		output.flush();
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings ("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The unchecked cast is erased at runtime, so a checked exception escapes from methods
		// that do not declare it; the RuntimeException return type lets callers write throw
		// sneakyThrow(e).
		throw (T)thrown;
	}

	/**
	 * A logical channel of the printer link.
	 */
	@SuppressWarnings ("unused")
	public final class Channel
	{
		private PacketLink owner;

		private int channel;

		// Holds the outgoing request and is then overwritten by the incoming reply; length counts
		// its valid bytes.
		private byte[] packet;

		private int length;
		private int status;

		private Listener listener;

		// These flags remember the last reported state so the listener fires only on changes.
		private boolean bit32Set;
		private boolean bit16Set;
		private boolean bit8Set;

		private Channel(PacketLink owner, int channelCode)
		{
			super();

			this.owner = owner;

			this.channel = channelCode;

			this.packet = new byte[2048];

			this.length = 0;
			this.status = 0;

			this.listener = null;

			this.bit32Set = false;
		}

		public void setListener(Listener listener)
		{
			this.listener = listener;
		}

		private void readResponse() throws IOException
		{
			int channelCode;
			int status;

            // Headers are read until one matches this channel: for channel 1 a first byte of 0x81
            // gives 0x81 ^ 0x80 = 1. Headers with bit 0x80 clear are first sent through
            // applyStatusBits by readHeader.
            do
            {
            	readHeader();

            	channelCode = packet[0] & 0xFF;

            	channelCode ^= PACKET_ACK;
			} while (channelCode != channel);

            status = packet[1] & 0xFF;

			// Big-endian length, so bytes 0x01 0x00 give 256; the 2044 limit is the 2048-byte
			// packet minus the 4 header bytes.
			int payloadLength = ((packet[2] & 0xFF) << 8) + (packet[3] & 0xFF);

			if (payloadLength > 0)
            {
	            if (payloadLength > 2044)
	            	throw new IOException("Packet size is too big");

	            readPayload(packet, 4, payloadLength);
            }

            length = 4 + payloadLength;

            if (channelCode != channel)
                throw new IOException("Wrong packet channel");

            // On the general channel bit 0x01 means the command failed and 0x04 an invalid
            // command; bits 0x08, 0x10 and 0x20 are reported only when they change.
            if (channel == CHANNEL_GENERAL)
            {
                if ((status & STAT_CMD_STATUS) > 0)
                    throw new IOException("Command failed");

                if ((status & STAT_CMD_CODE) > 0)
                    throw new IOException("Invalid command");

                if ((status & STAT_BIT8) > 0)
                {
                	if (!bit8Set)
                	{
                		fireBit8Changed(true);

                		bit8Set = true;
                	}
                }
                else
                {
                	if (bit8Set)
                	{
                		fireBit8Changed(false);

                		bit8Set = false;
                	}
                }

                if ((status & STAT_BIT16) > 0)
                {
                	if (!bit16Set)
                	{
                		fireBit16Changed(true);

                		bit16Set = true;
                	}
                }
                else
                {
                	if (bit16Set)
                	{
                		fireBit16Changed(false);

                		bit16Set = false;
                	}
                }

                // Unlike bits 8 and 16, the listener gets false when this bit becomes set and true
                // when it clears, the same convention applyStatusBits uses.
                if ((status & STAT_BIT32) > 0)
                {
                	if (!bit32Set)
                    {
                		fireBit32Changed(false);

                		bit32Set = true;
                    }
                }
                else
                {
                	if (bit32Set)
                    {
                		fireBit32Changed(true);

                		bit32Set = false;
                    }
                }
            }

            // Stored after the listener events; writePayload checks its busy bit.
            this.status = status;
		}

		private void readHeader() throws IOException
		{
			readPayload(packet, 0, 4);

			length = 4;

			// A header with bit 0x80 clear treats bytes 2 and 3 as a 16-bit status word, e.g. 0x00
			// 0x11 gives 0x0011, which fires onBit1Set and onSensorPulse.
			if ((packet[0] & PACKET_ACK) == 0)
				applyStatusBits(((packet[2] & 0xFF) << 8) | (packet[3] & 0xFF));
		}

		private void applyStatusBits(int status)
		{
			if ((status & 0x0001) > 0)
				fireBit1Set();
			if ((status & 0x0002) > 0)
				fireBit2Set();
			// 0x0004 clears and 0x0020 sets the bit-32 state, each only when the tracked state
			// differs; with both bits present and bit32Set true, two events fire, true then false.
			if ((status & 0x0004) > 0 && bit32Set)
			{
				fireBit32Changed(true);

				bit32Set = false;
			}
			if ((status & 0x0010) > 0)
				fireSensorPulse();
			if ((status & 0x0020) > 0 && !bit32Set)
			{
				fireBit32Changed(false);

				bit32Set = true;
			}
		}

		private void fireBit1Set()
		{
			// The listener is read once so the spawned thread calls the object seen here even if
			// setListener runs meanwhile; the other fire methods work the same way.
			final Listener current = listener;

		    if (current != null)
		    {
		    	new Thread(new Runnable()
		    	{
					@Override
					public void run()
					{
						current.onBit1Set();
					}
		    	}).start();
		    }
		}

		private void fireBit2Set()
		{
			final Listener current = listener;

		    if (current != null)
		    {
		    	new Thread(new Runnable()
		    	{
					@Override
					public void run()
					{
						current.onBit2Set();
					}
		    	}).start();
		    }
		}

		private void fireBit32Changed(final boolean value)
		{
			final Listener current = listener;

		    if (current != null)
		    {
		    	new Thread(new Runnable()
		    	{
					@Override
					public void run()
					{
						current.onBit32Changed(value);
					}
		    	}).start();
		    }
		}

		private void fireBit16Changed(final boolean value)
		{
			final Listener current = listener;

		    if (current != null)
		    {
		    	new Thread(new Runnable()
		    	{
					@Override
					public void run()
					{
						current.onBit16Changed(value);
					}
		    	}).start();
		    }
		}

		private void fireBit8Changed(final boolean value)
		{
			final Listener current = listener;

		    if (current != null)
		    {
		    	new Thread(new Runnable()
		    	{
					@Override
					public void run()
					{
						current.onBit8Changed(value);
					}
		    	}).start();
		    }
		}

		private void fireSensorPulse()
		{
			final Listener current = listener;

		    if (current != null)
		    {
		    	new Thread(new Runnable()
		    	{
					@Override
					public void run()
					{
						current.onSensorPulse();
					}
		    	}).start();
		    }
		}

		// Each byte may wait up to 3000 ms, and a missing byte throws the timeout IOException.
		private void readPayload(byte[] b, int i, int n) throws IOException
		{
			for (int j = 0; j < n; j++)
				b[i + j] = (byte)readByte(3000);
		}

		private int readPacket(byte[] data, int i, int n) throws IOException
		{
			// The owner lock covers the whole exchange: stale input is dropped, an empty read
			// request is sent and its reply payload is copied out. If n is smaller than the
			// payload it throws.
			synchronized (owner)
            {
				discardInput();

	            sendPacket(PACKET_READ, null, 0, 0);

                readResponse();

                int result = length - 4;

                if (n < result)
                    throw new IOException("Insufficient buffer size");

                for (int j = 0; j < result; j++)
                    data[i + j] = packet[4 + j];

                return result;
            }
		}

		// Header bytes for a 300-byte payload are channel, command, 0x01, 0x2C; a null data array
		// sends length 0. The payload must stay at most 2044 to fit the 2048-byte packet.
		private void sendPacket(int command, byte[] data, int offset, int payloadLength) throws IOException
		{
            length = 0;

            packet[length++] = (byte)channel;
            packet[length++] = (byte)command;
            packet[length++] = (byte)(data == null ? 0 : payloadLength >> 8);
            packet[length++] = (byte)(data == null ? 0 : payloadLength & 255);

            if (data != null && payloadLength > 0)
            {
                System.arraycopy(data, offset, packet, length, payloadLength);

                length += payloadLength;
            }

            writeBytesRange(packet, 0, length);
        }

		private void writePayload(byte[] data, int offset, int remaining) throws IOException
		{
			synchronized (owner)
			{
				discardInput();

				while (remaining > 0)
	            {
                    // Data is sent in chunks of at most 2044 bytes, so 5000 bytes go as 2044, 2044
                    // and 912.
                    int len = remaining > 2044 ? 2044 : remaining;

                    sendPacket(PACKET_WRITE, data, offset, len);

                    readResponse();

                    // While the reply reports busy, the same chunk is resent after 50 ms without
                    // advancing the offset.
                    if ((STAT_CH_BUSY & this.status) > 0)
                    {
                        try { Thread.sleep(50L); } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new InterruptedIOException(); }

                        continue;
                    }

                    offset += len;

                    remaining -= len;
                }
            }
		}

		public InputStream getInput()
		{
			// Every call makes an independent stream with its own 2044-byte buffer; an empty
			// buffer makes available() perform a full read exchange, and the first error is kept
			// and rethrown on every later call.
			return new InputStream()
			{
				private IOException err = null;

				private byte[] buf = new byte[2044];

				private int pos = 0;
				private int avail = 0;

				@Override
				public int available() throws IOException
				{
					if (err != null)
						throw err;

					if (avail == 0)
					{
						pos = 0;

						try
						{
							avail = readPacket(buf, 0, buf.length);
						}
						catch (IOException e)
						{
							err = e;

							throw e;
						}
					}

					return avail;
				}

				@Override
				public void close()
				{
					// Only marks this stream; the first error is kept and the channel and link
					// stay open.
					if (err == null)
						err = new IOException("The stream is closed");
				}

				@Override
				public int read() throws IOException
				{
					// Each pass with nothing available sleeps 50 ms and sends another read
					// request.
					while (available() == 0)
                    {
						try { Thread.sleep(50); } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new InterruptedIOException(); }
                    }

					int result = buf[pos] & 0xFF;

					pos++;

					avail--;

					return result;
				}
			};
		}

		public OutputStream getOutput()
		{
			return new OutputStream()
			{
				private IOException err = null;

				@Override
				public void close()
				{
					if (err == null)
						err = new IOException("The stream is closed");
				}

				// A single byte is sent as its own one-byte packet exchange.
				@Override
				public void write(int b) throws IOException
				{
					write(new byte[] { (byte)b });
				}

				@Override
				public void write(byte[] b) throws IOException
				{
					write(b, 0, b.length);
				}

				@Override
				public void write(byte[] b, int i, int n) throws IOException
				{
					// After any failure or close, every write throws that same stored exception.
					if (err != null)
						throw err;

					try
					{
						writePayload(b, i, n);
					}
					catch (IOException e)
					{
						err = e;

						throw e;
					}
				}
			};
		}

		/**
		 * Reads a pending packet header, if any, and applies its status bits.
		 */
		public void drainPackets()
		{
			synchronized (owner)
			{
				try
				{
	                // A header is read only if bytes are already buffered, yet readHeader then
	                // waits up to 3000 ms for each of the four bytes.
	                if (hasData())
	                    readHeader();
				}
				catch (IOException e)
				{
					throw sneakyThrow(e);
				}
            }
		}
	}

	private static final int PACKET_READ   = 0x03;
	private static final int PACKET_WRITE  = 0x02;
    /**
     * Set in the first byte of a reply; headers without it carry unsolicited status bits.
     */
    private static final int PACKET_ACK    = 0x80;

    private static final int CHANNEL_GENERAL = 0x01;

    private static final int STAT_CMD_STATUS = 0x01;
    private static final int STAT_CMD_CODE   = 0x04;

    private static final int STAT_CH_BUSY    = 0x02;

    private static final int STAT_BIT8       = 0x08;
    private static final int STAT_BIT16      = 0x10;
    private static final int STAT_BIT32      = 0x20;

    private InputStream input;
	private OutputStream output;

	private byte[] buffer;

	private int readPos;
	/**
	 * Volatile because polling loops read it outside the buffer lock.
	 */
	private volatile int count;

	/**
	 * Written by the reader thread or close2 and read by callers on other threads.
	 */
	private volatile IOException lastError;

	private InputStream inputView;
	private OutputStream outputView;
}
