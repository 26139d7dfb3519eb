/*
 * Client side of a TCP push connection. connect opens a socket, sends the CONNECT message built in
 * the constructor, then starts a background thread that reads messages until the stream fails.
 * Incoming CONNACK, PUBLISH and PINGRESP messages go to the connect callback, the client listener
 * and the ping listener; other types are dropped. ping and disconnectByNormal write to the same
 * socket from the caller's thread. The closedByNormal flag lets a deliberate disconnect end the
 * reader without reporting a lost connection.
 */
package io.rong.push;

import java.io.IOException;
import java.net.Socket;

public class PushClient {

	private final PushProtocalStack.ConnectMessage connectMessage;
	private final ClientListener clientListener;
	private final PingSuccessListener pingSuccessListener;
	private Socket socket;
	private volatile boolean closedByNormal;

	public interface ConnectStatusCallback {
		void onConnected(PushProtocalStack.ConnAckMessage msg) throws IOException;

		void onDisconnected(IOException e);
	}

	public interface ClientListener {
		void messageArrived(PushProtocalStack.PublishMessage msg);
	}

	public interface PingSuccessListener {
		void onSuccess();

		void onFailure();
	}

	public PushClient(String clientId, String userName, String password, String info,
			ClientListener clientListener, PingSuccessListener pingSuccessListener) throws IOException {
		connectMessage = new PushProtocalStack.ConnectMessage(clientId, userName, password, info);
		this.clientListener = clientListener;
		this.pingSuccessListener = pingSuccessListener;
	}

	public void connect(String host, int port, final ConnectStatusCallback callback) throws IOException {
		socket = new Socket(host, port);
		connectMessage.write(socket.getOutputStream());
		// Captures the current socket, so the reader keeps working on this connection even if a
		// later connect replaces the socket field.
		final Socket connection = socket;
		new Thread(new Runnable() {
			@Override
			public void run() {
				read(connection, callback);
			}
		}, "PushClient").start();
	}

	private void read(Socket connection, ConnectStatusCallback callback) {
		try {
			while (true) {
				PushProtocalStack.Message msg = PushProtocalStack.Message.read(connection.getInputStream());
				if (msg.getType() == PushProtocalStack.Message.Type.CONNACK) {
					callback.onConnected((PushProtocalStack.ConnAckMessage) msg);
				} else if (msg.getType() == PushProtocalStack.Message.Type.PUBLISH) {
					clientListener.messageArrived((PushProtocalStack.PublishMessage) msg);
				} else if (msg.getType() == PushProtocalStack.Message.Type.PINGRESP) {
					pingSuccessListener.onSuccess();
				}
			}
		} catch (IOException e) {
			// Only disconnectByNormal sets this. Its close makes the blocked read throw, and this
			// check keeps that exception from reaching onDisconnected.
			if (!closedByNormal) {
				callback.onDisconnected(e);
			}
		}
	}

	public void ping() throws IOException {
		new PushProtocalStack.Message(PushProtocalStack.Message.Type.PINGREQ).write(socket.getOutputStream());
	}

	public void disconnectByNormal() {
		closedByNormal = true;
		try {
			try {
				new PushProtocalStack.Message(PushProtocalStack.Message.Type.DISCONNECT).write(socket.getOutputStream());
			} finally {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
