package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/*
 * Stand-in for the Wi-Fi diagnostic interface, a device that is not rebuilt here. It answers the
 * profile commands that the profile set-up screen sends to UDP port 777, so that the screen can be
 * run and tested on this machine. It keeps 8 slots, each the 141 bytes that follow the profile
 * number in a SET_WIFI_PROFILE payload (all zero at first), a priority byte (0) and the current slot.
 *
 * Run by itself (port 777 needs root): java stubs/HNInterfaceStub.java [address]
 * The address is the argument, else the system property hn.address, else 127.0.0.1.
 */
public class HNInterfaceStub implements Runnable {
	static final int CMD_GET_WIFI_PROFILE = 0x013;
	static final int CMD_SET_WIFI_PROFILE = 0x014;
	static final int CMD_SET_CURRENT_WIFI_PROFILE = 0x016;
	public static final int SLOT_SIZE = 141;

	public final byte[][] slots = new byte[8][SLOT_SIZE];
	public final byte[] priorities = new byte[8];
	public volatile int currentSlot;
	private final DatagramSocket socket;

	public HNInterfaceStub(String address) throws IOException {
		socket = new DatagramSocket(777, InetAddress.getByName(address));
	}

	public static void main(String[] args) throws IOException {
		String address = args.length > 0 ? args[0] : System.getProperty("hn.address", "127.0.0.1");
		System.out.println("Interface stand-in listening on " + address + ":777");
		new HNInterfaceStub(address).run();
	}

	// Serves on a thread of its own until close()
	public HNInterfaceStub start() {
		Thread thread = new Thread(this, "HNInterfaceStub");
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	public void close() {
		socket.close();
	}

	public void run() {
		byte[] buf = new byte[512];
		while (!socket.isClosed()) {
			DatagramPacket request = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(request);
				byte[] reply = serve(Arrays.copyOf(buf, request.getLength()));
				if (reply != null)
					socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
			} catch (IOException e) {
				if (!socket.isClosed())
					e.printStackTrace();
			}
		}
	}

	// A frame is 0x04, its length, the payload and a byte that makes the XOR of all its bytes 0
	byte[] serve(byte[] frame) {
		int n = frame.length;
		byte xor = 0;
		for (byte b : frame)
			xor ^= b;
		if (n < 11 || (frame[1] & 0xFF) != n || xor != 0)
			return null;
		byte[] payload = Arrays.copyOfRange(frame, 2, n - 1);
		int command = ((payload[2] & 0xFF) << 8) | (payload[3] & 0xFF);
		int slot = payload[7] & 0xFF;
		if (slot < 1 || slot > 8)
			return null;
		synchronized (this) {
			if (command == CMD_GET_WIFI_PROFILE) {
				System.out.println("GET_WIFI_PROFILE slot " + slot);
				byte[] reply = new byte[7 + SLOT_SIZE + 1];
				reply[0] = 0x01;
				reply[2] = (byte) (command >> 8);
				reply[3] = (byte) command;
				reply[5] = (byte) (SLOT_SIZE + 2);
				reply[6] = (byte) slot;
				System.arraycopy(slots[slot - 1], 0, reply, 7, SLOT_SIZE);
				reply[7 + SLOT_SIZE] = priorities[slot - 1];
				return frame(reply);
			} else if (command == CMD_SET_WIFI_PROFILE && payload.length >= 8 + SLOT_SIZE) {
				System.arraycopy(payload, 8, slots[slot - 1], 0, SLOT_SIZE);
				System.out.println("SET_WIFI_PROFILE slot " + slot + " ssid " + ssid(slot) + " security " + slots[slot - 1][46]);
			} else if (command == CMD_SET_CURRENT_WIFI_PROFILE) {
				currentSlot = slot;
				System.out.println("SET_CURRENT_WIFI_PROFILE slot " + slot);
			}
		}
		return null;
	}

	// The SSID held in a slot: its first 32 bytes, up to the first zero
	public synchronized String ssid(int slot) {
		String ssid = new String(slots[slot - 1], 0, 32);
		int end = ssid.indexOf(0);
		return end < 0 ? ssid : ssid.substring(0, end);
	}

	static byte[] frame(byte[] payload) {
		byte[] frame = new byte[payload.length + 3];
		frame[0] = 0x04;
		frame[1] = (byte) frame.length;
		System.arraycopy(payload, 0, frame, 2, payload.length);
		for (int i = 0; i < frame.length - 1; i++)
			frame[frame.length - 1] ^= frame[i];
		return frame;
	}
}
