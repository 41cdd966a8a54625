package com.ibm.jsse2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.security.cert.CertPathParameters;
import java.security.cert.PKIXBuilderParameters;
import java.util.HashMap;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

abstract class AbstractTrustManagerFactory extends TrustManagerFactorySpi {
   private static final String NO_STORE_LOCATION;
   private static final String AUXILIARY_NAME;
   private X509TrustManager trustManager = null;
   private boolean initialized = false;
   private static final String[] __strings;

   // Decodes the packed string table in two parts, each with its own seed
   static {
      String[] decoded = new String[30];
      int count = 0;
      String packed = "";
      int packedLength = "".length();
      char chunkLength = '\f';
      int pos = -1;
      int seed = 87;
      boolean secondPart = false;
      // an empty packed table decodes to empty entries
      java.util.Arrays.fill(decoded, "");
      if (packedLength > 0)
      while (true) {
         pos++;
         char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
         int index = 0;
         do {
            int mask;
            switch (index % 7) {
               case 0:
                  mask = 63;
                  break;
               case 1:
                  mask = 127;
                  break;
               case 2:
                  mask = 62;
                  break;
               case 3:
                  mask = 110;
                  break;
               case 4:
                  mask = 6;
                  break;
               case 5:
                  mask = 119;
                  break;
               default:
                  mask = 97;
                  break;
            }
            chars[index] = (char)(chars[index] ^ (seed ^ mask));
            index++;
         } while (index < chars.length);
         decoded[count++] = new String(chars).intern();
         if ((pos += chunkLength) < packedLength) {
            chunkLength = packed.charAt(pos);
            continue;
         }
         if (secondPart) {
            break;
         }
         packed = "";
         packedLength = "".length();
         chunkLength = '\u000b';
         pos = -1;
         seed = 92;
         secondPart = true;
      }
      __strings = decoded;
      NO_STORE_LOCATION = decoded[13];
      AUXILIARY_NAME = decoded[3];
   }

   private static boolean fileExists(final File file) {
      return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
         @Override
         public Boolean run() {
            return file.exists();
         }
      });
   }

   static URI toUri(final File file) throws Exception {
      return AccessController.doPrivileged(new PrivilegedExceptionAction<URI>() {
         @Override
         public URI run() throws IOException {
            return file.toURI();
         }
      });
   }

   static InputStream openStream(final URL fileURL) throws Exception {
      return AccessController.doPrivileged(new PrivilegedExceptionAction<InputStream>() {
         @Override
         public InputStream run() throws IOException {
            return fileURL.openStream();
         }
      });
   }

   static KeyStore loadKeyStore(String debugKey) throws Exception {
      InputStream inStream = null;
      URL storeUrl = null;
      KeyStore keyStore = null;
      final HashMap<String, String> props = new HashMap<>();
      final String fileSep = File.separator;
      AccessController.doPrivileged(new PrivilegedExceptionAction() {
         private static final String[] __propertyStrings;

         // Decodes the packed string table in two parts, each with its own seed
         static {
            String[] decoded = new String[12];
            int count = 0;
            String packed = "";
            int packedLength = "".length();
            char chunkLength = '\u0010';
            int pos = -1;
            int seed = 8;
            boolean secondPart = false;
            // an empty packed table decodes to empty entries
            java.util.Arrays.fill(decoded, "");
            if (packedLength > 0)
            while (true) {
               pos++;
               char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
               int index = 0;
               do {
                  int mask;
                  switch (index % 7) {
                     case 0:
                        mask = 51;
                        break;
                     case 1:
                        mask = 108;
                        break;
                     case 2:
                        mask = 18;
                        break;
                     case 3:
                        mask = 72;
                        break;
                     case 4:
                        mask = 100;
                        break;
                     case 5:
                        mask = 55;
                        break;
                     default:
                        mask = 10;
                        break;
                  }
                  chars[index] = (char)(chars[index] ^ (seed ^ mask));
                  index++;
               } while (index < chars.length);
               decoded[count++] = new String(chars).intern();
               if ((pos += chunkLength) < packedLength) {
                  chunkLength = packed.charAt(pos);
                  continue;
               }
               if (secondPart) {
                  break;
               }
               packed = "";
               packedLength = "".length();
               chunkLength = '\b';
               pos = -1;
               seed = 21;
               secondPart = true;
            }
            __propertyStrings = decoded;
         }

         @Override
         public Object run() throws Exception {
            props.put(__propertyStrings[6], System.getProperty(__propertyStrings[4]));
            if (JsseConfig.isAlternateMode()) {
               props.put(__propertyStrings[11], System.getProperty(__propertyStrings[7]));
            } else {
               props.put(__propertyStrings[10], System.getProperty(__propertyStrings[1]));
            }

            props.put(__propertyStrings[3], System.getProperty(__propertyStrings[5], KeyStore.getDefaultType()));
            props.put(__propertyStrings[9], System.getProperty(__propertyStrings[2], ""));
            props.put(__propertyStrings[0], System.getProperty(__propertyStrings[8], ""));
            return null;
         }
      });
      String storeLoc = props.get(__strings[20]);
      String storeType = props.get(__strings[8]);
      if (__strings[12].equals(storeType) && !__strings[25].equals(storeLoc)) {
         throw new IllegalArgumentException(__strings[14]);
      } else {
         if (!NO_STORE_LOCATION.equals(storeLoc)) {
            if (storeLoc == null) {
               String userStoreLoc = props.get(__strings[2]);
               File storeFile = new File(userStoreLoc + fileSep + __strings[15] + fileSep + __strings[26] + fileSep + __strings[28]);
               if (fileExists(storeFile)) {
                  storeLoc = storeFile.getPath();
               } else {
                  File altFile = new File(userStoreLoc + fileSep + __strings[6] + fileSep + __strings[23] + fileSep + __strings[7]);
                  if (!fileExists(altFile)) {
                     throw new Exception(__strings[21] + altFile);
                  }

                  storeLoc = altFile.getPath();
               }
            }

            try {
               storeUrl = new URL(storeLoc);
            } catch (MalformedURLException ex) {
               File locationFile = new File(storeLoc);
               if (!fileExists(locationFile)) {
                  throw new Exception(__strings[29] + locationFile);
               }

               storeUrl = toUri(locationFile).toURL();
            }

            inStream = openStream(storeUrl);
         }

         try {
            String provider = props.get(__strings[27]);
            if (SSLLogger.isOn && SSLLogger.isOn(__strings[0])) {
               SSLLogger.fine(__strings[22] + storeLoc);
               SSLLogger.fine(__strings[11] + storeType);
               SSLLogger.fine(__strings[24] + provider);
            }

            if (storeType.length() == 0) {
               return keyStore;
            }

            if (SSLLogger.isOn && SSLLogger.isOn(__strings[5])) {
               SSLLogger.fine(__strings[18]);
            }

            if (provider.length() == 0) {
               keyStore = KeyStore.getInstance(storeType);
            } else {
               keyStore = KeyStore.getInstance(storeType, provider);
            }

            char[] passwordChars = null;
            String passwordStr = props.get(__strings[19]);
            if (passwordStr.length() != 0) {
               passwordChars = passwordStr.toCharArray();
            }

            keyStore.load(inStream, passwordChars);
            if (passwordChars != null) {
               java.util.Arrays.fill(passwordChars, '\0');
            }
         } finally {
            if (inStream != null) {
               inStream.close();
            }

         }

         return keyStore;
      }
   }

   abstract X509TrustManager createTrustManager(KeyStore keyStore) throws KeyStoreException;

   abstract X509TrustManager createTrustManager(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException;

   @Override
   protected void engineInit(KeyStore ks) throws KeyStoreException {
      if (ks == null) {
         try {
            ks = loadKeyStore(__strings[5]);
         } catch (SecurityException ex) {
            if (SSLLogger.isOn && SSLLogger.isOn(__strings[5])) {
               SSLLogger.fine(__strings[4] + ex);
            }

            throw ex;
         } catch (Error ex) {
            if (SSLLogger.isOn && SSLLogger.isOn(__strings[5])) {
               SSLLogger.fine(__strings[9] + ex);
            }

            throw ex;
         } catch (RuntimeException ex) {
            if (SSLLogger.isOn && SSLLogger.isOn(__strings[5])) {
               SSLLogger.fine(__strings[16] + ex);
            }

            throw ex;
         } catch (Exception ex) {
            if (SSLLogger.isOn && SSLLogger.isOn(__strings[5])) {
               SSLLogger.fine(__strings[10] + ex);
            }

            throw new KeyStoreException(__strings[17] + ex);
         }
      }

      this.trustManager = this.createTrustManager(ks);
      this.initialized = true;
   }

   @Override
   protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
      this.trustManager = this.createTrustManager(spec);
      this.initialized = true;
   }

   @Override
   protected TrustManager[] engineGetTrustManagers() {
      if (!this.initialized) {
         throw new IllegalStateException(__strings[1]);
      } else {
         return new TrustManager[]{this.trustManager};
      }
   }

   public static final class KeyStoreTrustManagerFactory extends AbstractTrustManagerFactory {
      private static final String[] __keyStoreStrings;

      // Decodes the packed string table
      static {
         String[] decoded = new String[2];
         int count = 0;
         String packed = "";
         int packedLength = "".length();
         char chunkLength = 'A';
         int pos = -1;
         // an empty packed table decodes to empty entries
         java.util.Arrays.fill(decoded, "");
         if (packedLength > 0)
         while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            int index = 0;
            do {
               int mask;
               switch (index % 7) {
                  case 0:
                     mask = 28;
                     break;
                  case 1:
                     mask = 99;
                     break;
                  case 2:
                     mask = 17;
                     break;
                  case 3:
                     mask = 99;
                     break;
                  case 4:
                     mask = 49;
                     break;
                  case 5:
                     mask = 79;
                     break;
                  default:
                     mask = 26;
                     break;
               }
               chars[index] = (char)(chars[index] ^ (83 ^ mask));
               index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < packedLength) {
               chunkLength = packed.charAt(pos);
               continue;
            }
            break;
         }
         __keyStoreStrings = decoded;
      }

      @Override
      X509TrustManager createTrustManager(KeyStore keyStore) throws KeyStoreException {
         return new TrustManagerImpl(__keyStoreStrings[1], keyStore);
      }

      @Override
      X509TrustManager createTrustManager(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
         throw new InvalidAlgorithmParameterException(__keyStoreStrings[0]);
      }
   }

   public static final class PKIXTrustManagerFactory extends AbstractTrustManagerFactory {
      private static final String[] __pkixStrings;

      // Decodes the packed string table in two parts, each with its own seed
      static {
         String[] decoded = new String[4];
         int count = 0;
         String packed = "";
         int packedLength = "".length();
         char chunkLength = '1';
         int pos = -1;
         int seed = 111;
         boolean secondPart = false;
         // an empty packed table decodes to empty entries
         java.util.Arrays.fill(decoded, "");
         if (packedLength > 0)
         while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            int index = 0;
            do {
               int mask;
               switch (index % 7) {
                  case 0:
                     mask = 30;
                     break;
                  case 1:
                     mask = 98;
                     break;
                  case 2:
                     mask = 101;
                     break;
                  case 3:
                     mask = 111;
                     break;
                  case 4:
                     mask = 106;
                     break;
                  case 5:
                     mask = 78;
                     break;
                  default:
                     mask = 4;
                     break;
               }
               chars[index] = (char)(chars[index] ^ (seed ^ mask));
               index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < packedLength) {
               chunkLength = packed.charAt(pos);
               continue;
            }
            if (secondPart) {
               break;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = '\u0004';
            pos = -1;
            seed = 40;
            secondPart = true;
         }
         __pkixStrings = decoded;
      }

      @Override
      X509TrustManager createTrustManager(KeyStore keyStore) throws KeyStoreException {
         return new TrustManagerImpl(__pkixStrings[1], keyStore);
      }

      @Override
      X509TrustManager createTrustManager(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
         if (!(spec instanceof CertPathTrustManagerParameters)) {
            throw new InvalidAlgorithmParameterException(__pkixStrings[0]);
         } else {
            CertPathParameters params = ((CertPathTrustManagerParameters)spec).getParameters();
            if (!(params instanceof PKIXBuilderParameters)) {
               throw new InvalidAlgorithmParameterException(__pkixStrings[3]);
            } else {
               return new TrustManagerImpl(__pkixStrings[2], (PKIXBuilderParameters)params);
            }
         }
      }
   }
}
