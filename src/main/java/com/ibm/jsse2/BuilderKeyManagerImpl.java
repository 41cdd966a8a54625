package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;

/**
 * A key manager over the private key entries of the stores that the builders give, each entry
 * read with the protection that its builder gives for it. An entry that can't be read is left out.
 */
final class BuilderKeyManagerImpl extends StoreKeyManagerImpl {

    BuilderKeyManagerImpl(KeyStore.Builder builder) {
        this(Collections.singletonList(builder));
    }

    BuilderKeyManagerImpl(List<KeyStore.Builder> builders) {
        // Each builder is tried on its own: one whose store can't be had is skipped and the rest
        // still serve. A failure while walking a store's aliases also drops that store's later
        // aliases.
        for (KeyStore.Builder builder : builders) {
            try {
                KeyStore keyStore = builder.getKeyStore();
                for (String alias : Collections.list(keyStore.aliases())) {
                    // Trusted certificate entries hold no private key, so only key entries are
                    // read.
                    if (keyStore.isKeyEntry(alias)) {
                        readEntry(builder, keyStore, alias);
                    }
                }
            } catch (GeneralSecurityException e) {
                // a store that can't be had serves no key
            }
        }
    }

    private void readEntry(KeyStore.Builder builder, KeyStore keyStore, String alias) {
        try {
            KeyStore.Entry entry = keyStore.getEntry(alias, builder.getProtectionParameter(alias));
            // A secret key entry is a key entry too, but it has no chain and is left out.
            if (entry instanceof KeyStore.PrivateKeyEntry) {
                KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) entry;
                add(alias, keyEntry.getPrivateKey(), keyEntry.getCertificateChain());
            }
        } catch (GeneralSecurityException e) {
            // a key that can't be recovered (e.g. under a wrong password) serves no handshake
        }
    }
}
