/*
 * Server-side handshake state: the constructor sets a timeout from a privileged long property and
 * makes CLIENT_HELLO the first expected message, and performHandshake starts the kickstart path at
 * most once. Two certificate checks reject peer chains whose EC curves do not match
 * supportedGroups, each gated by its own JsseConfig value. Message texts, the property names, the
 * trace flag and the shared algorithm constraints all come from the strings table, which the first
 * static block fills. Static initializers run in textual order, so that block must stay above
 * every static field that reads strings.
 */
package com.ibm.jsse2;

import com.ibm.security.util.LegacyAlgorithmConstraints;

import java.io.IOException;
import java.security.AccessController;
import java.security.AlgorithmConstraints;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;

import sun.security.action.GetLongAction;

class ServerHandshakeContext extends HandshakeParams {

	

	ServerHandshakeContext(ConnectionContext connectionContext, ConnectionState connectionState) throws IOException {
		super(connectionContext, connectionState);

		long configuredTimeout = AccessController.doPrivileged(new GetLongAction(strings[1],defaultTimeout));
		// A negative configured value falls back to the default, for example -1 becomes 5000,
		// while zero is kept.
		timeout = (configuredTimeout) >= 0 ? configuredTimeout : defaultTimeout;
		// The server side of a handshake starts by waiting for the client's hello.
		expectedMessages.put(SSLHandshake.CLIENT_HELLO.id, SSLHandshake.CLIENT_HELLO);
	}

	

	@Override
	void performHandshake() throws IOException {
	
		try{
				// The kickstarted flag keeps a repeated call from kickstarting the same context
				// twice.
				if(CipherSuite.kickstartEnabled && (!kickstarted)){
					SSLHandshake.kickstart(this);
					kickstarted = true;
				}

		}catch(IOException e){
			// wrapException returns its argument, so the original exception is rethrown.
			throw wrapException(e);
		}


	}

	/**
	 * Check if the curves of peer's certificates are supported by current settings.
	 *
	 * @param certs The X.509 certificates of peer
	 * @throws Exception if something wrong
	 */
	void checkCertificateCurves(X509Certificate[] certs) throws Exception {
		// Only the values 1 and 2 enable the check; any other value, such as 0, accepts every
		// chain.
		if (JsseConfig.certCurveCheck != 1 && JsseConfig.certCurveCheck != 2) {
			return;
		}


		// Each certificate is checked on its own. Keys that are not EC pass, and an empty array
		// passes.
		for (int i = 0; i < certs.length; i++) {
			PublicKey pk = certs[i].getPublicKey();


			if (pk == null) {
				throw new Exception(strings[9]);

			}
			if (pk instanceof ECPublicKey){
				ECParameterSpec params = ((ECPublicKey)pk).getParams();
				if (params == null) {
					throw new Exception(strings[2]);
				}

				int id = NamedCurveResolver.resolve(params).id;
				if(!CurveSupportChecker.isSupported(id, supportedGroups)){
					throw new Exception(strings[3]);
				}
			}
		}
	}

	/**
	 * Check if peer's certificate chain satisfies support curve.
	 *
	 * @param certs The X.509 certificates chain of peer
	 * @throws Exception if something wrong
	 */
	void checkCertificateChainCurves(X509Certificate[] certs) throws Exception {

		if (JsseConfig.chainCurveCheck != 1 && JsseConfig.chainCurveCheck != 2) {
			return;
		}

		int  approve_curve = -1;
		for (int i = 0; i < certs.length; i++) {
			PublicKey pk = certs[i].getPublicKey();

			if (pk == null) {
				throw new Exception(strings[8]);
			}

			if ( pk instanceof ECPublicKey){
				ECParameterSpec params = ((ECPublicKey)pk).getParams();

				if (params == null)
				{
					throw new Exception(strings[7]);
				}

				int id = NamedCurveResolver.resolve(params).id;
				//our job is 1. certificate contain supported curve,or 2. contain same curve each other.
				if(i == 0){
					// The first certificate's curve must be in supportedGroups. Later certificates
					// are only tested with isCompatible against this id, not against
					// supportedGroups.
					approve_curve= id;
					if(!CurveSupportChecker.isSupported(id, supportedGroups)){
						throw new Exception(strings[13]);
					}
				}else{
					if(!CurveSupportChecker.isCompatible(id, approve_curve)){
						throw new Exception(strings[0]);
					}
				}
			}else{
				// Unlike checkCertificateCurves, any key that is not EC fails the whole chain. It
				// raises the same message as a null key.
				throw new Exception(strings[8]);
			}
		}


	}

	

	private static final String[] strings;

	static {
		// The second block continues filling at the index that the first block returns.
		String[] decoded = new String[14];
		int count = decodeBlock("", '\u0085', 104, decoded, 0);
		decodeBlock("", '\r', 111, decoded, count);
		strings = decoded;
	}

	 /**
	  * This reads strings, so it relies on the static block above having already run.
	  */
	 final static boolean traceEnabled = PropertyUtil.getBooleanProperty(strings[5], false);

     static {
         if (traceEnabled) {
             if (SSLLogger.isOn && SSLLogger.isOn(strings[11])) {
                 SSLLogger.fine(strings[4]);
             }
         } else {
             if (SSLLogger.isOn && SSLLogger.isOn(strings[12])) {
                 SSLLogger.fine(strings[10]);
             }
         }
     }
	

	/**
	 * A single constraints instance is shared by all contexts.
	 */
	static final AlgorithmConstraints algorithmConstraints =new LegacyAlgorithmConstraints(strings[6],new JsseCipherSuiteDecomposer());

	HandshakeContext context;
	KeyExchange.KeyExchangeSpec keyExchangeSpec;
	Transport.TransportContext transportContext;

	private static final long defaultTimeout = 5000;
	final long timeout;

	byte[] pendingData = null;

	private static IOException wrapException(IOException e) {

		return e;
	}

	// A block is a sequence of segments, each preceded by its length, except the first whose length is given.
	private static int decodeBlock(String block, int length, int key, String[] out, int count) {
		int pos = 0;
		if (block.isEmpty()) { // an empty packed block decodes to empty entries
			java.util.Arrays.fill(out, count, out.length, "");
			return count;
		}
		// For example, a six-character block with first length 3 decodes chars 0 to 2. Char 3
		// gives the next length, 2, so chars 4 to 5 are decoded. Then pos is 6 and count has grown
		// by 2.
		while (true) {
			out[count++] = decodeSegment(block.substring(pos, pos + length), key);
			pos += length;
			if (pos >= block.length()) {
				return count;
			}
			length = block.charAt(pos);
			pos++;
		}
	}

	private static String decodeSegment(String segment, int key) {
		char[] chars = segment.toCharArray();
		int i = 0;
		do {
			int mask;
			// The mask repeats every 7 characters. For example, index 8 uses mask 11, so that char
			// is XORed with key ^ 11.
			switch (i % 7) {
				case 0:
					mask = 13;
					break;
				case 1:
					mask = 11;
					break;
				case 2:
					mask = 120;
					break;
				case 3:
					mask = 95;
					break;
				case 4:
					mask = 8;
					break;
				case 5:
					mask = 22;
					break;
				default:
					mask = 38;
					break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
			i++;
		} while (i < chars.length);
		// Interning returns one canonical String instance for equal contents.
		return new String(chars).intern();
	}
}
