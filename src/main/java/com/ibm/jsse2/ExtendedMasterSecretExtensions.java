/*
 * Implements the extended master secret hello extension on both sides of a TLS handshake. The
 * client adds an empty extension to its ClientHello, and the server checks it. The server echoes
 * the extension in ServerHello when the ClientHello flag is set, and the client then checks the
 * echo or handles its absence. Each handler casts the shared ConnectionContext to the client or
 * server handshake context and records accepted extensions in that context's extensions map, which
 * later handlers read. Resumption is dropped or the handshake is aborted when the cached session's
 * extendedMasterSecret flag disagrees with what is negotiated.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLProtocolException;

final class ExtendedMasterSecretExtensions {

	/**
	 * Client side: decides whether the ClientHello carries the extension, and records it in
	 * chc.extensions when it does.
	 */
	private static final class ClientHelloExtendedMasterSecretProducer
			implements HandshakeProducer {
		/**
		 * Filled once by the static block; in produce, index 0 is the category passed to
		 * SSLLogger.isOn and index 1 is the logged text.
		 */
		private static final String[] messages;

		// Decodes the message table: length-prefixed chunks, each XOR-masked.
		static {
			String[] strings = new String[2];
			int index = 0;
			String string = "";
			int length = string.length();
			char delim = '\r';
			int offset = -1;
			int xor = 125;

			// an empty packed table decodes to empty entries
			java.util.Arrays.fill(strings, "");
			if (length > 0)
			while (true) {
				++offset;
				char[] chars = string.substring(offset, offset + delim)
						.toCharArray();
				int i = 0;
				do {
					chars[i] = (char)
							(chars[i] ^ xor ^ (i % 7 != 0 ? (i % 7 != 1 ? (i % 7 != 2 ? (i % 7 != 3 ? (i % 7 != 4 ? (i % 7 != 5 ? 14 : 33) : 70) : 58) : 27) : 127) : 73));
					++i;
				} while (i < chars.length);

				strings[index++] = (new String(chars)).intern();
				offset += delim;
				if (offset >= length) {
					break;
				}
				delim = string.charAt(offset);
			}
			messages = strings;
		}

		@Override
		public byte[] produce(ConnectionContext context,
				SSLHandshake.HandshakeMessage message) throws IOException {
			ClientHandshakeContext chc = (ClientHandshakeContext) context;
			// Any one of three failures skips the extension: it was not requested, EMS is switched
			// off in SSLConfiguration, or the protocol version is below TLS 1.0.
			if (!chc.requestedExtensions
					.contains(SSLExtension.CH_EXTENDED_MASTER_SECRET)
					|| !SSLConfiguration.emsEnabled
					|| !chc.conContext.protocolVersion.isTls10Plus()) {
				if (SSLLogger.isOn && SSLLogger.isOn(messages[0])) {
					SSLLogger.fine(messages[1]);
				}
				return null;
			} else if (chc.serverHello != null
					&& !chc.serverHello.extendedMasterSecret) {
				// Once a ServerHello has been seen without the flag, the extension is left out
				// again, this time with no log line.
				return null;
			} else {
				// This entry is what ServerHelloExtendedMasterSecretConsumer later looks up; if it
				// is missing there, the handshake ends with unsupported_extension.
				chc.extensions.put(SSLExtension.CH_EXTENDED_MASTER_SECRET,
						ExtendedMasterSecretExtension.INSTANCE);
				// The extension has no body, so its payload is a zero-length array rather than
				// null.
				return new byte[0];
			}
		}
	}

	/**
	 * Server side: validates the client's extension and decides whether a requested resumption may
	 * continue.
	 */
	private static final class ClientHelloExtendedMasterSecretConsumer
			implements SSLExtension.ExtensionConsumer {
		private static final String[] messages;

		// Decodes the message table from two masked strings, each with its own key.
		static {
			String[] strings = new String[4];
			int index = 0;
			String string = "";
			int length = string.length();
			char delim = '\r';
			int offset = -1;
			int xor = 55;
			boolean secondPart = false;

			// an empty packed table decodes to empty entries
			java.util.Arrays.fill(strings, "");
			if (length > 0)
			while (true) {
				++offset;
				char[] chars = string.substring(offset, offset + delim)
						.toCharArray();
				int i = 0;
				do {
					chars[i] = (char)
							(chars[i] ^ xor ^ (i % 7 != 0 ? (i % 7 != 1 ? (i % 7 != 2 ? (i % 7 != 3 ? (i % 7 != 4 ? (i % 7 != 5 ? 47 : 111) : 14) : 118) : 91) : 20) : 97));
					++i;
				} while (i < chars.length);

				strings[index++] = (new String(chars)).intern();
				offset += delim;
				if (offset < length) {
					delim = string.charAt(offset);
				} else if (!secondPart) {
					string = "";
					length = string.length();
					delim = '\u001e';
					offset = -1;
					xor = 2;
					secondPart = true;
				} else {
					break;
				}
			}
			messages = strings;
		}

		@Override
		public void consume(ConnectionContext context,
				SSLHandshake.HandshakeMessage message, ByteBuffer buffer)
				throws IOException {
			ServerHandshakeContext shc = (ServerHandshakeContext) context;
			// The gate uses negotiatedVersion, not the connection's protocolVersion as on the
			// client producer side.
			if (shc.requestedExtensions
					.contains(SSLExtension.CH_EXTENDED_MASTER_SECRET)
					&& SSLConfiguration.emsEnabled
					&& shc.negotiatedVersion.isTls10Plus()) {
				try {
					// The object is built only to check that the body is empty and is then
					// discarded; its SSLProtocolException is an IOException, so it becomes a fatal
					// unexpected_message alert.
					new ExtendedMasterSecretExtension(buffer);
				} catch (IOException exception) {
					throw shc.conContext.fatal(Alert.UNEXPECTED_MESSAGE,
							exception);
				}

				// A cached session created without EMS is not rejected; the server clears
				// isResuming and resumingSession so that a full handshake follows.
				if (shc.isResuming && shc.resumingSession != null) {
					if (!shc.resumingSession.extendedMasterSecret) {
						shc.isResuming = false;
						shc.resumingSession = null;
						if (SSLLogger.isOn && SSLLogger.isOn(messages[0])) {
							SSLLogger.fine(messages[1]);
						}
					}
				}

				// The entry is stored only after the body check and resumption check have both
				// passed.
				shc.extensions.put(SSLExtension.CH_EXTENDED_MASTER_SECRET,
						ExtendedMasterSecretExtension.INSTANCE);
			} else if (SSLLogger.isOn && SSLLogger.isOn(messages[3])) {
				// When the gate fails, messages[3] is the log category and the extension name is
				// appended to messages[2].
				SSLLogger.fine(messages[2]
						+ SSLExtension.CH_EXTENDED_MASTER_SECRET.name);
			}
		}
	}

	/**
	 * Client-side HandshakeConsumer that ignores its buffer and acts only when the extension was
	 * requested and EMS is enabled.
	 */
	private static final class ServerHelloDoneConsumer
			implements HandshakeConsumer {
		private static final String[] messages;

		// Decodes the message table from two masked strings, each with its own key.
		static {
			String[] strings = new String[7];
			int index = 0;
			String string = "";
			int length = string.length();
			char delim = '\r';
			int offset = -1;
			int xor = 127;
			boolean secondPart = false;

			// an empty packed table decodes to empty entries
			java.util.Arrays.fill(strings, "");
			if (length > 0)
			while (true) {
				++offset;
				char[] chars = string.substring(offset, offset + delim)
						.toCharArray();
				int i = 0;
				do {
					chars[i] = (char)
							(chars[i] ^ xor ^ (i % 7 != 0 ? (i % 7 != 1 ? (i % 7 != 2 ? (i % 7 != 3 ? (i % 7 != 4 ? (i % 7 != 5 ? 33 : 53) : 16) : 47) : 111) : 118) : 60));
					++i;
				} while (i < chars.length);

				strings[index++] = (new String(chars)).intern();
				offset += delim;
				if (offset < length) {
					delim = string.charAt(offset);
				} else if (!secondPart) {
					string = "";
					length = string.length();
					delim = '>';
					offset = -1;
					xor = 44;
					secondPart = true;
				} else {
					break;
				}
			}
			messages = strings;
		}

		@Override
		public void consume(ConnectionContext context,
				ByteBuffer message) throws IOException {
			ClientHandshakeContext chc = (ClientHandshakeContext) context;
			if (chc.requestedExtensions
					.contains(SSLExtension.CH_EXTENDED_MASTER_SECRET)
					&& SSLConfiguration.emsEnabled) {
				// With TLS 1.0 or later and emsDisabled false, this branch always aborts, so the
				// resumption checks below run only for older versions or when emsDisabled is set.
				if (chc.negotiatedVersion.isTls10Plus()
						&& !SSLConfiguration.emsDisabled) {
					throw chc.conContext.fatal(Alert.HANDSHAKE_FAILURE,
							messages[1]);
				} else if (chc.isResuming && chc.resumingSession != null) {
					// A cached session that used EMS cannot be resumed on this path.
					if (chc.resumingSession.extendedMasterSecret) {
						throw chc.conContext.fatal(Alert.HANDSHAKE_FAILURE,
								messages[3]);
					}

					// The handshake survives this point only when emsRequired is set; otherwise it
					// fails with messages[5].
					if (!SSLConfiguration.emsRequired) {
						throw chc.conContext.fatal(Alert.HANDSHAKE_FAILURE,
								messages[5]);
					}

					// Example: emsDisabled true, resuming a session whose extendedMasterSecret is
					// false, and emsRequired true; both earlier checks pass, resumption is dropped
					// here, and messages[4] is logged.
					chc.isResuming = false;
					chc.resumingSession = null;
					if (SSLLogger.isOn && SSLLogger.isOn(messages[0])) {
						SSLLogger.fine(messages[4]);
					}
				}
			} else if (SSLLogger.isOn && SSLLogger.isOn(messages[6])) {
				SSLLogger.fine(messages[2]
						+ SSLExtension.CH_EXTENDED_MASTER_SECRET.name);
			}

		}
	}

	/**
	 * Client side: checks the extension the server returned against what the client sent.
	 */
	private static final class ServerHelloExtendedMasterSecretConsumer
			implements SSLExtension.ExtensionConsumer {
		private static final String[] messages;

		// Decodes the message table: length-prefixed chunks, each XOR-masked.
		static {
			String[] strings = new String[2];
			int index = 0;
			String string = "";
			int length = string.length();
			char delim = 'P';
			int offset = -1;
			int xor = 38;

			// an empty packed table decodes to empty entries
			java.util.Arrays.fill(strings, "");
			if (length > 0)
			while (true) {
				++offset;
				char[] chars = string.substring(offset, offset + delim)
						.toCharArray();
				int i = 0;
				do {
					chars[i] = (char)
							(chars[i] ^ xor ^ (i % 7 != 0 ? (i % 7 != 1 ? (i % 7 != 2 ? (i % 7 != 3 ? (i % 7 != 4 ? (i % 7 != 5 ? 36 : 39) : 96) : 64) : 88) : 37) : 119));
					++i;
				} while (i < chars.length);

				strings[index++] = (new String(chars)).intern();
				offset += delim;
				if (offset >= length) {
					break;
				}
				delim = string.charAt(offset);
			}
			messages = strings;
		}

		@Override
		public void consume(ConnectionContext context,
				SSLHandshake.HandshakeMessage message, ByteBuffer buffer)
				throws IOException {
			ClientHandshakeContext chc = (ClientHandshakeContext) context;
			ExtendedMasterSecretExtension cExt = (ExtendedMasterSecretExtension) chc.extensions
					.get(SSLExtension.CH_EXTENDED_MASTER_SECRET);
			// A null entry means the client's producer never stored the extension, so the server's
			// copy was not asked for.
			if (cExt == null) {
				throw chc.conContext.fatal(Alert.UNSUPPORTED_EXTENSION,
						messages[1]);
			} else {
				try {
					new ExtendedMasterSecretExtension(buffer);
				} catch (IOException exception) {
					throw chc.conContext.fatal(Alert.UNEXPECTED_MESSAGE,
							exception);
				}

				// Resuming a session made without EMS is refused once the server confirms EMS,
				// unlike the server side, which only drops resumption.
				if (chc.isResuming && chc.resumingSession != null) {
					if (!chc.resumingSession.extendedMasterSecret) {
						throw chc.conContext.fatal(Alert.UNSUPPORTED_EXTENSION,
								messages[0]);
					}
				}

				// Recorded under the ServerHello key, separate from the ClientHello entry read
				// above.
				chc.extensions.put(SSLExtension.SH_EXTENDED_MASTER_SECRET,
						ExtendedMasterSecretExtension.INSTANCE);

			}
		}
	}

	/**
	 * Server side: echoes the extension when shc.clientHello, which must be set before this runs,
	 * has its flag set; no SSLConfiguration switches are checked here.
	 */
	private static final class ServerHelloExtendedMasterSecretProducer
			implements HandshakeProducer {
		@Override
		public byte[] produce(ConnectionContext context,
				SSLHandshake.HandshakeMessage message) throws IOException {
			ServerHandshakeContext shc = (ServerHandshakeContext) context;
			if (!shc.clientHello.extendedMasterSecret) {
				return null;
			} else {
				shc.extensions.put(SSLExtension.SH_EXTENDED_MASTER_SECRET,
						ExtendedMasterSecretExtension.INSTANCE);
				return new byte[0];
			}
		}
	}

	/**
	 * Client side, run when ServerHello arrives without the extension.
	 */
	private static final class ServerHelloAbsenceConsumer
			implements HandshakeConsumer {
		private static final String[] messages;

		// Decodes the message table: length-prefixed chunks, each XOR-masked.
		static {
			String[] strings = new String[3];
			int index = 0;
			String string = "";
			int length = string.length();
			char delim = '>';
			int offset = -1;
			int xor = 81;

			// an empty packed table decodes to empty entries
			java.util.Arrays.fill(strings, "");
			if (length > 0)
			while (true) {
				++offset;
				char[] chars = string.substring(offset, offset + delim)
						.toCharArray();
				int i = 0;
				do {
					chars[i] = (char)
							(chars[i] ^ xor ^ (i % 7 != 0 ? (i % 7 != 1 ? (i % 7 != 2 ? (i % 7 != 3 ? (i % 7 != 4 ? (i % 7 != 5 ? 76 : 55) : 48) : 65) : 21) : 91) : 89));
					++i;
				} while (i < chars.length);

				strings[index++] = (new String(chars)).intern();
				offset += delim;
				if (offset >= length) {
					break;
				}
				delim = string.charAt(offset);
			}
			messages = strings;
		}

		@Override
		public void consume(ConnectionContext context,
				ByteBuffer message) throws IOException {
			ClientHandshakeContext chc = (ClientHandshakeContext) context;
			// Whenever EMS is enabled and not disabled, the missing extension is fatal, whether or
			// not a session is being resumed.
			if (SSLConfiguration.emsEnabled && !SSLConfiguration.emsDisabled) {
				throw chc.conContext.fatal(Alert.HANDSHAKE_FAILURE,
						messages[2]);
			}

			if (chc.isResuming && chc.resumingSession != null) {
				// A session that used EMS cannot be resumed by a server that now omits it.
				if (chc.resumingSession.extendedMasterSecret) {
					throw chc.conContext.fatal(Alert.HANDSHAKE_FAILURE,
							messages[0]);
				}

				// Example: emsEnabled true, emsRequired false and TLS 1.2, resuming a non-EMS
				// session; this check aborts with messages[1].
				if (SSLConfiguration.emsEnabled && !SSLConfiguration.emsRequired
						&& chc.negotiatedVersion.isTls10Plus()) {
					throw chc.conContext.fatal(Alert.HANDSHAKE_FAILURE,
							messages[1]);
				}
			}

		}
	}

	/**
	 * Used to print the extension body; a malformed body yields the exception message as text
	 * instead of an exception.
	 */
	private static final class ExtendedMasterSecretPrinter
			implements ExtensionPrinter {
		@Override
		public String print(ByteBuffer buffer) {
			try {
				return (new ExtendedMasterSecretExtension(buffer)).toString();
			} catch (IOException exception) {
				return exception.getMessage();
			}
		}
	}

	/**
	 * The extension has no fields, so every accepted extension is stored as the shared INSTANCE.
	 */
	static final class ExtendedMasterSecretExtension
			implements SSLExtension.HelloExtension {
		static final ExtendedMasterSecretExtension INSTANCE;
		private static final String[] messages;

		// Decodes the message table: length-prefixed chunks, each XOR-masked.
		static {
			String[] strings = new String[2];
			int index = 0;
			String string = "";
			int length = string.length();
			char delim = '8';
			int offset = -1;
			int xor = 111;

			// an empty packed table decodes to empty entries
			java.util.Arrays.fill(strings, "");
			if (length > 0)
			while (true) {
				++offset;
				char[] chars = string.substring(offset, offset + delim)
						.toCharArray();
				int i = 0;
				do {
					chars[i] = (char)
							(chars[i] ^ xor ^ (i % 7 != 0 ? (i % 7 != 1 ? (i % 7 != 2 ? (i % 7 != 3 ? (i % 7 != 4 ? (i % 7 != 5 ? 14 : 36) : 52) : 9) : 10) : 91) : 27));
					++i;
				} while (i < chars.length);

				strings[index++] = (new String(chars)).intern();
				offset += delim;
				if (offset >= length) {
					break;
				}
				delim = string.charAt(offset);
			}
			messages = strings;
			INSTANCE = new ExtendedMasterSecretExtension();
		}

		private ExtendedMasterSecretExtension() {
		}

		/**
		 * Only validates: any remaining byte is rejected, and an empty buffer is accepted without
		 * being read.
		 */
		private ExtendedMasterSecretExtension(ByteBuffer m)
				throws IOException {
			if (m.hasRemaining()) {
				throw new SSLProtocolException(messages[0]);
			}
		}

		@Override
		public String toString() {
			// Every instance prints the same fixed text because there is no state to show.
			return messages[1];
		}
	}

	/**
	 * Each handler has no instance state, so one shared object per role serves every connection;
	 * all per-handshake state lives in the context passed in.
	 */
	static final HandshakeProducer clientProducer;
	static final SSLExtension.ExtensionConsumer clientConsumer;
	static final HandshakeConsumer serverHelloDoneConsumer;
	static final HandshakeProducer serverProducer;
	static final SSLExtension.ExtensionConsumer serverConsumer;
	static final HandshakeConsumer serverHelloConsumer;
	static final ExtensionPrinter printer;

	static {
		clientProducer = new ClientHelloExtendedMasterSecretProducer();
		clientConsumer = new ClientHelloExtendedMasterSecretConsumer();
		serverHelloDoneConsumer = new ServerHelloDoneConsumer();
		serverProducer = new ServerHelloExtendedMasterSecretProducer();
		serverConsumer = new ServerHelloExtendedMasterSecretConsumer();
		serverHelloConsumer = new ServerHelloAbsenceConsumer();
		printer = new ExtendedMasterSecretPrinter();
	}
}
