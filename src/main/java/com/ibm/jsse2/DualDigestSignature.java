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
	private MessageDigest sha1Digest;
	private MessageDigest md5Digest;
	private Signature signature;
	boolean useDualDigest = false;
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

	DualDigestSignature(String string) throws NoSuchAlgorithmException {
		signature = KeyAgreementFactory.getSignature(string);
		if (string.equals(strings[12])) {
			this.useDualDigest = true;
			this.md5Digest = KeyAgreementFactory.getDefaultDigest();
			this.sha1Digest = KeyAgreementFactory.getAlternateDigest();
			this.digestsReset = true;
		}
	}
	
	void setDigests(MessageDigest messagedigest, MessageDigest messagedigest1) {
		this.md5Digest = messagedigest;
		this.sha1Digest = messagedigest1;
	}
	
	private void resetDigests() {
		if (!this.digestsReset) {
			this.md5Digest.reset();
			this.sha1Digest.reset();
			this.digestsReset = true;
		}
	}
	
	private boolean digestsReset;
	void initVerify(PublicKey publickey) throws InvalidKeyException {
		if (useDualDigest) {
			resetDigests();
		}
		signature.initVerify(publickey);
		if (SSLLogger.isOn && SSLLogger.isOn(strings[2])) {
			SSLLogger.finest(strings[9] + publickey.getAlgorithm() + strings[8] + signature.getProvider());
		}
	}
	
	void initVerifyWithSpec(PublicKey publickey, AlgorithmParameterSpec algorithmparameterspec) throws ProviderException, InvalidAlgorithmParameterException,
			InvalidKeyException {
		if (useDualDigest) {
			resetDigests();
		}
		SharedSecrets.getJavaSecuritySignatureAccess().initVerify(signature, publickey, algorithmparameterspec);
	}
	
	void initSign(PrivateKey privatekey) throws InvalidKeyException {
		if (privatekey == null) {
			throw new InvalidKeyException(strings[7]);
		}
		if (useDualDigest) {
			resetDigests();
		}
		try {
			signature.initSign(privatekey);
			if (SSLLogger.isOn && SSLLogger.isOn(strings[14])) {
				SSLLogger.finest(strings[4] + privatekey.getAlgorithm() + strings[5] + signature.getProvider());
			}
		} catch (ProviderException providerexception) {
			throw new ProviderException(strings[0] + signature.getAlgorithm() + strings[13]
					+ signature.getProvider().getName() + strings[15], providerexception);
		}
	}
	
	void initSignWithRandom(PrivateKey privatekey, SecureRandom securerandom) throws InvalidKeyException {
		if (privatekey == null) {
			throw new InvalidKeyException(strings[10]);
		}
		if (useDualDigest) {
			resetDigests();
		}
		try {
			signature.initSign(privatekey, securerandom);
			if (SSLLogger.isOn && SSLLogger.isOn(strings[2])) {
				SSLLogger.finest(strings[9] + privatekey.getAlgorithm() + strings[6] + signature.getProvider());
			}
		} catch (ProviderException providerexception) {
			throw new ProviderException(strings[1] + signature.getAlgorithm() + strings[3]
					+ signature.getProvider().getName() + strings[11], providerexception);
		}
	}
	
	void initSignWithSpec(PrivateKey privatekey, AlgorithmParameterSpec algorithmparameterspec, SecureRandom securerandom) throws ProviderException,
			InvalidAlgorithmParameterException, InvalidKeyException {
		if (privatekey == null) {
			throw new InvalidKeyException(strings[10]);
		}
		if (useDualDigest) {
			resetDigests();
		}
		SharedSecrets.getJavaSecuritySignatureAccess().initSign(signature, privatekey, algorithmparameterspec, securerandom);
	}
	
	void updateByte(byte byte0) throws SignatureException {
		if (!useDualDigest)
			signature.update(byte0);
		else {
			digestsReset = false;
			md5Digest.update(byte0);
			sha1Digest.update(byte0);
		}
	}
	
	void updateBytes(byte abyte0[]) throws SignatureException {
		updateBytesRange(abyte0, 0, abyte0.length);
	}
	
	void updateBytesRange(byte abyte0[], int i, int j) throws SignatureException {
		if (!useDualDigest)
			signature.update(abyte0, i, j);
		else {
			digestsReset = false;
			md5Digest.update(abyte0, i, j);
			sha1Digest.update(abyte0, i, j);
		}
	}
	
	// 16-byte MD5 digest followed by 20-byte SHA-1 digest.
	private byte[] concatDigests() throws DigestException {
		if (useDualDigest) {
			byte[] outDigest = new byte[36];
			md5Digest.digest(outDigest, 0, 16);
			sha1Digest.digest(outDigest, 16, 20);
			digestsReset = true;
			return outDigest;
		}
		return null;
	}
	
	byte[] sign() throws SignatureException {
		if (useDualDigest)
			try {
				signature.update(concatDigests());
			} catch (GeneralSecurityException generalsecurityexception) {
				throw (SignatureException) new SignatureException().initCause(generalsecurityexception);
			}
		return signature.sign();
	}
	
	boolean verify(byte abyte0[]) throws SignatureException {
		return verifyRange(abyte0, 0, abyte0.length);
	}
	
	boolean verifyRange(byte abyte0[], int i, int j) throws SignatureException {
		if (useDualDigest)
			try {
				signature.update(concatDigests());
			} catch (GeneralSecurityException generalsecurityexception) {
				throw (SignatureException) new SignatureException().initCause(generalsecurityexception);
			}
		return signature.verify(abyte0, i, j);
	}
	
	Signature getSignature() {
		return signature;
	}
	
	Provider getProvider() {
		return signature.getProvider();
	}
	
	void setParameter(AlgorithmParameterSpec algorithmparameterspec) throws InvalidAlgorithmParameterException {
		signature.setParameter(algorithmparameterspec);
	}
}
