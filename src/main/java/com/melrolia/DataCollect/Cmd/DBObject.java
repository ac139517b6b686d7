package com.melrolia.DataCollect.Cmd;

/** The server's answer to one packet part, handed to IComplete.onComplete. m_lSeqNo -1 = failure. */
public class DBObject {
    public long m_lSeqNo;
    public int m_iPartNo;
    public int m_iTotalNo;
    public int m_iPktSize;
    public String m_szStatus = "";
    public byte[] m_byBody = new byte[0];
}
