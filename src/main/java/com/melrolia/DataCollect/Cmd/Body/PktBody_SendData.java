package com.melrolia.DataCollect.Cmd.Body;

import com.melrolia.DataCollect.Cmd.PktHeader_ACP;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Send-data body: the ACP header followed by one part (at most MAX_LEN bytes) of an event set. */
public class PktBody_SendData {
    public static final int MAX_LEN = 1000;

    public final PktHeader_ACP m_pktHeader = new PktHeader_ACP();
    private final byte[] m_byData;

    public PktBody_SendData(byte[] byData) {
        m_byData = (byData == null) ? new byte[0] : byData;
    }

    public int getSize() {
        return PktHeader_ACP.getSize() + m_byData.length;
    }

    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(getSize());
        DataOutputStream out = new DataOutputStream(bos);
        m_pktHeader.write(out);
        out.write(m_byData);
        out.flush();
        return bos.toByteArray();
    }
}
