package com.melrolia.DataCollect.Common.Crypt;

import javax.crypto.KeyGenerator;

/** Generates a random symmetric key. */
public class CryptSyn {
    public static final int EJ_AES_256 = 256;
    private byte[] m_byKey = null;

    public void init(int iType) throws Exception {
        if (iType != EJ_AES_256) {
            throw new IllegalArgumentException("unsupported key type " + iType);
        }
        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        keyGen.init(256);
        m_byKey = keyGen.generateKey().getEncoded();
    }

    public byte[] getKey() {
        return m_byKey;
    }
}
