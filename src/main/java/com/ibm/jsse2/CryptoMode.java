package com.ibm.jsse2;

/** Whether the provider runs its crypto in strict mode, where only approved algorithms and key sizes serve. */
final class CryptoMode {

    /**
     * False by default, so strict checks are off unless something sets it.
     */
    static boolean strict = false;

    private CryptoMode() {
    }
}
