/*
 * Tests PacketLink against an in-memory Device: the link writes into Device, which keeps each
 * write call as one packet and, if a reply is queued, pushes it into a pipe that is the link's
 * input. A reply is paired with a write in order, one per write, so each test queues replies
 * before the call that sends the packet they answer. Packets here have a four-byte header of
 * channel, command or status, and a big-endian payload length, and replies carry the channel plus
 * 0x80. Events turns every listener callback into a word on a blocking queue, so a test can wait
 * for callbacks that arrive on other threads.
 */
package printer.link;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class PacketLinkTest
{
	// The device: it records each packet written to it and answers with the next queued reply, or
	// with nothing when none is queued.
	private static class Device extends OutputStream
	{
		final PipedOutputStream answers = new PipedOutputStream();
		final List<byte[]> packets = new ArrayList<byte[]>();
		final Queue<byte[]> replies = new ConcurrentLinkedQueue<byte[]>();

		@Override
		public void write(int b) throws IOException
		{
			// A single-byte write is recorded as a packet of its own, so it also takes one queued
			// reply.
			write(new byte[] { (byte)b }, 0, 1);
		}

		@Override
		public synchronized void write(byte[] b, int offset, int length) throws IOException
		{
			// The range is copied, so the recorded packet keeps its bytes even if the caller
			// reuses its buffer.
			packets.add(Arrays.copyOfRange(b, offset, offset + length));

			// With no reply queued nothing is answered, and a reader on the link gets no data from
			// this write.
			byte[] reply = replies.poll();

			if (reply != null)
				answer(reply);
		}

		// The flush wakes the link's reader at once, instead of at its next one-second poll.
		void answer(byte[] b) throws IOException
		{
			answers.write(b);
			answers.flush();
		}
	}

	// Each callback is queued as a word, so the test can wait for it.
	private static class Events implements PacketLink.Listener
	{
		final BlockingQueue<String> queue = new LinkedBlockingQueue<String>();

		public void onSensorPulse() { queue.add("pulse"); }
		public void onBit32Changed(boolean set) { queue.add("bit32 " + set); }
		public void onBit16Changed(boolean set) { queue.add("bit16 " + set); }
		public void onBit8Changed(boolean set) { queue.add("bit8 " + set); }
		public void onBit2Set() { queue.add("bit2"); }
		public void onBit1Set() { queue.add("bit1"); }

		String next() throws InterruptedException
		{
			// Returns null after two seconds, so a missing callback fails the assertion instead of
			// hanging the test.
			return queue.poll(2, TimeUnit.SECONDS);
		}

		// Two events, sorted, since their callbacks run on threads of their own.
		static String sorted(String a, String b)
		{
			return a.compareTo(b) < 0 ? a + ", " + b : b + ", " + a;
		}
	}

	private final Device device = new Device();
	private final PacketLink link;

	public PacketLinkTest() throws IOException
	{
		// The link reads from the pipe fed by Device.answers, so whatever answer() writes is the
		// next input the link sees.
		link = new PacketLink(new PipedInputStream(device.answers), device);
	}

	@After
	public void tearDown()
	{
		// JUnit makes a new instance for each test, so every test gets a fresh device and link,
		// and each link is closed here.
		link.close2();
	}

	private static byte[] bytes(int... values)
	{
		// Each int is cut to its low eight bits, so 0x82 becomes the byte -126 and 0x2C stays 44.
		byte[] b = new byte[values.length];

		for (int i = 0; i < b.length; i++)
			b[i] = (byte)values[i];

		return b;
	}

	@Test
	public void handshakeNeedsFourBytesBack() throws IOException
	{
		device.replies.add(bytes(9, 9, 9, 9));

		assertTrue(link.handshake());
		// The handshake goes out as one write of four zero bytes.
		assertArrayEquals(new byte[4], device.packets.get(0));

		// Nothing is ever written to this pipe, so the handshake gets no four bytes back and must
		// return false.
		assertFalse(new PacketLink(new PipedInputStream(new PipedOutputStream()), device).handshake());
	}

	@Test
	public void rawStreamsCarryUnframedBytes() throws IOException
	{
		// No reply is queued, so the device only records these bytes; the two bytes it answers are
		// written directly.
		link.getOutputStream().write(bytes(1, 2, 3));
		device.answer(bytes(7, 8));

		InputStream in = link.getInputStream();

		assertArrayEquals(bytes(1, 2, 3), device.packets.get(0));
		assertEquals(7, in.read());
		assertEquals(8, in.read());
	}

	@Test
	public void channelWriteSendsChunksAndRetriesWhenBusy() throws IOException
	{
		byte[] data = new byte[5000];

		for (int i = 0; i < data.length; i++)
			data[i] = (byte)i;

		// Status 0x02 in the first reply makes the link send the first chunk again, which is why
		// the starts begin 0, 0.
		device.replies.add(bytes(0x82, 0x02, 0, 0));
		device.replies.add(bytes(0x82, 0, 0, 0));
		device.replies.add(bytes(0x82, 0, 0, 0));
		device.replies.add(bytes(0x82, 0, 0, 0));

		link.openChannel(2).getOutput().write(data);

		// 5000 bytes split into chunks of at most 2044: 2044 + 2044 + 912, with 912 sent as length
		// bytes 0x03 and 0x90.
		int[] starts = { 0, 0, 2044, 4088 };
		int[] lengths = { 2044, 2044, 2044, 912 };

		assertEquals(4, device.packets.size());

		for (int k = 0; k < 4; k++)
		{
			byte[] packet = device.packets.get(k);

			assertArrayEquals(bytes(2, 2, lengths[k] >> 8, lengths[k] & 0xFF), Arrays.copyOf(packet, 4));
			assertArrayEquals(Arrays.copyOfRange(data, starts[k], starts[k] + lengths[k]),
					Arrays.copyOfRange(packet, 4, packet.length));
		}

		// Status 0x01 gives "Command failed" and status 0x04 gives "Invalid command".
		device.replies.add(bytes(0x81, 0x01, 0, 0));
		device.replies.add(bytes(0x81, 0x04, 0, 0));

		OutputStream failed = link.openChannel(1).getOutput();

		assertEquals("Command failed", assertThrows(IOException.class, () -> failed.write(1)).getMessage());
		assertEquals("Invalid command",
				assertThrows(IOException.class, () -> link.openChannel(1).getOutput().write(1)).getMessage());
		// The first stream repeats its own failure without sending, as the count of six shows:
		// four chunks plus the two single-byte writes.
		assertEquals("Command failed", assertThrows(IOException.class, () -> failed.write(1)).getMessage());
		assertEquals(6, device.packets.size());
	}

	@Test
	public void channelReadReturnsTheWholePayload() throws IOException
	{
		byte[] reply = new byte[4 + 300 + 4];

		// A zero-length reply for channel 3 comes first, then channel 2's reply with length
		// 0x012C, which is 300.
		System.arraycopy(bytes(0x83, 0, 0, 0, 0x82, 0, 0x01, 0x2C), 0, reply, 0, 8);

		for (int i = 0; i < 300; i++)
			reply[8 + i] = (byte)(i + 1);

		device.replies.add(reply);

		InputStream in = link.openChannel(2).getInput();

		assertEquals(1, in.read());
		// The whole 300-byte payload came from one READ packet, so after one byte 299 are still
		// buffered.
		assertEquals(299, in.available());

		for (int i = 2; i <= 300; i++)
			assertEquals(i & 0xFF, in.read());

		assertArrayEquals(bytes(2, 3, 0, 0), device.packets.get(0));
		assertEquals(1, device.packets.size());

		// Length 0x07FD is 2045, one more than the 2044 accepted, so the next READ fails.
		device.replies.add(bytes(0x82, 0, 0x07, 0xFD));

		assertEquals("Packet size is too big",
				assertThrows(IOException.class, () -> in.read()).getMessage());
	}

	@Test
	public void eventsReachTheListener() throws Exception
	{
		Events events = new Events();
		PacketLink.Channel channel = link.openChannel(2);

		channel.setListener(events);

		// An event packet sent without any write: status word 0x0011 yields two callbacks, bit1
		// and pulse.
		device.answer(bytes(0, 0, 0, 0x11));

		// drainPackets reads only what has already arrived, so it is called until an event is heard.
		String first = null;

		for (int i = 0; i < 200 && first == null; i++)
		{
			channel.drainPackets();

			first = events.queue.poll(10, TimeUnit.MILLISECONDS);
		}

		assertEquals("bit1, pulse", Events.sorted(first, events.next()));

		// The event comes ahead of an empty channel-2 reply in the same answer, and both are
		// answered only to a write made by available().
		device.replies.add(bytes(0, 0, 0, 0x11, 0x82, 0, 0, 0));

		assertEquals(0, channel.getInput().available());
		assertEquals("bit1, pulse", Events.sorted(events.next(), events.next()));

		PacketLink.Channel general = link.openChannel(1);

		general.setListener(events);

		// On channel 1 the reply status 0x10 reports bit 16 as set.
		device.replies.add(bytes(0x81, 0x10, 0, 0));
		general.getOutput().write(1);

		assertEquals("bit16 true", events.next());

		// The second 0x10 leaves bit 16 unchanged and gives no callback, so only the change back
		// to 0 is heard, as the empty queue shows.
		device.replies.add(bytes(0x81, 0x10, 0, 0));
		device.replies.add(bytes(0x81, 0, 0, 0));
		general.getOutput().write(1);
		general.getOutput().write(1);

		assertEquals("bit16 false", events.next());
		assertTrue(events.queue.isEmpty());
	}

	@Test
	public void close2FailsWaitingAndLaterReads() throws Exception
	{
		InputStream in = link.getInputStream();
		// The read runs on its own thread, since it blocks until data arrives or the link is
		// closed.
		Future<Integer> waiting = Executors.newSingleThreadExecutor().submit(() -> in.read());

		link.close2();

		// Closing must end the blocked read with an IOException within two seconds.
		ExecutionException e = assertThrows(ExecutionException.class, () -> waiting.get(2, TimeUnit.SECONDS));

		assertTrue(e.getCause() instanceof IOException);

		assertThrows(IOException.class, () -> in.read());
	}
}
