/*
 * Supplies TLS key managers from a key store: either one the caller passes in, or one located,
 * typed and unlocked through system properties. loadKeyStore reads those properties inside a
 * privileged block, resolves the store location as a URL or a file (falling back to two built
 * default locations), then loads the store with the chosen type, provider and password. The load
 * records the store type and, when one is given, the password in static fields, which the nested
 * factories and createKeyManagers read right after the load to pick the password used to extract
 * keys. Diagnostic and property texts come from string tables unpacked once, at class
 * initialization.
 */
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
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.KeyStoreBuilderParameters;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * Base for the two nested factories: it holds the single key manager that engineInit builds and
 * hands out through engineGetKeyManagers.
 */
abstract class KeyStoreKeyManagerFactory extends KeyManagerFactorySpi {

    /**
     * Set by a subclass's engineInit; it stays null until then.
     */
    X509ExtendedKeyManager keyManager;
    /**
     * Becomes true only after keyManager has been assigned, so engineGetKeyManagers never returns
     * an array holding an unset manager.
     */
    boolean initialized;

    /**
     * Shared across every load: it is replaced only when the password property is non-empty, so an
     * empty value leaves whatever an earlier load stored here.
     */
    private static char [] password;
    /**
     * Written by each loadKeyStore call and read by createKeyManagers right after its own call, to
     * decide whether the factory gets a null password.
     */
    private static String storeType;

    /**
     * When the configured path equals this value, no file or URL is opened and the store is loaded
     * from a null stream.
     */
    private static final String noFilePath;
    /**
     * For this store type, loading and factory initialization may pass a null password instead of
     * the stored one.
     */
    private static final String passwordlessStoreType;

    private static final String [] strings;

    static {
        // The first chunk fills entries from index 0; the second continues at the index where the
        // first stopped, within a table of 33 slots.
        strings = decodeStrings(33, "", 22, 127, "", 60, 59,
                                new int[] {124, 60, 1, 3, 30, 48, 109});
        noFilePath = strings[22];
        passwordlessStoreType = strings[15];
        password = null;
    }

    /**
     * Unpacks a string table from two chunks. In each chunk every entry
     * after the first is prefixed by its length char, and every char is
     * XORed with the chunk key and a seven-step mask.
     */
    private static String[] decodeStrings(int count, String firstChunk, int firstLength, int firstKey,
                                          String secondChunk, int secondLength, int secondKey,
                                          int[] mask) {
        // The table is sized by count alone; any slot that neither chunk reaches stays null.
        String[] table = new String[count];
        // decodeChunk returns the next free index, which becomes the starting slot for the second
        // chunk.
        int next = decodeChunk(table, 0, firstChunk, firstLength, firstKey, mask);
        decodeChunk(table, next, secondChunk, secondLength, secondKey, mask);
        return table;
    }

    /**
     * Only the first entry's length comes from the length parameter; every later entry is preceded
     * by one char that gives its length. Example: with length 3 and a chunk of seven chars whose
     * fourth char has value 2, chars 0–2 form entry one, the length is read at index 3, chars 4–5
     * form entry two, pos becomes 6 and the loop ends.
     */
    private static int decodeChunk(String[] table, int next, String chunk, int length,
                                   int key, int[] mask) {
        int pos = 0;
        if (chunk.isEmpty()) { // an empty packed chunk decodes to empty entries
            java.util.Arrays.fill(table, next, table.length, "");
            return next;
        }
        while (true) {
            // Every entry must be at least one char long, because the do-while below touches
            // chars[0] before it tests the length.
            char[] chars = chunk.substring(pos, pos + length).toCharArray();
            int i = 0;
            do {
                // The mask index restarts at 0 for each entry, since i is reset per entry; the
                // char at index 9 of an entry is XORed with key ^ mask[2].
                chars[i] = (char) (chars[i] ^ (key ^ mask[i % 7]));
                i++;
            } while (i < chars.length);
            // Interning makes equal decoded entries share one String instance.
            table[next++] = new String(chars).intern();
            pos += length;
            if (pos >= chunk.length()) {
                return next;
            }
            length = chunk.charAt(pos);
            pos++;
        }
    }

    @Override
    protected KeyManager[] engineGetKeyManagers() {
        if (!initialized) {
            throw new IllegalStateException(strings[19]);
        }
        // A new one-element array is built on each call, so changes a caller makes to the array do
        // not affect later calls.
        return new KeyManager[] { keyManager };
    }

    /**
     * Runs the existence check with this class's own permissions, so that under a security manager
     * a caller lacking file-read permission does not trigger the check's failure.
     */
    static boolean fileExists(final File file) {
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
            public Boolean run() {
                return file.exists();
            }
        });
    }

    /**
     * A checked exception thrown in run reaches the caller wrapped in PrivilegedActionException,
     * which loadKeyStore's callers catch as a plain Exception.
     */
    static URI toUri(final File file) throws Exception {
        return AccessController.doPrivileged    
                                     (new PrivilegedExceptionAction<URI>() {
                                         public URI run() throws IOException {
                                             return file.toURI();
                                         }
                                     });
    }

    /**
     * The returned stream is owned by the caller; loadKeyStore closes it in its finally block.
     */
    static InputStream openStream(final URL fileURL)
                                   throws Exception {
        return AccessController.doPrivileged(
                        new PrivilegedExceptionAction<InputStream>() {
                            public InputStream run() throws IOException {
                                return fileURL.openStream();
                            }
                        });
    }
    
    /**
     * Reads the key store location, type, provider and password from
     * system properties and returns the loaded KeyStore, or null when
     * no store type is set.
     */
    static KeyStore loadKeyStore(String debugKey) throws Exception {
        // Several of these locals stay null on some paths: url and in when the path is the no-file
        // marker, and keyStore when the type is empty.
        URL      url      = null;
        File     file     = null;
        String   filePath = null;
        String   keyStoreType = null;
        String   provider = null;
        InputStream in    = null;
        KeyStore keyStore = null;
        Map<String, String> map = new HashMap<>();        // to undergo doPrivileged
        final String separator = File.separator;
        // The property reads run inside a privileged block, and their results are handed back
        // through the map because the block's own return value is unused.
        AccessController.doPrivileged(new PrivilegedExceptionAction() {
            // The property names are decoded once, when this anonymous class is initialized.
            private static final String[] propertyNames =
                decodeStrings(13, "", 8, 117, "", 14, 99,
                              new int[] {64, 15, 108, 70, 127, 64, 26});

            public Object run() throws Exception {

                map.put(propertyNames[0], System.getProperty(propertyNames[6], ""));
                // Depending on JsseConfig.isAlternateMode(), exactly one of two properties is
                // stored, each under its own map key.
                if (JsseConfig.isAlternateMode()) { map.put(propertyNames[7], System.getProperty(propertyNames[5])); }
                else { map.put(propertyNames[2], System.getProperty(propertyNames[8])); }
                // The type falls back to KeyStore.getDefaultType() when its property is absent,
                // but it can still be empty when the property is set to an empty value.
                map.put(propertyNames[4], System.getProperty(propertyNames[10],
                                                           KeyStore.getDefaultType()));
                map.put(propertyNames[9], System.getProperty(propertyNames[1],
                                                            ""));
                map.put(propertyNames[11], System.getProperty(propertyNames[3],
                                                        propertyNames[12]));

                return null;
            }
        });
        // The filled map is read back under keys taken from the class's string table.
        filePath        = map.get(strings[25]);
        keyStoreType    = map.get(strings[17]);
        // Recorded before any validation, so storeType reflects this call even when a later step
        // throws.
        storeType       = keyStoreType;

        // One specific store type is accepted only together with one specific path value; any
        // other path is rejected before anything is opened.
        if (strings[5].equals(keyStoreType)
                            && !(strings[6].equals(filePath))) {
            throw new IllegalArgumentException(strings[2]);
        }
        // A marker path means no file is opened and the store is loaded from a null stream
        if (!noFilePath.equals(filePath)) {
            // The default location is the first built path if it exists; otherwise a second path
            // under the same base is tried, and the exception names that second file.
            if (filePath.length() == 0) { // Construct a default path and check that it exists
                filePath = map.get(strings[3]) + separator + strings[23]
                           + separator + strings[21] + separator
                           + strings[26];
                file = new File(filePath);
                if (fileExists(file)) {
                    filePath = file.getPath();
                } else {
                    file = new File(map.get(strings[3]) + separator
                                    + strings[1] + separator + strings[13] + separator + strings[18]);
                    if (fileExists(file)) {
                        filePath = file.getPath();
                    } else { // We've gone down both trails w/o success
                        throw new Exception(strings[14] + file);
                    }
                }
            }
            // The path is first parsed as a URL; only when that parse fails is it treated as a
            // file, which must exist and is converted through its URI.
            try {   // Try for URL
                url = new URL(filePath);
            } catch (MalformedURLException e) {
                file = new File(filePath);
                if (fileExists(file)) {
                    url = toUri(file).toURL();
                } else {
                    throw new Exception(strings[30] + file);
                }
            }
            in = openStream(url);
        }

        try {
            // The provider defaults to an empty value, which selects KeyStore.getInstance without
            // a provider below.
            provider = map.get(strings[32]);
            if (SSLLogger.isOn && SSLLogger.isOn(strings[7])) {
                SSLLogger.finest(strings[10] + filePath);
                SSLLogger.finest(strings[4] + keyStoreType);
                SSLLogger.finest(strings[0] + provider);
            }

            /*
             * Load the keystore
             */
            if (keyStoreType.length() == 0) {
                keyStore = null;        // Fall through without doing anything
            } else {

                if (SSLLogger.isOn && SSLLogger.isOn(strings[28])) {
                    SSLLogger.finest(strings[8]);
                }
                if (provider.length() == 0) {
                    keyStore = KeyStore.getInstance(keyStoreType);
                } else {
                    keyStore = KeyStore.getInstance(keyStoreType, provider);       
                }
                String passwordValue = map.get(strings[9]);

                // The password property defaults to an empty value, which leaves the static
                // password unchanged.
                if (passwordValue.length() != 0) {          // only set password if we have it
                    password = passwordValue.toCharArray();
                }
                // For the passwordless type, one particular password value makes the load use a
                // null password; every other type always loads with the static password.
                if (passwordlessStoreType.equals(keyStoreType)) {
                    if (passwordValue.equals(strings[12])) {
                        // With the no-file marker, in is null here, and KeyStore.load then
                        // initializes the store without reading a stream.
                        keyStore.load(in, null);
                    } else {
                        keyStore.load(in, password);
                    }
                } else {
                    keyStore.load(in, password);
                }
            }

            return keyStore;
        } finally {
            // Closing in finally releases the stream whether the load succeeds or throws.
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Builds managers from the property-described store only, through a fresh KeyManagerFactory of
     * the default algorithm found through the provider lookup.
     */
    static final KeyManager[] createKeyManagers() throws Exception {
        KeyStore keyStore;
        try {
            keyStore = loadKeyStore(strings[28]);
        } catch (SecurityException e) {
            if (SSLLogger.isOn && SSLLogger.isOn(strings[28])) {
                SSLLogger.finest(strings[29] + e);
            }   
            throw e;
        } catch (Error e) {
            if (SSLLogger.isOn && SSLLogger.isOn(strings[28])) {
                SSLLogger.finest(strings[20] + e);
            }
            throw e;
        } catch (RuntimeException e) {
            if (SSLLogger.isOn && SSLLogger.isOn(strings[28])) {
                SSLLogger.finest(strings[31] + e);
            }
            throw e;
        } catch (Exception e) {
            if (SSLLogger.isOn && SSLLogger.isOn(strings[28])) {
                SSLLogger.finest(strings[16] + e);
            }
            throw new KeyStoreException(strings[11] + e);
        }

        if (SSLLogger.isOn && SSLLogger.isOn(strings[28])) {
            SSLLogger.finest(strings[24] + KeyManagerFactory.getDefaultAlgorithm());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

        // storeType was set by the loadKeyStore call above, so this check matches the store that
        // was just loaded.
        if (passwordlessStoreType.equals(storeType)) {
            kmf.init(keyStore, null);
        } else {
            kmf.init(keyStore, password);
        }

        return kmf.getKeyManagers();    
    }


    /**
     * Factory whose key manager is built directly from a
     * <code>KeyStore</code> and its password.
     */
    public final static class StoreKeyManagerFactory
        extends KeyStoreKeyManagerFactory {

        private static final String [] messages =
            decodeStrings(8, "", 49, 7, "", 10, 36,
                          new int[] {91, 2, 59, 5, 51, 56, 55});

        public StoreKeyManagerFactory() {

        }

        /**
         * A caller-supplied store is used with the caller's password as given; only a null store
         * triggers loading from the system properties.
         */
        protected void engineInit(KeyStore keystore, char[] password)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {

            /*
             * If the keystore is null, load the one described by the
             * system properties, together with its password.
             */
            if (keystore == null) {
                try {
                    keystore = loadKeyStore(messages[5]);
                    // The caller's password argument is replaced by the static one, which may
                    // still be null if no load has ever set it.
                    password = KeyStoreKeyManagerFactory.password;
                } catch (SecurityException e) {
                    if (SSLLogger.isOn && SSLLogger.isOn(messages[6])) {
                        SSLLogger.finest(messages[7]
                                                           + e);
                    }
                    throw e;
                } catch (Error e) {
                    if (SSLLogger.isOn && SSLLogger.isOn(messages[6])) {
                        SSLLogger.finest(messages[0] + e);
                    }
                    throw e;
                } catch (RuntimeException e) {
                    if (SSLLogger.isOn && SSLLogger.isOn(messages[6])) {
                        SSLLogger.finest(messages[3] + e);
                    }
                    throw e;
                } catch (Exception e) {
                    if (SSLLogger.isOn && SSLLogger.isOn(messages[6])) {
                        SSLLogger.finest(messages[4] + e);
                    }
                    throw new KeyStoreException(messages[1] + e);
                }
            }

            // If the type property is empty, keystore is still null at this point and is passed on
            // as such.
            keyManager = new StoreKeyManagerImpl(keystore, password);
            initialized = true;
        }

        protected void engineInit(ManagerFactoryParameters spec)
            throws InvalidAlgorithmParameterException {
            // Parameter-based initialization is never supported by this factory.
            throw new InvalidAlgorithmParameterException(messages[2]);
        }
    }

    public final static class BuilderKeyManagerFactory
        extends KeyStoreKeyManagerFactory {

        private static final String [] messages =
            decodeStrings(9, "", 44, 102, "", 51, 127,
                          new int[] {44, 4, 50, 96, 1, 80, 124});

        /**
         * Same property-based fallback as the store factory, but the result is wrapped in a
         * KeyStore.Builder instead of being used directly.
         */
        protected void engineInit(KeyStore keystore, char[] password)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {

            /*
             * If the keystore is null, load the one described by the
             * system properties, together with its password.
             */
            if (keystore == null) {
                 try {
                    keystore = loadKeyStore(messages[4]);
                    // Uses the static password, as in the store factory, so a store loaded from
                    // properties is unlocked with the password recorded during its load.
                    password = KeyStoreKeyManagerFactory.password;
                } catch (SecurityException e) {
                    if (SSLLogger.isOn && SSLLogger.isOn(messages[6])) {
                        SSLLogger.finest(messages[3]
                                                           + e);
                    }
                    throw e;
                } catch (Error e) {
                    if (SSLLogger.isOn && SSLLogger.isOn(messages[6])) {
                        SSLLogger.finest(messages[8] + e);
                    }
                    throw e;
                } catch (RuntimeException e) {
                    if (SSLLogger.isOn && SSLLogger.isOn(messages[6])) {
                        SSLLogger.finest(messages[7] + e);
                    }   
                    throw e;
                } catch (Exception e) {
                    if (SSLLogger.isOn && SSLLogger.isOn(messages[6])) {
                        SSLLogger.finest(messages[0] + e);
                    }
                    throw new KeyStoreException(messages[2] + e);
                }
            }
            try {
                // A null password still produces a PasswordProtection object wrapping null.
                KeyStore.Builder builder =
                    KeyStore.Builder.newInstance(keystore,
                           new KeyStore.PasswordProtection(password));
                keyManager = new BuilderKeyManagerImpl(builder);
            } catch (RuntimeException re) {
                // the builder rejects a null or uninitialized key store
                throw new KeyStoreException(messages[5], re);
            }
            // Not reached when the builder throws, so a failed init leaves the factory
            // uninitialized.
            initialized = true;
        }

        protected void engineInit(ManagerFactoryParameters params)
            throws InvalidAlgorithmParameterException {
            // Only KeyStoreBuilderParameters are accepted; any other type, including null, is
            // rejected before any field changes.
            if (!(params instanceof KeyStoreBuilderParameters)) {
                throw new InvalidAlgorithmParameterException(messages[1]);
            }
            // The list of builders is handed to the manager as returned by getParameters.
            List<KeyStore.Builder> builders = ((KeyStoreBuilderParameters)params).getParameters();
            keyManager = new BuilderKeyManagerImpl(builders);
            initialized = true;
        }
    }

    // only the nested factories extend this class
    KeyStoreKeyManagerFactory() {
        
    }
}
