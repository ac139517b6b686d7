package com.melrolia.DataCollect.Cmd.Body;

/** Connect body: the raw session AES key (empty when none could be made). Never encrypted. */
public class PktBody_ConnectServer {
    private final byte[] m_byKey;

    public PktBody_ConnectServer(byte[] byKey) {
        m_byKey = (byKey == null) ? new byte[0] : byKey.clone();
    }

    public byte[] toBytes() {
        return m_byKey.clone();
    }
}
