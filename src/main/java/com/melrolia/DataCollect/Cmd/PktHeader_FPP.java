package com.melrolia.DataCollect.Cmd;

/** Framing header in front of every packet; PktDispatcher writes it (layout there). */
public class PktHeader_FPP {
    public static final int SIZE = 64;

    public int m_iLenPktHead;
    public int m_iVerProtocol;
    public long m_lSeqNo;
    public int m_iPartNo;
    public int m_iTotalNo;
    public int m_iStatusInfo;
    public int m_iIdFun;
    public int m_iLenPkt;
    public int m_lpfnCompl;
    public int m_lpfnCompl2;

    public static int getSize() {
        return SIZE;
    }
}
