/*
 * Finds devices on the local network by UDP broadcast on a background thread. run makes two
 * rounds, and each binds a socket to NetworkHelper's address on port 49807. It broadcasts a
 * DISCOVER request three times, then merges every RESPONSE datagram into DataController's device
 * list until 800 ms pass with no reply. Afterwards the constructor's runnable is posted to the
 * handler from init, so init must be called before start().
 */
package com.mimenex.bravow;

import android.os.Handler;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.Charset;

public class DISCO extends Thread {
	private final static int DISCO_PORT = 49807;
	private final static int SEND_DISCOVER_COUNT = 2;
	public static boolean is_universal_mode = false;
	private String mModel;
	private String mVendor;
	private DatagramSocket sock;
	private Handler mHandler;

	/**
	 * The runnable also goes to Thread's constructor, but run() is overridden, so this thread
	 * never runs it; it is only posted to mHandler once discovery ends.
	 */
	public DISCO(Runnable runnable) {
		super(runnable);
		mRunnable = runnable;
	}

	private void send_discover() throws Throwable {
		try {
			String message;
			byte[] data;

			InetAddress myIpAddress = NetworkHelper
					.toInetAddress(NetworkHelper.mIpAddress);

			sock = new DatagramSocket(DISCO_PORT, myIpAddress);
			sock.setReuseAddress(true);
			sock.setBroadcast(true);

			// is_universal_mode is static and shared by every instance; when true the request
			// omits the MODEL and VENDOR lines.
			if(is_universal_mode)
			{
				message = String.format("DISCOVER\r\nHOST:%s\r\n\r\n",
						myIpAddress.getHostAddress());
			}
			else
			{
				message = String.format(
						"DISCOVER\r\nHOST:%s\r\nMODEL:%s\r\nVENDOR:%s\r\n\r\n",
						myIpAddress.getHostAddress(), mModel, mVendor);
			}
			data = message.getBytes(Charset.forName("UTF-8"));
			DatagramPacket pkt = new DatagramPacket(data, data.length,
					NetworkHelper.toInetAddress(NetworkHelper.mBroadcastAddress),
					DISCO_PORT);

			for (int i = 0; i < 3; i++) {
				sock.send(pkt);
				Thread.sleep(100);
			}

			boolean timeout = false;
			while (!timeout) {
				byte[] buf = new byte[2048];

				sock.setSoTimeout(800);
				DatagramPacket recvPkt = new DatagramPacket(buf, buf.length);

				try {
					sock.receive(recvPkt);
					int len = recvPkt.getLength();
					buf = recvPkt.getData();
					String recvStr = new String(buf, 0, len, "UTF-8");
					String from = recvPkt.getAddress().getHostAddress();
					// A reply is a set of CRLF-separated lines. After a first line of RESPONSE,
					// each line splits at its first colon into tag and value, so values may
					// contain colons. Unknown tags are ignored.
					String[] lines = recvStr.split("\r\n");

					if (lines[0].equals("RESPONSE")) {
						Device device = new Device();

						for (int i = 1, count = lines.length; i < count; i++) {
							int pos = lines[i].indexOf(':');
							String tag = lines[i].substring(0, pos);
							String val = lines[i].substring(pos + 1);

							if (tag.equals("FWVER")) {
								device.fwver = val;
							} else if (tag.equals("NAME")) {
								device.name = val;
							} else if (tag.equals("HWID")) {
								device.hwid = val;
							} else if (tag.equals("MODEL")) {
								device.model = val;
							} else if (tag.equals("VENDOR")) {
								device.vendor = val;
							} else if (tag.equals("PCAU")) {
								device.pcau = val;
							} else if (tag.equals("GROUP")) {
								device.group = val;
							} else if (tag.equals("PAIR")) {
								device.pair = val;
							} else if (tag.equals("FEATURE")) {
								device.feature = val;
							} else if (tag.equals("VOL")) {
								device.volume = val;
							}
						}
						// The sender's address becomes the device IP; deviceAdd merges by hwid.
						device.ip = from;
						DataController.deviceAdd(device);
					}
				} catch (Exception e) {
					// Any exception ends this round's listening, whether it is the 800 ms receive
					// timeout or a parse error.
					timeout = true;
				}
			}
			sock.close();
		} catch (Exception e) {
			if (sock != null)
				sock.close();
			e.printStackTrace();
		}
	}

	public void init(String model, String vendor, Handler handler) {
		mModel = model;
		mVendor = vendor;
		mHandler = handler;
	}

	private Runnable mRunnable;

	public void run() {
		for (int i = 0; i < SEND_DISCOVER_COUNT; i++) {
			try {
				send_discover();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		mHandler.post(mRunnable);
	}
}
