/*
 * Wraps a Signature so that callers can sign or verify through one interface. When the
 * constructor's algorithm name matches entry 12 of the string table, the class switches to dual
 * mode: update calls feed two MessageDigests instead of the signature. On sign or verify, it
 * finalizes both digests into one 36-byte block and passes that block to the signature. Callers
 * must call one of the init methods, then the update methods, then sign or verify; every init
 * method first resets any digests that hold data.
 */
package com.ibm.jsse2;

import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

import jdk.internal.access.SharedSecrets;

final class DualDigestSignature
{
	/**
	 * Used only in dual mode. Every update feeds both digests, and concatDigests finalizes them
	 * together; setDigests can replace them.
	 */
	private MessageDigest sha1Digest;
	private MessageDigest md5Digest;
	private Signature signature;
	/**
	 * Set only by the constructor. When it is true, message bytes never reach the signature
	 * directly, only the combined digest does.
	 */
	boolean useDualDigest = false;
	/**
	 * Indexed by fixed positions: entry 12 selects dual mode, and the other entries build log and
	 * exception messages.
	 */
	private static final String[] strings;
	
	static {
		// Decodes the obfuscated string table, read in two passes over length-prefixed chunks.
		String[] decoded = new String[16];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u0014';
		int pos = -1;
		int key = 71;
		boolean secondPass = false;
		// an empty packed table decodes to empty entries
		java.util.Arrays.fill(decoded, "");
		if (encodedLength > 0)
		while (true) {
			pos++;
			char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
			int j = 0;
			do {
				int mask;
				switch (j % 7) {
				case 0:
					mask = 2;
					break;

				case 1:
					mask = 33;
					break;

				case 2:
					mask = 108;
					break;

				case 3:
					mask = 124;
					break;

				case 4:
					mask = 75;
					break;

				case 5:
					mask = 65;
					break;

				default:
					mask = 97;
					break;
				}
				chars[j] = (char) (chars[j] ^ (key ^ mask));
				j++;
			} while (j < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((pos += chunkLength) < encodedLength) {
				chunkLength = encoded.charAt(pos);
				continue;
			}
			if (secondPass) {
				break;
			}
			encoded = "";
			encodedLength = "".length();
			chunkLength = '\t';
			pos = -1;
			key = 85;
			secondPass = true;
		}
		strings = decoded;
	}

	DualDigestSignature(String algorithm) throws NoSuchAlgorithmException {
		signature = KeyAgreementFactory.getSignature(algorithm);
		if (algorithm.equals(strings[12])) {
			this.useDualDigest = true;
			this.md5Digest = KeyAgreementFactory.getDefaultDigest();
			this.sha1Digest = KeyAgreementFactory.getAlternateDigest();
			// Marks the new pair as clean, so the first init call skips the reset.
			this.digestsReset = true;
		}
	}
	
	/**
	 * Leaves digestsReset unchanged, so if it is true, the next init will not reset these digests
	 * and any data they already hold stays in them.
	 */
	void setDigests(MessageDigest md5Digest, MessageDigest sha1Digest) {
		this.md5Digest = md5Digest;
		this.sha1Digest = sha1Digest;
	}
	
	/**
	 * The flag makes repeated init calls cheap: the digests are reset only after some input has
	 * reached them since the last reset or finalization.
	 */
	private void resetDigests() {
		if (!this.digestsReset) {
			this.md5Digest.reset();
			this.sha1Digest.reset();
			this.digestsReset = true;
		}
	}
	
	/**
	 * False once any byte has been fed in dual mode; true after a reset or after concatDigests.
	 */
	private boolean digestsReset;
	void initVerify(PublicKey publicKey) throws InvalidKeyException {
		if (useDualDigest) {
			resetDigests();
		}
		signature.initVerify(publicKey);
		if (SSLLogger.isOn && SSLLogger.isOn(strings[2])) {
			SSLLogger.finest(strings[9] + publicKey.getAlgorithm() + strings[8] + signature.getProvider());
		}
	}
	
	void initVerifyWithSpec(PublicKey publicKey, AlgorithmParameterSpec spec) throws ProviderException, InvalidAlgorithmParameterException,
			InvalidKeyException {
		if (useDualDigest) {
			resetDigests();
		}
		SharedSecrets.getJavaSecuritySignatureAccess().initVerify(signature, publicKey, spec);
	}
	
	void initSign(PrivateKey privateKey) throws InvalidKeyException {
		// Rejects null before the digests are reset or the signature is touched, so a failed call
		// leaves the state as it was.
		if (privateKey == null) {
			throw new InvalidKeyException(strings[7]);
		}
		if (useDualDigest) {
			resetDigests();
		}
		try {
			signature.initSign(privateKey);
			if (SSLLogger.isOn && SSLLogger.isOn(strings[14])) {
				SSLLogger.finest(strings[4] + privateKey.getAlgorithm() + strings[5] + signature.getProvider());
			}
		} catch (ProviderException e) {
			// Rewraps the provider failure with the algorithm and provider name, keeping the
			// original exception as its cause.
			throw new ProviderException(strings[0] + signature.getAlgorithm() + strings[13]
					+ signature.getProvider().getName() + strings[15], e);
		}
	}
	
	void initSignWithRandom(PrivateKey privateKey, SecureRandom random) throws InvalidKeyException {
		if (privateKey == null) {
			throw new InvalidKeyException(strings[10]);
		}
		if (useDualDigest) {
			resetDigests();
		}
		try {
			signature.initSign(privateKey, random);
			if (SSLLogger.isOn && SSLLogger.isOn(strings[2])) {
				SSLLogger.finest(strings[9] + privateKey.getAlgorithm() + strings[6] + signature.getProvider());
			}
		} catch (ProviderException e) {
			throw new ProviderException(strings[1] + signature.getAlgorithm() + strings[3]
					+ signature.getProvider().getName() + strings[11], e);
		}
	}
	
	void initSignWithSpec(PrivateKey privateKey, AlgorithmParameterSpec spec, SecureRandom random) throws ProviderException,
			InvalidAlgorithmParameterException, InvalidKeyException {
		if (privateKey == null) {
			throw new InvalidKeyException(strings[10]);
		}
		if (useDualDigest) {
			resetDigests();
		}
		SharedSecrets.getJavaSecuritySignatureAccess().initSign(signature, privateKey, spec, random);
	}
	
	void updateByte(byte b) throws SignatureException {
		if (!useDualDigest)
			signature.update(b);
		else {
			// Cleared before the updates so the next init knows it must reset the digests.
			digestsReset = false;
			md5Digest.update(b);
			sha1Digest.update(b);
		}
	}
	
	void updateBytes(byte[] data) throws SignatureException {
		updateBytesRange(data, 0, data.length);
	}
	
	void updateBytesRange(byte[] data, int offset, int length) throws SignatureException {
		if (!useDualDigest)
			signature.update(data, offset, length);
		else {
			digestsReset = false;
			md5Digest.update(data, offset, length);
			sha1Digest.update(data, offset, length);
		}
	}
	
	// 16-byte MD5 digest followed by 20-byte SHA-1 digest.
	private byte[] concatDigests() throws DigestException {
		if (useDualDigest) {
			byte[] outDigest = new byte[36];
			// Bytes 0 to 15 hold the first digest and bytes 16 to 35 the second.
			// MessageDigest.digest throws DigestException if the requested length is smaller than
			// the digest's output.
			md5Digest.digest(outDigest, 0, 16);
			sha1Digest.digest(outDigest, 16, 20);
			// Finalizing a MessageDigest resets it, so no explicit reset is needed afterwards.
			digestsReset = true;
			return outDigest;
		}
		return null;
	}
	
	byte[] sign() throws SignatureException {
		if (useDualDigest)
			try {
				// In dual mode the signature has received no other input, so these 36 bytes are
				// all it signs.
				signature.update(concatDigests());
			} catch (GeneralSecurityException e) {
				throw (SignatureException) new SignatureException().initCause(e);
			}
		return signature.sign();
	}
	
	boolean verify(byte[] data) throws SignatureException {
		return verifyRange(data, 0, data.length);
	}
	
	boolean verifyRange(byte[] data, int offset, int length) throws SignatureException {
		if (useDualDigest)
			try {
				// The 36 digest bytes are fed before the check, so the signature is verified over
				// them rather than over the raw message bytes.
				signature.update(concatDigests());
			} catch (GeneralSecurityException e) {
				throw (SignatureException) new SignatureException().initCause(e);
			}
		return signature.verify(data, offset, length);
	}
	
	/**
	 * Calls made directly on the returned object bypass the dual-digest path.
	 */
	Signature getSignature() {
		return signature;
	}
	
	Provider getProvider() {
		return signature.getProvider();
	}
	
	/**
	 * Passed straight to the wrapped signature, with no effect on the digests.
	 */
	void setParameter(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
		signature.setParameter(spec);
	}
}
