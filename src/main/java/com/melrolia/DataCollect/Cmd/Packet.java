package com.melrolia.DataCollect.Cmd;

import java.util.UUID;

/** One unit for PktDispatcher: the user it belongs to, its framing header and its body (or null). */
public class Packet {
    public final UUID m_UUID;
    public final PktHeader_FPP m_pktHeader = new PktHeader_FPP();
    public final Object m_objBody;

    public Packet(UUID uuid, Object objBody) {
        m_UUID = uuid;
        m_objBody = objBody;
    }
}
