package com.melrolia.DataCollect.Cmd;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * One configuration record from a get-config answer: int length of the whole record (these 4 bytes
 * included), int key, then the value as UTF-8 up to the end of the record.
 */
public class ConfigData {
    public int m_iKey;
    public String m_szValue;

    public ConfigData(byte[] byRecord) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(byRecord));
        int iLen = in.readInt();
        if (iLen != byRecord.length || iLen < 8) {
            throw new IOException("bad config record length " + iLen);
        }
        m_iKey = in.readInt();
        m_szValue = new String(byRecord, 8, iLen - 8, StandardCharsets.UTF_8);
    }
}
