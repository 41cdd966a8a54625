/*
 * Hands out JCA/JCE engine objects for the TLS code: ciphers, signatures, key and key-pair
 * generators, key agreements, MACs, key factories, algorithm parameters, message digests and
 * SecureRandom. Most getters share one pattern. When JsseConfig.useCustomProvider() is set, the
 * object is requested from JsseConfig.getProviderName(); otherwise the normal provider search is
 * used. The getter then writes a debug line and turns a missing configured provider into an
 * unchecked RuntimeException. The ...ForSize getters instead take their provider from the key-size
 * map in the nested ProviderByKeySize class. Algorithm names, log categories and message text come
 * from the strings table, which the static initializer fills before it sets the named constants.
 */
package com.ibm.jsse2;

import com.ibm.security.ec.ECParameters;
import com.ibm.security.ec.NamedCurve;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.RSAPublicKeySpec;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;

/**
 * Holds only static helpers, so every caller shares the same provider choice and string table.
 */
final class KeyAgreementFactory {
   /**
    * Private so the class cannot be instantiated.
    */
   private KeyAgreementFactory() {
   }

   /**
    * Returns true on every call, whatever the configuration or the installed providers.
    */
   static boolean isAvailable() {
      return true;
   }

   /**
    * Parses everything from index 5 onward as a key size. For example, five leading characters
    * followed by 2048 look up size 2048. A name of exactly five characters gives
    * NumberFormatException, a shorter one gives StringIndexOutOfBoundsException, and neither is
    * caught here.
    */
   static boolean isSupportedName(String name) {
      return KeyAgreementFactory.ProviderByKeySize.containsKeySize(Integer.parseInt(name.substring(5)));
   }

   /**
    * True only when the map holds a non-null provider name for this size, so a size that was
    * probed but mapped to null counts as unsupported.
    */
   static boolean isSupportedKeySize(Integer keySize) {
      return KeyAgreementFactory.ProviderByKeySize.containsKeySize(keySize);
   }

   /**
    * Returns null for a size with no entry, and the ...ForSize getters pass that null straight on
    * as the provider name to getInstance.
    */
   static String providerNameForKeySize(Integer keySize) {
      return KeyAgreementFactory.ProviderByKeySize.getProviderName(keySize);
   }

   /**
    * Reads CryptoMode.strict on every call rather than caching it, so a later change to that field
    * is seen.
    */
   static boolean isStrictMode() {
      return CryptoMode.strict;
   }

   /**
    * A NoSuchPaddingException is rewrapped as NoSuchAlgorithmException, so callers handle a single
    * checked type. A missing configured provider becomes unchecked and passes through callers that
    * catch only NoSuchAlgorithmException.
    */
   static Cipher getCipher(String transformation) throws NoSuchAlgorithmException {
      try {
         Cipher cipher;
         if (JsseConfig.useCustomProvider()) {
            cipher = Cipher.getInstance(transformation, JsseConfig.getProviderName());
         } else {
            cipher = Cipher.getInstance(transformation);
         }

         // The cheap static flag is tested first, so the per-category lookup and the string
         // concatenation are skipped when debug logging is off.
         if (SSLLogger.isOn) {
            if (SSLLogger.isOn(strings[50])) {
               SSLLogger.fine(strings[25] + transformation + strings[34]);
            }
         }

         return cipher;
      } catch (NoSuchProviderException e) {
         throw new RuntimeException(strings[0] + JsseConfig.getProviderName() + strings[12] + transformation + " ", e);
      } catch (NoSuchPaddingException e) {
         throw new NoSuchAlgorithmException(e);
      }
   }

   /**
    * Unlike getCipher, the non-custom path asks for one specific provider named by a table entry.
    * If that provider is not installed, the result is a RuntimeException rather than a fallback to
    * some other provider.
    */
   static Cipher getCipherWithDefault(String transformation) throws NoSuchAlgorithmException {
      try {
         Cipher cipher;
         if (JsseConfig.useCustomProvider()) {
            cipher = Cipher.getInstance(transformation, JsseConfig.getProviderName());
         } else {
            cipher = Cipher.getInstance(transformation, strings[28]);
         }

         if (SSLLogger.isOn) {
            if (SSLLogger.isOn(strings[50])) {
               // Logs the provider that actually served the request, which helps here because the
               // provider is chosen by name rather than by search.
               SSLLogger.fine(strings[7] + transformation + strings[46] + cipher.getProvider());
            }
         }

         return cipher;
      } catch (NoSuchProviderException e) {
         throw new RuntimeException(strings[0] + JsseConfig.getProviderName() + strings[16] + transformation + " ", e);
      } catch (NoSuchPaddingException e) {
         throw new NoSuchAlgorithmException(e);
      }
   }

   /**
    * Same selection rule as getCipher; there is no padding exception to translate.
    */
   static Signature getSignature(String algorithm) throws NoSuchAlgorithmException {
      try {
         Signature signature;
         if (JsseConfig.useCustomProvider()) {
            signature = Signature.getInstance(algorithm, JsseConfig.getProviderName());
         } else {
            signature = Signature.getInstance(algorithm);
         }

         if (SSLLogger.isOn) {
            if (SSLLogger.isOn(strings[50])) {
               SSLLogger.fine(strings[63] + algorithm + strings[34]);
            }
         }

         return signature;
      } catch (NoSuchProviderException e) {
         throw new RuntimeException(strings[0] + JsseConfig.getProviderName() + strings[26] + algorithm + " ", e);
      }
   }

   // Only the listed providers are tried, in installation order; the first one that works wins.
   private static KeyGenerator findKeyGenerator(String algorithm) throws NoSuchAlgorithmException {
      if (SSLLogger.isOn && SSLLogger.isOn(strings[50])) {
         SSLLogger.fine(strings[11] + algorithm + "");
      }

      // Providers are walked from first to last, so a listed provider placed earlier wins over a
      // later one.
      Provider[] providers = Security.getProviders();

      for (int i = 0; i < providers.length; ++i) {
         String name = providers[i].getName();
         // Names are compared case-insensitively against four table entries. A provider with any
         // other name is skipped even if it supports the algorithm.
         if (strings[29].equalsIgnoreCase(name) || strings[36].equalsIgnoreCase(name) || strings[54].equalsIgnoreCase(name) || strings[55].equalsIgnoreCase(name)) {
            try {
               return KeyGenerator.getInstance(algorithm, name);
            } catch (Exception e) {
               // the next listed provider is tried
            }
         }
      }

      // Reached when no listed provider is installed or none could create the generator. The
      // exception carries only the algorithm name, and the failures from each provider are not
      // attached.
      throw new NoSuchAlgorithmException(algorithm);
   }

   static KeyGenerator getKeyGenerator(String algorithm) throws NoSuchAlgorithmException {
      try {
         KeyGenerator generator;
         if (JsseConfig.useCustomProvider()) {
            generator = KeyGenerator.getInstance(algorithm, JsseConfig.getProviderName());
            // On the custom path this message is logged and so is the shared one below, giving two
            // lines for one lookup.
            if (SSLLogger.isOn) {
               if (SSLLogger.isOn(strings[50])) {
                  SSLLogger.fine(strings[48] + algorithm + strings[34]);
               }
            }
         } else if (algorithm.equalsIgnoreCase(strings[30])) {
            generator = findKeyGenerator(algorithm);
         } else {
            generator = KeyGenerator.getInstance(algorithm);
         }

         if (SSLLogger.isOn) {
            if (SSLLogger.isOn(strings[50])) {
               SSLLogger.fine(strings[15] + algorithm + strings[34]);
            }
         }

         return generator;
      } catch (NoSuchProviderException e) {
         throw new RuntimeException(strings[0] + JsseConfig.getProviderName() + strings[10] + algorithm + " ", e);
      }
   }

   /**
    * Without a custom provider every algorithm goes through findKeyGenerator, so only the listed
    * providers are considered. Its NoSuchAlgorithmException reaches the caller unchanged.
    */
   static KeyGenerator getKeyGeneratorOrFallback(String algorithm) throws NoSuchAlgorithmException {
      try {
         KeyGenerator generator;
         if (JsseConfig.useCustomProvider()) {
            generator = KeyGenerator.getInstance(algorithm, JsseConfig.getProviderName());
         } else {
            generator = findKeyGenerator(algorithm);
         }

         if (SSLLogger.isOn) {
            if (SSLLogger.isOn(strings[50])) {
               SSLLogger.fine(strings[15] + algorithm + strings[46] + generator.getProvider());
            }
         }

         return generator;
      } catch (NoSuchProviderException e) {
         throw new RuntimeException(strings[0] + JsseConfig.getProviderName() + strings[18] + algorithm + " ", e);
      }
   }

   static KeyPairGenerator getKeyPairGenerator(String algorithm) throws NoSuchAlgorithmException {
      try {
         // The ternary picks the configured provider or the default search, like the if/else in
         // the other getters.
         KeyPairGenerator generator = JsseConfig.useCustomProvider() ? KeyPairGenerator.getInstance(algorithm, JsseConfig.getProviderName()) : KeyPairGenerator.getInstance(algorithm);
         if (SSLLogger.isOn) {
            if (SSLLogger.isOn(strings[50])) {
               SSLLogger.fine(strings[41] + algorithm + strings[34]);
            }
         }

         return generator;
      } catch (NoSuchProviderException e) {
         throw new RuntimeException(strings[0] + JsseConfig.getProviderName() + strings[68] + algorithm + " ", e);
      }
   }

   /**
    * The provider comes only from the key-size map and not from the custom-provider setting. The
    * variable is declared outside the try so the catch message can name it.
    */
   static KeyPairGenerator getKeyPairGeneratorForSize(String algorithm, int keySize) throws NoSuchAlgorithmException {
      String provider = null;

      try {
         // The int is boxed to Integer for the map lookup. A size with no entry yields null, which
         // the JCA rejects with IllegalArgumentException rather than NoSuchProviderException.
         provider = providerNameForKeySize(keySize);
         return KeyPairGenerator.getInstance(algorithm, provider);
      } catch (NoSuchProviderException e) {
         throw new RuntimeException(strings[0] + provider + strings[4] + algorithm + " ", e);
      }
   }

   /**
    * Logs the serving provider because, under the default search, the provider is not known until
    * getInstance returns.
    */
   static KeyAgreement getKeyAgreement(String algorithm) throws NoSuchAlgorithmException {
      try {
         KeyAgreement agreement = JsseConfig.useCustomProvider() ? KeyAgreement.getInstance(algorithm, JsseConfig.getProviderName()) : KeyAgreement.getInstance(algorithm);
         if (SSLLogger.isOn) {
            if (SSLLogger.isOn(strings[50])) {
               SSLLogger.fine(strings[23] + algorithm + strings[46] + agreement.getProvider());
            }
         }

         return agreement;
      } catch (NoSuchProviderException e) {
         throw new RuntimeException(strings[0] + JsseConfig.getProviderName() + strings[52] + algorithm + " ", e);
      }
   }

   /**
    * Same provider choice as getKeyPairGeneratorForSize, so a key agreement and its key pair come
    * from one provider for a given size.
    */
   static KeyAgreement getKeyAgreementForSize(String algorithm, int keySize) throws NoSuchAlgorithmException {
      String provider = null;

      try {
         provider = providerNameForKeySize(keySize);
         return KeyAgreement.getInstance(algorithm, provider);
      } catch (NoSuchProviderException e) {
         throw new RuntimeException(strings[0] + provider + strings[44] + algorithm + " ", e);
      }
   }

   /**
    * Follows the common pattern; a missing algorithm stays a checked NoSuchAlgorithmException.
    */
   static Mac getMac(String algorithm) throws NoSuchAlgorithmException {
      try {
         Mac mac;
         if (JsseConfig.useCustomProvider()) {
            mac = Mac.getInstance(algorithm, JsseConfig.getProviderName());
         } else {
            mac = Mac.getInstance(algorithm);
         }

         if (SSLLogger.isOn) {
            if (SSLLogger.isOn(strings[50])) {
               SSLLogger.fine(strings[35] + algorithm + strings[5]);
            }
         }

         return mac;
      } catch (NoSuchProviderException e) {
         throw new RuntimeException(strings[0] + JsseConfig.getProviderName() + strings[73] + algorithm + " ", e);
      }
   }

   static KeyFactory getKeyFactory(String algorithm) throws NoSuchAlgorithmException {
      try {
         KeyFactory factory;
         if (JsseConfig.useCustomProvider()) {
            factory = KeyFactory.getInstance(algorithm, JsseConfig.getProviderName());
         } else {
            factory = KeyFactory.getInstance(algorithm);
         }

         if (SSLLogger.isOn) {
            // Logs under a different debug category and message prefix than the other getters, so
            // enabling only the usual category does not show key-factory lookups.
            if (SSLLogger.isOn(strings[71])) {
               SSLLogger.fine(strings[72] + algorithm + strings[62] + factory.getProvider());
            }
         }

         return factory;
      } catch (NoSuchProviderException e) {
         throw new RuntimeException(strings[17] + JsseConfig.getProviderName() + strings[66] + algorithm + " ", e);
      }
   }

   /**
    * The provider comes from the key-size map, so a size with no entry passes null as the provider
    * name.
    */
   static KeyFactory getKeyFactoryForSize(String algorithm, int keySize) throws NoSuchAlgorithmException {
      try {
         KeyFactory factory = KeyFactory.getInstance(algorithm, providerNameForKeySize(keySize));
         if (SSLLogger.isOn) {
            if (SSLLogger.isOn(strings[50])) {
               SSLLogger.fine(strings[8] + algorithm + strings[46] + factory.getProvider());
            }
         }

         return factory;
      } catch (NoSuchProviderException e) {
         throw new RuntimeException(strings[0] + JsseConfig.getProviderName() + strings[40] + algorithm + " ", e);
      }
   }

   /**
    * purpose appears only in the debug line; it does not affect which parameters object is
    * returned.
    */
   static AlgorithmParameters getAlgorithmParameters(String algorithm, String purpose) throws NoSuchAlgorithmException {
      try {
         AlgorithmParameters parameters;
         if (JsseConfig.useCustomProvider()) {
            parameters = AlgorithmParameters.getInstance(algorithm, JsseConfig.getProviderName());
         } else {
            parameters = AlgorithmParameters.getInstance(algorithm);
         }

         if (SSLLogger.isOn) {
            if (SSLLogger.isOn(strings[50])) {
               SSLLogger.fine(strings[14] + algorithm + strings[67] + purpose + strings[46] + parameters.getProvider());
            }
         }

         return parameters;
      } catch (NoSuchProviderException e) {
         throw new RuntimeException(strings[0] + JsseConfig.getProviderName() + strings[2] + algorithm + " ", e);
      }
   }

   /**
    * Both fixed-digest helpers pass a table entry to getMessageDigest, so they inherit its
    * unchecked failures.
    */
   static MessageDigest getDefaultDigest() {
      return getMessageDigest(strings[45]);
   }

   static MessageDigest getAlternateDigest() {
      return getMessageDigest(strings[1]);
   }

   /**
    * Declares no checked exception. NoSuchAlgorithmException and NoSuchProviderException both
    * become RuntimeException, so callers need no try block but a missing digest fails at run time.
    */
   static MessageDigest getMessageDigest(String algorithm) {
      try {
         MessageDigest digest;
         if (JsseConfig.useCustomProvider()) {
            digest = MessageDigest.getInstance(algorithm, JsseConfig.getProviderName());
         } else {
            digest = MessageDigest.getInstance(algorithm);
         }

         if (SSLLogger.isOn) {
            if (SSLLogger.isOn(strings[50])) {
               SSLLogger.fine(strings[38] + algorithm + strings[46] + digest.getProvider());
            }
         }

         return digest;
      } catch (NoSuchAlgorithmException e) {
         throw new RuntimeException(strings[51] + algorithm + strings[24], e);
      } catch (NoSuchProviderException e) {
         throw new RuntimeException(strings[20] + algorithm + strings[59] + JsseConfig.getProviderName() + strings[24], e);
      }
   }

   /**
    * The size is the bit length of the RSA modulus. For example, any modulus from 2^2047 up to
    * 2^2048-1 gives 2048.
    */
   static int getKeySize(PublicKey key) {
      BigInteger modulus;
      if (key instanceof RSAPublicKey) {
         modulus = ((RSAPublicKey)key).getModulus();
      } else {
         // A key that is not an RSAPublicKey is converted through a KeyFactory; if it cannot be
         // expressed as an RSA spec, the call ends in a RuntimeException.
         modulus = getRSAPublicKeySpec(key).getModulus();
      }

      return modulus.bitLength();
   }

   static RSAPublicKeySpec getRSAPublicKeySpec(PublicKey key) {
      // An RSAPublicKey is copied field by field, with no provider lookup.
      if (key instanceof RSAPublicKey) {
         RSAPublicKey rsaKey = (RSAPublicKey)key;
         return new RSAPublicKeySpec(rsaKey.getModulus(), rsaKey.getPublicExponent());
      } else {
         try {
            KeyFactory factory;
            // The custom path names the algorithm with one table entry, while the default path
            // uses the rsaAlgorithm constant.
            if (JsseConfig.useCustomProvider()) {
               factory = KeyFactory.getInstance(strings[43], JsseConfig.getProviderName());
            } else {
               factory = KeyFactory.getInstance(rsaAlgorithm);
            }

            if (SSLLogger.isOn) {
               if (SSLLogger.isOn(strings[50])) {
                  SSLLogger.fine(strings[13] + factory.getProvider());
               }
            }

            // getKeySpec throws InvalidKeySpecException when the provider cannot produce an
            // RSAPublicKeySpec for this key.
            return factory.getKeySpec(key, RSAPublicKeySpec.class);
         } catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[0] + JsseConfig.getProviderName() + strings[69], e);
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      }
   }

   /**
    * These four EC helpers delegate directly to NamedCurve and ECParameters and add no provider
    * selection or logging.
    */
   static ECParameterSpec getNamedCurveSpec(String name) {
      return NamedCurve.getECParameterSpec(name);
   }

   static String getCurveName(ECParameterSpec spec) {
      return ECParameters.getCurveName(spec);
   }

   static ECPoint decodePoint(byte[] encoded, EllipticCurve curve) throws IOException {
      return ECParameters.decodePoint(encoded, curve);
   }

   static byte[] encodePoint(ECPoint point, EllipticCurve curve) {
      return ECParameters.encodePoint(point, curve);
   }

   static SecureRandom getSecureRandom() {
      // Declared outside the try so both catch messages can include the algorithm name.
      String algorithm = strings[6];

      try {
         SecureRandom random;
         if (JsseConfig.useCustomProvider()) {
            // With a custom provider a different table entry names the algorithm than on the
            // default path. The catch messages still report the default-path name.
            random = SecureRandom.getInstance(strings[3], JsseConfig.getProviderName());
         } else {
            random = SecureRandom.getInstance(algorithm);
         }

         if (SSLLogger.isOn) {
            if (SSLLogger.isOn(strings[50])) {
               // Logs the algorithm and provider actually obtained, since these can differ between
               // the two paths.
               SSLLogger.fine(strings[58] + random.getAlgorithm() + strings[46] + random.getProvider());
            }
         }

         return random;
      } catch (NoSuchAlgorithmException e) {
         throw new RuntimeException(strings[60] + algorithm + strings[39], e);
      } catch (NoSuchProviderException e) {
         throw new RuntimeException(strings[49] + algorithm + strings[53] + JsseConfig.getProviderName() + strings[24], e);
      }
   }

   /**
    * Tests a curve name by actually initializing a fresh key-pair generator with
    * ECGenParameterSpec. Any exception, whether from a missing generator, an unknown curve or a
    * RuntimeException from provider setup, yields false. Each call repeats the provider lookups.
    */
   static boolean isValidCurve(String curve) {
      try {
         KeyPairGenerator generator = getKeyPairGenerator(strings[21]);
         generator.initialize(new ECGenParameterSpec(curve), getSecureRandom());
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * True only when no custom provider is configured and strict mode is on; either condition alone
    * gives false.
    */
   public static boolean isCryptoUsable() {
      return !JsseConfig.useCustomProvider() && isStrictMode();
   }

   /**
    * Filled once by the static initializer. The log categories, message prefixes and algorithm
    * names used in this class are indices into it.
    */
   private static final String[] strings;

   /**
    * This and the constants below are each assigned from a fixed table index in the static
    * initializer and do not change afterwards.
    */
   static final String keyGeneratorAlgorithm;

   static final String macAlgorithm;

   static final String ecAlgorithm;

   static final String keyFactoryAlgorithm;

   static final String keyAlgorithm;

   static final String keyAgreementAlgorithm;

   static final String providerName;

   static final String keyPairAlgorithm;

   static final String algorithmParametersName;

   static final String cipherTransformation;

   static final String messageDigestName;

   static final String curveName;

   static final String rsaAlgorithm;

   static final String signatureAlgorithm;

   static final String digestAlgorithm;

   private static Boolean cachedSupport;

   /**
    * Read once at class initialization through PropertyUtil with a default of true, so later
    * changes to the setting are not seen.
    */
   static final boolean providerLookupEnabled;

   static String providerOverride;

   // Decodes the string table: chunks of the first encoded string use salt 120, those of the second salt 3.
   static {
      // Holds 74 entries, so every index used in this class must stay below 74.
      String[] decoded = new String[74];
      int count = 0;
      String encoded = "";
      int encodedLength = "".length();
      // Length of the first chunk. After each chunk, the next character of the packed string gives
      // the length of the chunk that follows it.
      char chunkLength = 9;
      int index = -1;

      // an empty packed table decodes to empty entries
      java.util.Arrays.fill(decoded, "");
      // The decoding loop runs only when the packed string has characters.
      if (encodedLength > 0)
      decoding:
      while(true) {
         int salt = 120;
         ++index;
         // Layout worked through: the first chunk is characters 0 to 8, character 9 holds the next
         // length L, and the next chunk is characters 10 to 9+L.
         String chunk = encoded.substring(index, index + chunkLength);
         int part = -1;

         while(true) {
            char[] chars = chunk.toCharArray();
            int pos = 0;

            // Each character is XORed with the salt and one of seven constants chosen by its
            // position modulo 7. For example, with salt 120 the position-0 mask is 120^120 = 0,
            // and with salt 3 it is 3^120 = 123.
            do {
               switch(pos % 7) {
               case 0:
                  chars[pos] ^= salt ^ 120;
                  break;
               case 1:
                  chars[pos] ^= salt ^ 38;
                  break;
               case 2:
                  chars[pos] ^= salt ^ 65;
                  break;
               case 3:
                  chars[pos] ^= salt ^ 40;
                  break;
               case 4:
                  chars[pos] ^= salt ^ 42;
                  break;
               case 5:
                  chars[pos] ^= salt ^ 76;
                  break;
               default:
                  chars[pos] ^= salt ^ 37;
               }

               ++pos;
            } while(pos < chars.length);

            // intern() returns the pooled instance, so equal entries share one String object.
            String value = (new String(chars)).intern();
            // part is -1 while reading the first packed string and 0 for the second. The default
            // branch switches to the second string once the first runs out, and case 0 ends the
            // whole decode.
            switch(part) {
            case 0:
               decoded[count++] = value;
               index += chunkLength;
               if (index >= encodedLength) {
                  break decoding;
               }

               chunkLength = encoded.charAt(index);
               break;
            default:
               decoded[count++] = value;
               index += chunkLength;
               if (index < encodedLength) {
                  chunkLength = encoded.charAt(index);
                  continue decoding;
               }

               // Sets up the second packed string. With index reset to -1, the increment below
               // starts it at character 0, and its first chunk is 27 characters.
               encoded = "";
               encodedLength = "".length();
               chunkLength = 27;
               index = -1;
            }

            salt = 3;
            ++index;
            chunk = encoded.substring(index, index + chunkLength);
            part = 0;
         }
      }
      // The named constants and the property read below depend on strings being assigned first.
      strings = decoded;
      macAlgorithm = strings[47];
      ecAlgorithm = strings[70];
      keyFactoryAlgorithm = strings[27];
      keyAlgorithm = strings[22];
      keyGeneratorAlgorithm = strings[9];
      keyAgreementAlgorithm = strings[57];
      providerName = strings[32];
      keyPairAlgorithm = strings[64];
      algorithmParametersName = strings[42];
      cipherTransformation = strings[61];
      messageDigestName = strings[56];
      curveName = strings[37];
      rsaAlgorithm = strings[31];
      signatureAlgorithm = strings[19];
      digestAlgorithm = strings[65];
      providerLookupEnabled = PropertyUtil.getBooleanProperty(strings[33], true);
   }

   /**
    * A nested class is initialized on its first use, so the probing below runs on the first
    * key-size query or ...ForSize call, not when the outer class loads.
    */
   private static class ProviderByKeySize {
      static boolean containsKeySize(Integer keySize) {
         return keySizeProviders.get(keySize) != null;
      }

      static String getProviderName(Integer keySize) {
         return keySizeProviders.get(keySize);
      }

      /**
       * Assigned once to an unmodifiable map. Values may be null for sizes with no usable
       * provider, and containsKeySize treats those as absent.
       */
      private static Map<Integer, String> keySizeProviders;

      // Decodes the local string table (salt 108, then 34) and maps each key size to the provider that accepts it.
      static {
         String[] decoded = new String[16];
         int count = 0;
         String encoded = "";
         int encodedLength = "".length();
         // The first chunk here is 45 characters; the second packed string starts with a
         // 16-character chunk, and the salts are 108 and then 34.
         char chunkLength = 45;
         int index = -1;

         // an empty packed table decodes to empty entries
         java.util.Arrays.fill(decoded, "");
         if (encodedLength > 0)
         decoding:
         while(true) {
            int salt = 108;
            ++index;
            String chunk = encoded.substring(index, index + chunkLength);
            int part = -1;

            while(true) {
               char[] chars = chunk.toCharArray();
               int pos = 0;

               do {
                  switch(pos % 7) {
                  case 0:
                     chars[pos] ^= salt ^ 84;
                     break;
                  case 1:
                     chars[pos] ^= salt ^ 121;
                     break;
                  case 2:
                     chars[pos] ^= salt ^ 123;
                     break;
                  case 3:
                     chars[pos] ^= salt ^ 74;
                     break;
                  case 4:
                     chars[pos] ^= salt ^ 12;
                     break;
                  case 5:
                     chars[pos] ^= salt ^ 80;
                     break;
                  default:
                     chars[pos] ^= salt ^ 30;
                  }

                  ++pos;
               } while(pos < chars.length);

               String value = (new String(chars)).intern();
               switch(part) {
               case 0:
                  decoded[count++] = value;
                  index += chunkLength;
                  if (index >= encodedLength) {
                     break decoding;
                  }

                  chunkLength = encoded.charAt(index);
                  break;
               default:
                  decoded[count++] = value;
                  index += chunkLength;
                  if (index < encodedLength) {
                     chunkLength = encoded.charAt(index);
                     continue decoding;
                  }

                  encoded = "";
                  encodedLength = "".length();
                  chunkLength = 16;
                  index = -1;
               }

               salt = 34;
               ++index;
               chunk = encoded.substring(index, index + chunkLength);
               part = 0;
            }
         }
         // A HashMap is used because it accepts null values, which the loop may store.
         Map<Integer, String> providers = new HashMap<>();
         // The sizes to probe; the loop makes one map entry per element, in this order.
         Integer[] keySizes = new Integer[]{};

         for(int i = 0; i < keySizes.length; ++i) {
            String name;

            try {
               // Each size is checked by initializing a key-pair generator with it, and the name
               // of the provider that accepted it is recorded. The custom and default paths take
               // the algorithm from different table entries.
               if (JsseConfig.useCustomProvider()) {
                  KeyPairGenerator generator = KeyPairGenerator.getInstance(decoded[8], JsseConfig.getProviderName());
                  generator.initialize(keySizes[i]);
                  name = generator.getProvider().getName();
               } else {
                  KeyPairGenerator generator = KeyPairGenerator.getInstance(decoded[7]);
                  generator.initialize(keySizes[i]);
                  name = generator.getProvider().getName();
               }
            } catch (InvalidParameterException e) {
               if (JsseConfig.useCustomProvider()) {
                  name = null;
               } else if (KeyAgreementFactory.isStrictMode()) {
                  name = decoded[5];
               } else {
                  name = null;
               }
            } catch (NoSuchAlgorithmException e) {
               // Thrown from a static initializer, this becomes ExceptionInInitializerError, and
               // later uses of this nested class fail with NoClassDefFoundError.
               throw new RuntimeException(decoded[0], e);
            } catch (NoSuchProviderException e) {
               // A configured provider that is not installed leaves this size unsupported instead
               // of failing initialization.
               name = null;
            } catch (RuntimeException e) {
               // Other runtime exceptions are tolerated only when a system property contains one
               // table entry, the exception's class name equals another, and its text contains a
               // third. Any other runtime exception is rethrown.
               if (!System.getProperty(decoded[3]).contains(decoded[10])) {
                  throw e;
               }

               if (!e.getClass().getName().equals(decoded[9])) {
                  throw e;
               }

               if (SSLLogger.isOn && SSLLogger.isOn(decoded[6])) {
                  SSLLogger.fine(decoded[14] + keySizes[i]);
               }

               String message = e.toString();
               // toString includes both the class name and the message, so the search covers both.
               boolean matched = message.indexOf(decoded[2]) != -1;

               if (SSLLogger.isOn && SSLLogger.isOn(decoded[12])) {
                  SSLLogger.fine(decoded[15] + matched + decoded[1] + message);
               }

               if (!matched) {
                  if (SSLLogger.isOn && SSLLogger.isOn(decoded[12])) {
                     SSLLogger.fine(decoded[11]);
                  }

                  throw e;
               }

               if (SSLLogger.isOn && SSLLogger.isOn(decoded[12])) {
                  SSLLogger.fine(decoded[4]);
               }

               // On the tolerated path, strict mode records another fixed provider name and
               // non-strict mode records null.
               if (KeyAgreementFactory.isStrictMode()) {
                  name = decoded[13];
               } else {
                  name = null;
               }
            }

            // A null name is still stored, so the key exists in the map but isSupportedKeySize
            // reports it unsupported.
            providers.put(keySizes[i], name);
         }

         // Only the unmodifiable view is kept; the HashMap has no other reference once
         // initialization ends.
         keySizeProviders = Collections.unmodifiableMap(providers);
      }
   }
}
