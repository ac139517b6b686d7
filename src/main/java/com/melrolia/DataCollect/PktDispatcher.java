package com.melrolia.DataCollect;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.melrolia.DataCollect.Cmd.Body.PktBody_ConnectServer;
import com.melrolia.DataCollect.Cmd.Body.PktBody_GetConfig;
import com.melrolia.DataCollect.Cmd.Body.PktBody_SendData;
import com.melrolia.DataCollect.Cmd.DBObject;
import com.melrolia.DataCollect.Cmd.Packet;
import com.melrolia.DataCollect.Cmd.PktHeader_FPP;
import com.melrolia.DataCollect.Common.Crypt.CryptObject;
import com.melrolia.DataCollect.Common.IComplete;
import com.melrolia.DataCollect.Common.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Sends queued packets over one TCP connection to the "host:port" in the manifest meta-data
 * DataCollect_Server, one at a time: write a packet, read its answer, call onComplete, next.
 * Everything is big-endian (DataOutputStream / DataInputStream).
 *
 * Packet, client to server: FPP header (64 bytes), then m_iLenPkt body bytes.
 *   int LenPktHead (64), int VerProtocol, long SeqNo, int PartNo (1-based), int TotalNo,
 *   int StatusInfo, int IdFun, int LenPkt, int lpfnCompl, int lpfnCompl2,
 *   long user UUID most significant bits, long least significant bits, int flags.
 * flags bit 0 set: the body is a 16-byte IV followed by AES/CBC/PKCS5Padding ciphertext under the
 * user's session key. Every non-empty body except the connect body is encrypted while
 * CryptObject holds a key for the user.
 * Bodies (before encryption): connect (IdFun 50334721) = the raw session key;
 * get config (50334723) = writeUTF(package name), int versionCode; disconnect (50334722) = empty;
 * send data (67111939) = PktHeader_ACP (64 bytes, layout there), then one part of an Avro binary
 * DCEventSet.
 *
 * Answer, server to client, one per packet: long SeqNo, int PartNo, int TotalNo, int PktSize,
 * writeUTF(status), int body length, body. A get-config answer's body is a run of ConfigData
 * records; other bodies are empty. An I/O failure ends the connection and reports a DBObject whose
 * m_lSeqNo is -1.
 */
public class PktDispatcher {
    public final static String TAG = PktDispatcher.class.getSimpleName();
    public final static String SERVER_META = "DataCollect_Server";
    private final static int CONNECT_TIMEOUT_MS = 10000;
    private final static int READ_TIMEOUT_MS = 30000;
    private final static int FLAG_ENCRYPTED = 1;

    private final Context m_hContext;
    private final IComplete m_iComplete;
    private Worker m_worker = null;

    public PktDispatcher(Context context, IComplete iComplete) {
        m_hContext = context;
        m_iComplete = iComplete;
    }

    public synchronized void init() {
        if (m_worker == null || !m_worker.m_bRun) {
            m_worker = new Worker();
            new Thread(m_worker, TAG).start();
        }
    }

    public synchronized void insertPkt(Packet packet) {
        if (m_worker == null) {
            Logger.w(TAG, "insertPkt() without init, packet dropped");
            return;
        }
        m_worker.m_queue.offer(packet);
    }

    /** Drops queued packets and closes the connection; safe to call from onComplete. */
    public synchronized void deInit() {
        if (m_worker != null) {
            m_worker.stop();
            m_worker = null;
        }
    }

    private class Worker implements Runnable {
        final LinkedBlockingQueue<Packet> m_queue = new LinkedBlockingQueue<Packet>();
        private volatile boolean m_bRun = true;
        private volatile Thread m_thread = null;
        private volatile Socket m_socket = null;

        @Override
        public void run() {
            m_thread = Thread.currentThread();
            try {
                DataOutputStream out = null;
                DataInputStream in = null;
                while (m_bRun) {
                    Packet packet = m_queue.take();
                    if (m_socket == null) {
                        m_socket = connect();
                        out = new DataOutputStream(new BufferedOutputStream(m_socket.getOutputStream()));
                        in = new DataInputStream(new BufferedInputStream(m_socket.getInputStream()));
                    }
                    writePacket(out, packet);
                    DBObject obj = readAnswer(in);
                    if (m_bRun) {
                        m_iComplete.onComplete(obj);
                    }
                }
            } catch (InterruptedException e) {
            } catch (IOException | GeneralSecurityException e) {
                if (m_bRun) {
                    Logger.e(TAG, "run() Exception = " + e);
                    m_bRun = false;
                    DBObject obj = new DBObject();
                    obj.m_lSeqNo = -1;
                    obj.m_szStatus = String.valueOf(e);
                    m_iComplete.onComplete(obj);
                }
            } finally {
                m_bRun = false;
                closeSocket();
            }
        }

        void stop() {
            m_bRun = false;
            m_queue.clear();
            Thread thread = m_thread;
            if (thread != null && thread != Thread.currentThread()) {
                thread.interrupt();
                closeSocket();
            }
        }

        private void closeSocket() {
            Socket socket = m_socket;
            m_socket = null;
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private Socket connect() throws IOException {
        String szServer = null;
        try {
            ApplicationInfo app = m_hContext.getPackageManager().getApplicationInfo(
                    m_hContext.getPackageName(), PackageManager.GET_META_DATA);
            szServer = (app.metaData == null) ? null : app.metaData.getString(SERVER_META);
        } catch (PackageManager.NameNotFoundException e) {
        }
        int iColon = (szServer == null) ? -1 : szServer.lastIndexOf(':');
        if (iColon <= 0) {
            throw new IOException("no " + SERVER_META + " meta-data");
        }
        int iPort;
        try {
            iPort = Integer.parseInt(szServer.substring(iColon + 1).trim());
        } catch (NumberFormatException e) {
            throw new IOException("bad " + SERVER_META + " " + szServer);
        }
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(szServer.substring(0, iColon).trim(), iPort), CONNECT_TIMEOUT_MS);
            socket.setSoTimeout(READ_TIMEOUT_MS);
        } catch (IOException | IllegalArgumentException e) {
            socket.close();
            throw new IOException("connect " + szServer + ": " + e);
        }
        return socket;
    }

    private void writePacket(DataOutputStream out, Packet packet) throws IOException, GeneralSecurityException {
        byte[] byBody = bodyBytes(packet.m_objBody);
        int iFlags = 0;
        byte[] byKey = CryptObject.getInstance().getAESKey(packet.m_UUID);
        if (byKey != null && byBody.length > 0 && !(packet.m_objBody instanceof PktBody_ConnectServer)) {
            byBody = encrypt(byKey, byBody);
            iFlags |= FLAG_ENCRYPTED;
        }
        PktHeader_FPP head = packet.m_pktHeader;
        head.m_iLenPktHead = PktHeader_FPP.getSize();
        head.m_iLenPkt = byBody.length;
        out.writeInt(head.m_iLenPktHead);
        out.writeInt(head.m_iVerProtocol);
        out.writeLong(head.m_lSeqNo);
        out.writeInt(head.m_iPartNo);
        out.writeInt(head.m_iTotalNo);
        out.writeInt(head.m_iStatusInfo);
        out.writeInt(head.m_iIdFun);
        out.writeInt(head.m_iLenPkt);
        out.writeInt(head.m_lpfnCompl);
        out.writeInt(head.m_lpfnCompl2);
        out.writeLong(packet.m_UUID.getMostSignificantBits());
        out.writeLong(packet.m_UUID.getLeastSignificantBits());
        out.writeInt(iFlags);
        out.write(byBody);
        out.flush();
    }

    private static byte[] bodyBytes(Object objBody) throws IOException {
        if (objBody instanceof PktBody_ConnectServer) {
            return ((PktBody_ConnectServer) objBody).toBytes();
        } else if (objBody instanceof PktBody_GetConfig) {
            return ((PktBody_GetConfig) objBody).toBytes();
        } else if (objBody instanceof PktBody_SendData) {
            PktBody_SendData body = (PktBody_SendData) objBody;
            body.m_pktHeader.m_lTimestampSnt = System.currentTimeMillis();
            return body.toBytes();
        }
        return new byte[0];
    }

    private static byte[] encrypt(byte[] byKey, byte[] byPlain) throws GeneralSecurityException {
        byte[] byIV = new byte[16];
        new SecureRandom().nextBytes(byIV);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(byKey, "AES"), new IvParameterSpec(byIV));
        byte[] byCipher = cipher.doFinal(byPlain);
        byte[] byResult = new byte[byIV.length + byCipher.length];
        System.arraycopy(byIV, 0, byResult, 0, byIV.length);
        System.arraycopy(byCipher, 0, byResult, byIV.length, byCipher.length);
        return byResult;
    }

    private static DBObject readAnswer(DataInputStream in) throws IOException {
        DBObject obj = new DBObject();
        obj.m_lSeqNo = in.readLong();
        obj.m_iPartNo = in.readInt();
        obj.m_iTotalNo = in.readInt();
        obj.m_iPktSize = in.readInt();
        obj.m_szStatus = in.readUTF();
        int iLen = in.readInt();
        if (iLen < 0) {
            throw new IOException("bad answer body length " + iLen);
        }
        obj.m_byBody = new byte[iLen];
        in.readFully(obj.m_byBody);
        return obj;
    }
}
