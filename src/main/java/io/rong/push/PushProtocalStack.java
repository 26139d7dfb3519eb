/*
 * Binary framing for the push connection, used by both ends. Each frame is a one-byte header
 * carrying the type, then a variable-length body size, then the body. Message.read parses a frame
 * and rebuilds the matching subclass, so callers can cast after checking getType. A CONNECT body
 * is a run of modified-UTF-8 strings, a CONNACK body is one status byte, and a PUBLISH body is raw
 * UTF-8 text.
 */
package io.rong.push;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class PushProtocalStack {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static class Message {

		public enum Type {
			CONNECT(1), CONNACK(2), PUBLISH(3), PINGREQ(12), PINGRESP(13), DISCONNECT(14);

			/**
			 * The wire value sits in the header's high four bits, so it must stay below 16.
			 */
			private final int code;

			Type(int code) {
				this.code = code;
			}
		}

		private final Type type;
		protected final byte[] body;

		public Message(Type type) {
			this(type, new byte[0]);
		}

		protected Message(Type type, byte[] body) {
			this.type = type;
			this.body = body;
		}

		public Type getType() {
			return type;
		}

		// Fixed header: the type in the high four bits, then the body's length, 7 bits a byte, lowest first.
		public void write(OutputStream out) throws IOException {
			out.write(type.code << 4);
			int length = body.length;
			do {
				// Each byte carries 7 bits, with bit 128 marking that more follow. A length of 200
				// writes 0xC8 (72 plus the flag) and then 1, and a length of 0 still writes a
				// single 0 byte because of the do-while.
				out.write(length > 127 ? (length & 127) | 128 : length);
				length >>= 7;
			} while (length > 0);
			out.write(body);
			out.flush();
		}

		public static Message read(InputStream in) throws IOException {
			DataInputStream data = new DataInputStream(in);
			int header = data.readUnsignedByte();
			int length = 0;
			int digit;
			int shift = 0;
			do {
				digit = data.readUnsignedByte();
				// Reverses write: 0xC8 then 0x01 gives 72 + (1 << 7) = 200, and the loop stops at
				// the first byte below 128.
				length |= (digit & 127) << shift;
				shift += 7;
			} while (digit > 127);
			byte[] body = new byte[length];
			data.readFully(body);
			for (Type type : Type.values()) {
				// The low four bits of the header are ignored.
				if (type.code == header >> 4) {
					switch (type) {
						case CONNECT:
							return new ConnectMessage(body);
						case CONNACK:
							return new ConnAckMessage(body);
						case PUBLISH:
							return new PublishMessage(body);
						default:
							return new Message(type, body);
					}
				}
			}
			throw new IOException("Unknown message type " + (header >> 4));
		}
	}

	public static class ConnectMessage extends Message {

		public ConnectMessage(String clientId, String userName, String password, String info) throws IOException {
			super(Type.CONNECT, encode(clientId, userName, password, info));
		}

		private ConnectMessage(byte[] body) {
			super(Type.CONNECT, body);
		}

		public String getClientId() throws IOException {
			// Reads only the first string, which is the client id because encode writes clientId
			// first.
			return new DataInputStream(new ByteArrayInputStream(body)).readUTF();
		}

		private static byte[] encode(String... fields) throws IOException {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			for (String field : fields) {
				// writeUTF prefixes a two-byte length. A null field throws, and a field over 65535
				// encoded bytes throws UTFDataFormatException.
				out.writeUTF(field);
			}
			return buffer.toByteArray();
		}
	}

	public static class ConnAckMessage extends Message {

		public enum ConnectionStatus {
			ACCEPTED, UNACCEPTABLE_PROTOCOL_VERSION, IDENTIFIER_REJECTED, SERVER_UNAVAILABLE,
			BAD_USERNAME_OR_PASSWORD, NOT_AUTHORIZED
		}

		public ConnAckMessage(ConnectionStatus status) {
			// The status travels as its ordinal, so reordering ConnectionStatus changes the wire
			// values.
			super(Type.CONNACK, new byte[] {(byte) status.ordinal()});
		}

		private ConnAckMessage(byte[] body) {
			super(Type.CONNACK, body);
		}

		public ConnectionStatus getStatus() {
			return ConnectionStatus.values()[body[0]];
		}
	}

	public static class PublishMessage extends Message {

		public PublishMessage(String data) {
			super(Type.PUBLISH, data.getBytes(UTF8));
		}

		private PublishMessage(byte[] body) {
			super(Type.PUBLISH, body);
		}

		public String getDataAsString() {
			return new String(body, UTF8);
		}
	}
}
