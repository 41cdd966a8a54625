/*
 * Keeps the private key entries of a key store whose chain starts with an X.509 certificate in an
 * insertion-ordered map, and answers every key manager query from that map alone. getAliases
 * filters the entries by key algorithm and issuer, and chooseAlias tries the key types in order,
 * taking the first alias of the first type that matches. The client, server, socket and engine
 * variants all share these two helpers, and the socket or engine argument plays no part in the
 * answer.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

/** A key manager over the private key entries of a key store, each with an X.509 chain. */
class StoreKeyManagerImpl extends X509ExtendedKeyManager {

    /**
     * Insertion order decides which alias chooseAlias returns when several entries match one key
     * type.
     */
    final Map<String, KeyStore.PrivateKeyEntry> entries = new LinkedHashMap<>();

    /**
     * Starts empty, so entries come only through add.
     */
    StoreKeyManagerImpl() {
    }

    /** Reads every key entry with the password; a wrong password fails as KeyStore.getKey fails. */
    StoreKeyManagerImpl(KeyStore keyStore, char[] password)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        // Aliases are taken in the key store's enumeration order, which then fixes the order of
        // the map.
        for (String alias : Collections.list(keyStore.aliases())) {
            // Certificate-only entries are skipped, and each key entry is read with the same
            // password.
            if (keyStore.isKeyEntry(alias)) {
                Key key = keyStore.getKey(alias, password);
                add(alias, key, keyStore.getCertificateChain(alias));
            }
        }
    }

    /** Keeps a private key with its X.509 chain; the first entry under an alias stays. */
    final void add(String alias, Key key, Certificate[] chain) {
        // A key that isn't a PrivateKey, or a chain that is null, empty or doesn't start with an
        // X.509 certificate, is dropped without an error.
        if (key instanceof PrivateKey && chain != null && chain.length > 0 && chain[0] instanceof X509Certificate) {
            // A later entry under an alias that is already held is ignored.
            entries.putIfAbsent(alias, new KeyStore.PrivateKeyEntry((PrivateKey) key, chain));
        }
    }

    /** The aliases whose key is of that type (e.g. RSA, EC) and whose chain names one of the issuers, if any are given. */
    private String[] getAliases(String keyType, Principal[] issuers) {
        // The algorithm is the part of the key type before the first underscore, so "EC_EC" gives
        // "EC" and "RSA" stays "RSA". It must equal the key's getAlgorithm exactly, case included.
        String keyAlgorithm = keyType.split("_")[0];
        // A null issuer array, like an empty one, applies no issuer filter.
        List<Principal> wanted = issuers == null ? List.of() : Arrays.asList(issuers);
        List<String> aliases = new ArrayList<>();
        entries.forEach((alias, entry) -> {
            // An entry passes the issuer filter when any certificate in its chain has an issuer
            // equal to one of the wanted principals.
            if (entry.getPrivateKey().getAlgorithm().equals(keyAlgorithm)
                    && (wanted.isEmpty() || Arrays.stream(entry.getCertificateChain())
                            .anyMatch(cert -> wanted.contains(((X509Certificate) cert).getIssuerX500Principal())))) {
                aliases.add(alias);
            }
        });
        // Returns null rather than an empty array when no entry matches.
        return aliases.isEmpty() ? null : aliases.toArray(new String[0]);
    }

    private String chooseAlias(String[] keyTypes, Principal[] issuers) {
        // A null list of key types is treated as empty, so the result is null.
        for (String keyType : keyTypes == null ? new String[0] : keyTypes) {
            String[] aliases = getAliases(keyType, issuers);
            if (aliases != null) {
                return aliases[0];
            }
        }
        return null;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return getAliases(keyType, issuers);
    }

    @Override
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        return chooseAlias(keyTypes, issuers);
    }

    @Override
    public String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine) {
        return chooseAlias(keyTypes, issuers);
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return getAliases(keyType, issuers);
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        // The single server key type is wrapped so that it takes the same path as the client's
        // list.
        return chooseAlias(new String[] {keyType}, issuers);
    }

    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
        return chooseAlias(new String[] {keyType}, issuers);
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        KeyStore.PrivateKeyEntry entry = entries.get(alias);
        // The stored chain is copied into a new X509Certificate array for the caller.
        return entry == null ? null
                : Arrays.copyOf(entry.getCertificateChain(), entry.getCertificateChain().length, X509Certificate[].class);
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        KeyStore.PrivateKeyEntry entry = entries.get(alias);
        return entry == null ? null : entry.getPrivateKey();
    }
}
