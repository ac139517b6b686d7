package com.melrolia.DataCollect.Cmd;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Header in front of the data of a send-data body, 64 bytes big-endian: int LenPkt, int LenPktHead,
 * int APKInfo, int CmdID, byte[16] IMEI, long TimestampGen, long TimestampSnt, int Reserved1..4.
 */
public class PktHeader_ACP {
    public static final int SIZE = 64;
    private static final int IMEI_LEN = 16;

    public int m_iLenPkt;
    public int m_iLenPktHead;
    public int m_iAPKInfo;
    public int m_iCmdID;
    public byte[] m_byIMEI = new byte[IMEI_LEN];
    public long m_lTimestampGen;
    public long m_lTimestampSnt;
    public int m_iReserved1;
    public int m_iReserved2;
    public int m_iReserved3;
    public int m_iReserved4;

    public static int getSize() {
        return SIZE;
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeInt(m_iLenPkt);
        out.writeInt(m_iLenPktHead);
        out.writeInt(m_iAPKInfo);
        out.writeInt(m_iCmdID);
        byte[] byIMEI = new byte[IMEI_LEN];
        if (m_byIMEI != null) {
            System.arraycopy(m_byIMEI, 0, byIMEI, 0, Math.min(IMEI_LEN, m_byIMEI.length));
        }
        out.write(byIMEI);
        out.writeLong(m_lTimestampGen);
        out.writeLong(m_lTimestampSnt);
        out.writeInt(m_iReserved1);
        out.writeInt(m_iReserved2);
        out.writeInt(m_iReserved3);
        out.writeInt(m_iReserved4);
    }
}
