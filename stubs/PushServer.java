// Stand-in for the navigation server (HTTP) and the push server (TCP) that PushService talks to.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import io.rong.push.PushProtocalStack;
import io.rong.push.PushProtocalStack.ConnAckMessage.ConnectionStatus;
import io.rong.push.PushProtocalStack.Message.Type;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class PushServer {

	// "<path> <body>" for each HTTP request, the type of each TCP message (CONNECT with the client id).
	public final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	// Set, it leaves PINGREQ unanswered.
	public volatile boolean silent;
	private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
	private final ServerSocket pushSocket;
	private final HttpServer httpServer;

	public static void main(String[] args) throws IOException {
		PushServer server = new PushServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("io.rong.push.navigation=http://127.0.0.1:" + server.getHttpPort());
	}

	public PushServer(int httpPort) throws IOException {
		pushSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
		httpServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
				String body = scanner.hasNext() ? scanner.next() : "";
				String path = exchange.getRequestURI().getPath();
				log(path + " " + body);
				String answer = "";
				if (path.equals("/navi")) {
					answer = "{\"server\":\"127.0.0.1:" + pushSocket.getLocalPort() + "\"}";
				} else if (path.equals("/publish")) {
					publish(body);
				}
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write(answer.getBytes("UTF-8"));
				exchange.close();
			}
		});
		httpServer.start();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						final Socket socket = pushSocket.accept();
						new Thread(new Runnable() {
							@Override
							public void run() {
								serve(socket);
							}
						}).start();
					}
				} catch (IOException e) {
				}
			}
		}).start();
	}

	public int getHttpPort() {
		return httpServer.getAddress().getPort();
	}

	private void serve(Socket socket) {
		try {
			while (true) {
				PushProtocalStack.Message msg = PushProtocalStack.Message.read(socket.getInputStream());
				if (msg.getType() == Type.CONNECT) {
					String clientId = ((PushProtocalStack.ConnectMessage) msg).getClientId();
					log("CONNECT " + clientId);
					boolean accepted = clientId.length() > 0;
					send(socket, new PushProtocalStack.ConnAckMessage(
							accepted ? ConnectionStatus.ACCEPTED : ConnectionStatus.IDENTIFIER_REJECTED));
					if (accepted) {
						clients.add(socket);
					} else {
						socket.close();
					}
				} else {
					log(msg.getType().name());
					if (msg.getType() == Type.PINGREQ && !silent) {
						send(socket, new PushProtocalStack.Message(Type.PINGRESP));
					} else if (msg.getType() == Type.DISCONNECT) {
						socket.close();
					}
				}
			}
		} catch (IOException e) {
			clients.remove(socket);
		}
	}

	public void publish(String data) throws IOException {
		for (Socket socket : clients) {
			send(socket, new PushProtocalStack.PublishMessage(data));
		}
	}

	private static void send(Socket socket, PushProtocalStack.Message msg) throws IOException {
		synchronized (socket) {
			msg.write(socket.getOutputStream());
		}
	}

	private void log(String event) {
		System.out.println("PushServer: " + event);
		events.add(event);
	}

	public void stop() throws IOException {
		httpServer.stop(0);
		pushSocket.close();
		for (Socket socket : clients) {
			socket.close();
		}
	}
}
