package com.melrolia.DataCollect.Common.Crypt;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Session AES key per user. PktDispatcher encrypts a user's packet bodies with it while one is set.
 */
public class CryptObject {
    private static final CryptObject sm_instance = new CryptObject();
    private final Map<UUID, byte[]> m_hKeys = new ConcurrentHashMap<UUID, byte[]>();

    private CryptObject() {
    }

    public static CryptObject getInstance() {
        return sm_instance;
    }

    public void setAESKey(UUID uuid, byte[] byKey) {
        if (byKey == null) {
            m_hKeys.remove(uuid);
        } else {
            m_hKeys.put(uuid, byKey.clone());
        }
    }

    public byte[] getAESKey(UUID uuid) {
        return m_hKeys.get(uuid);
    }

    public void clearAESKey(UUID uuid) {
        m_hKeys.remove(uuid);
    }
}
