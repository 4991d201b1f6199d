// A stand-in for the printer, not a printer: it lets printer.link and its example run end to end
// where no printer is at hand. It listens on the loopback address only and prints what it
// receives and answers.
//
//   java stubs/PrinterStandIn.java [--port N] [--status N] [--packet [--bits N] [--event W]]

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class PrinterStandIn
{
	public static void main(String[] args) throws IOException
	{
		int port = 9100;
		int status = 0;
		int bits = 0;
		int event = -1;
		boolean packet = false;

		for (int i = 0; i < args.length; i++)
		{
			if (args[i].equals("--packet"))
				packet = true;
			else if (args[i].equals("--port") && i + 1 < args.length)
				port = Integer.decode(args[++i]);
			else if (args[i].equals("--status") && i + 1 < args.length)
				status = Integer.decode(args[++i]);
			else if (args[i].equals("--bits") && i + 1 < args.length)
				bits = Integer.decode(args[++i]);
			else if (args[i].equals("--event") && i + 1 < args.length)
				event = Integer.decode(args[++i]);
			else
			{
				System.err.println("usage: java stubs/PrinterStandIn.java [--port N] [--status N] [--packet [--bits N] [--event W]]");
				System.exit(2);
			}
		}

		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());

		System.out.println("printer stand-in listening on " + server.getLocalSocketAddress() + " in " + (packet ? "packet" : "raw") + " mode");

		while (true)
		{
			Interpreter printer = new Interpreter(status);

			try (Socket socket = server.accept())
			{
				System.out.println("connected: " + socket.getRemoteSocketAddress());

				if (packet)
					servePackets(new DataInputStream(socket.getInputStream()), socket.getOutputStream(), printer, bits, event);
				else
					serveRaw(socket.getInputStream(), socket.getOutputStream(), printer);
			}
			catch (IOException e)
			{
				System.out.println("connection failed: " + e);
			}

			printer.end();
			System.out.println("disconnected");
		}
	}

	private static void serveRaw(InputStream in, OutputStream out, Interpreter printer) throws IOException
	{
		byte[] b = new byte[4096];

		for (int n; (n = in.read(b)) > 0; )
		{
			for (int i = 0; i < n; i++)
				printer.accept(b[i] & 0xFF);

			out.write(printer.take(Integer.MAX_VALUE));
			out.flush();
		}
	}

	private static void servePackets(DataInputStream in, OutputStream out, Interpreter printer, int bits, int event) throws IOException
	{
		byte[] header = new byte[4];

		try
		{
			in.readFully(header);
		}
		catch (EOFException e)
		{
			return;
		}

		out.write(header);
		out.flush();
		System.out.println("handshake: received 4 bytes, answered 4 bytes");

		while (true)
		{
			try
			{
				in.readFully(header);
			}
			catch (EOFException e)
			{
				return;
			}

			int channel = header[0] & 0xFF;
			int command = header[1] & 0xFF;
			byte[] payload = new byte[((header[2] & 0xFF) << 8) | (header[3] & 0xFF)];

			in.readFully(payload);

			if (event >= 0)
			{
				out.write(new byte[] { 0, 0, (byte)(event >> 8), (byte)event });
				System.out.printf("event: sent status word 0x%04X%n", event);
				event = -1;
			}

			byte[] data = new byte[0];
			int replyStatus = bits;

			if (command == 0x02)
			{
				printer.flushNuls();
				System.out.printf("packet: channel %d WRITE %d bytes, reply status 0x%02X%n", channel, payload.length, bits);

				for (byte b : payload)
					printer.accept(b & 0xFF);
			}
			else if (command == 0x03)
			{
				data = printer.take(2044);

				// Empty polls come every 50 ms while a reader waits, so only answers with bytes are printed.
				if (data.length > 0)
					System.out.printf("packet: channel %d READ, answered %d bytes, reply status 0x%02X%n", channel, data.length, bits);
			}
			else
			{
				replyStatus = 0x04;
				System.out.printf("packet: channel %d unknown command 0x%02X, reply status 0x04%n", channel, command);
			}

			out.write(new byte[] { (byte)(channel | 0x80), (byte)replyStatus, (byte)(data.length >> 8), (byte)data.length });
			out.write(data);
			out.flush();
		}
	}

	// Interprets the bytes that PrinterLink sends and prints each finished line, feed, cancel, run
	// of NULs and status answer.
	private static class Interpreter
	{
		private static final String[] STYLES = { "s", "b", "h", "w", "u", "i" };
		private static final int[] STYLE_BITS = { 0x01, 0x08, 0x10, 0x20, 0x80, 0x100 };
		private static final String[] ALIGNMENTS = { "left", "center", "right" };

		private final int status;
		private final ByteArrayOutputStream answers = new ByteArrayOutputStream();
		private final StringBuilder line = new StringBuilder();

		// The ESC ! bits, with italic as 0x100.
		private int style;
		private int lineStyle;
		private int alignment;
		private int nuls;

		// 0 for text, 1 after ESC, else the command byte that waits for its argument.
		private int state;

		Interpreter(int status)
		{
			this.status = status;
		}

		void accept(int b)
		{
			if (state == 1)
			{
				state = 0;

				if (b == 0x21 || b == 0x49 || b == 0x61 || b == 0x4A)
					state = b;
				else if (b == 0x2E)
				{
					System.out.println("cancel: unfinished line dropped: " + line);
					line.setLength(0);
					lineStyle = style;
				}
				else if (b == 0x76)
				{
					// Every ESC v gets the same fixed status given on the command line, while a
					// real printer answers with the state it senses at that moment.
					answers.write(status);
					System.out.printf("status: answered 0x%02X (%d)%n", status, status);
				}
				else
				{
					text(0x1B);
					text(b);
				}
			}
			else if (state != 0)
			{
				if (state == 0x21)
					setStyle((style & 0x100) | b);
				else if (state == 0x49)
					setStyle((style & 0xFF) | ((b & 1) << 8));
				else if (state == 0x61)
					alignment = b % 3;
				else
					System.out.println("feed: " + b + " dots");

				state = 0;
			}
			else if (b == 0)
				nuls++;
			else
			{
				flushNuls();

				if (b == 0x1B)
					state = 1;
				else if (b == '\n')
				{
					System.out.println("line (" + ALIGNMENTS[alignment] + "): " + line + marks(style, 0));
					line.setLength(0);
					lineStyle = style;
				}
				else
					text(b);
			}
		}

		// Marks where styles end (</b>) and start (<b>) in the line.
		private void setStyle(int value)
		{
			if (line.length() == 0)
				lineStyle = value;
			else
				line.append(marks(style, value));

			style = value;
		}

		private static String marks(int from, int to)
		{
			StringBuilder s = new StringBuilder();

			for (int k = 0; k < STYLES.length; k++)
			{
				if ((from & STYLE_BITS[k]) != 0 && (to & STYLE_BITS[k]) == 0)
					s.append("</" + STYLES[k] + ">");
				if ((from & STYLE_BITS[k]) == 0 && (to & STYLE_BITS[k]) != 0)
					s.append("<" + STYLES[k] + ">");
			}

			return s.toString();
		}

		private void text(int b)
		{
			if (line.length() == 0)
				line.append(marks(0, lineStyle));

			line.append(b >= 0x20 && b < 0x7F ? String.valueOf((char)b) : String.format("\\x%02X", b));
		}

		void flushNuls()
		{
			if (nuls > 0)
				System.out.println("nul: " + nuls + " bytes");

			nuls = 0;
		}

		byte[] take(int max)
		{
			byte[] all = answers.toByteArray();
			int n = Math.min(max, all.length);

			answers.reset();
			answers.write(all, n, all.length - n);

			byte[] b = new byte[n];

			System.arraycopy(all, 0, b, 0, n);

			return b;
		}

		void end()
		{
			flushNuls();

			if (line.length() > 0)
				System.out.println("unfinished line (" + ALIGNMENTS[alignment] + "): " + line + marks(style, 0));
		}
	}
}
