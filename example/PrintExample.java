// The library's one short example: it prints a receipt on a printer reached over a socket, through
// a channel when the packet handshake succeeds, else over the raw stream.
//
//   java -cp target/classes example/PrintExample.java [host] [port]

import java.io.IOException;
import java.net.Socket;

import printer.link.PacketLink;
import printer.link.PrinterLink;

public class PrintExample
{
	public static void main(String[] args) throws IOException
	{
		String host = args.length > 0 ? args[0] : "localhost";
		// 9100 is used when no port is given; a non-numeric port argument throws
		// NumberFormatException before any connection is made.
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 9100;

		Socket socket = new Socket(host, port);
		PacketLink link = new PacketLink(socket.getInputStream(), socket.getOutputStream());
		PrinterLink printer;
		String mode;

		// The handshake succeeds only when the printer answers four bytes. Otherwise the same
		// socket streams are used unframed.
		if (link.handshake())
		{
			PacketLink.Channel channel = link.openChannel(2);

			channel.setListener(new PacketLink.Listener()
			{
				public void onSensorPulse() { System.out.println("Event: sensor pulse"); }
				public void onBit32Changed(boolean set) { System.out.println("Event: bit 32 " + set); }
				public void onBit16Changed(boolean set) { System.out.println("Event: bit 16 " + set); }
				public void onBit8Changed(boolean set) { System.out.println("Event: bit 8 " + set); }
				public void onBit2Set() { System.out.println("Event: bit 2 set"); }
				public void onBit1Set() { System.out.println("Event: bit 1 set"); }
			});

			printer = new PrinterLink(channel.getInput(), channel.getOutput());
			mode = "packet";
		}
		else
		{
			printer = new PrinterLink(link.getInputStream(), link.getOutputStream());
			mode = "raw";
		}

		// The markup tags become ESC commands, and unknown tags are printed as text. Nothing
		// reaches the printer until a flush.
		printer.printString("{center}{b}RECEIPT{/b}{br}{left}Coffee    2.50{br}Bagel     1.80{br}"
				+ "{right}{u}Total 4.30{/u}{br}{left}", "US-ASCII");
		printer.feedDots(40);
		printer.writeNulPadding();

		System.out.println("Mode: " + mode);
		// This must come before printer.close(), because after close getStatus fails at once.
		System.out.println("Status: " + printer.getStatus());

		printer.close();
		link.close2();
	}
}
