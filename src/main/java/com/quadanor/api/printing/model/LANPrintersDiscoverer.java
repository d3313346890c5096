/*
 * Finds printers on the local network over UDP. sendBroadcastOn sends a small JSON broadcast
 * command to an address. startListening blocks in a receive loop on a socket opened at
 * construction, parses each datagram as a Printer and hands new serials to LANPrintersManager. All
 * state is static; the lazily built single instance only opens that socket and prepares the
 * broadcast bytes.
 */
package com.quadanor.api.printing.model;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.MalformedJsonException;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.channels.DatagramChannel;

import org.json.JSONException;
import org.json.JSONObject;

public final class LANPrintersDiscoverer {
	
	private static LANPrintersDiscoverer mInstance;
	private static DatagramSocket receivingSocket;
	private static String TAG = LANPrintersDiscoverer.class.getSimpleName();
	private static final int SOCKET_BROADCAST_TIMEOUT = 3000;
	private static boolean isListening;
	/**
	 * instantiate sets this after construction even when the socket could not be opened; in that
	 * case receivingSocket stays null and startListening leaves its loop at once.
	 */
	private static boolean instantiated;
	
	private static byte[] broadcastMessage;
	
	private LANPrintersDiscoverer() {
		try {
			receivingSocket = new DatagramSocket(12308);
			receivingSocket.setReuseAddress(true);
			
			JsonObject broadcast = new JsonObject();
			broadcast.addProperty("command", "broadcast");
			
			// The payload is {"command":"broadcast"}, encoded in the platform default charset.
			broadcastMessage = broadcast.toString().getBytes();
			
			instantiated = true;
		} catch (SocketException e) {
			e.printStackTrace();
		}
		
	}
	
	public static LANPrintersDiscoverer getInstance() {
		if (!instantiated) {
			instantiate();
		}
		return mInstance;
	}
	
	private static void instantiate() {
		if (mInstance == null) {
			mInstance = new LANPrintersDiscoverer();
			instantiated = true;
		}
	}
	
	public static boolean isListening() {
		return isListening;
	}
	
	/**
	 * Runs the loop on the calling thread and returns only when listening stops or the socket is
	 * missing or closed; stopListening takes effect only after the blocking receive returns.
	 */
	public static void startListening() {
		if (isListening) {
			return;
		}
		isListening = true;
		
		if (!instantiated) {
			instantiate();
		}

		
		// One 8 KB buffer is reused for every packet, so longer datagrams are cut to the buffer
		// length.
		byte[] buffer = new byte[8 * 1024];
		
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		
		while (isListening) {
			try {
				if (receivingSocket == null || receivingSocket.isClosed()) {
					break;
				}
				receivingSocket.receive(packet);
				// Only packet.getLength() bytes are decoded, so bytes left from an earlier, longer
				// packet are ignored.
				String output = new String(buffer, 0, packet.getLength());
				
				// Parsing with org.json serves as a validity check; invalid text throws
				// JSONException, which is caught below, and the packet is skipped.
				new JSONObject(output);
				
				JsonReader reader = new JsonReader(new StringReader(output));
				
				Gson parser = new Gson();
				Printer printer = parser.fromJson(reader, Printer.class);
				// Replies without a serial are dropped, since the serial keys the manager's map.
				if (printer == null || printer.getSerialNumber() == null) {
					continue;
				}
				
				if (!LANPrintersManager.getInstance().isPrinterWithSerialOnLAN(printer.getSerialNumber())) {
					LANPrintersManager.getInstance().addPrinter(printer);
				}
			} catch (SocketException e) {
				e.printStackTrace();
			} catch (MalformedJsonException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Also reached through the break, so the flag is cleared when the socket is missing or
		// closed.
		isListening = false;
	}
	
	public static void stopListening() {
		isListening = false;
	}
	
	/**
	 * Synchronized so that two calls never try to bind local port 12309 at the same time.
	 */
	public synchronized static void sendBroadcastOn(InetAddress address) {
		
		if (!instantiated) {
			instantiate();
		}
		
		try (DatagramChannel channel = DatagramChannel.open()) {
			DatagramSocket socket = channel.socket();
			socket.setBroadcast(true);
			socket.setReuseAddress(true);
			
			int portNumber = 12309;
			socket.bind(new InetSocketAddress(portNumber));
			
			channel.socket().setSoTimeout(SOCKET_BROADCAST_TIMEOUT);
			
			// Sent to port 12307 of the given address; setBroadcast lets that address be a
			// broadcast address.
			socket.send(new DatagramPacket(broadcastMessage, broadcastMessage.length, address, 12307));
			
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}
	
}
