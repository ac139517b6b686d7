// Stand-in for the DataCollect collection server (the real one cannot be had here): it listens on a
// loopback port, reads the packets PktDispatcher writes (wire format at the top of PktDispatcher),
// decrypts them with the session key each user sent on connect, keeps the received events in
// memory (and prints them when run from main), answers each packet part and answers get-config
// with its configuration records.
package com.melrolia.DataCollect.server;

import com.melrolia.DataCollect.Cmd.DCEventSet;
import com.melrolia.DataCollect.Cmd.PktHeader_FPP;

import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DecoderFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DataCollectServer implements Runnable {
    public static final int FUN_CONNECT = 50334721;
    public static final int FUN_DISCONNECT = 50334722;
    public static final int FUN_GET_CONFIG = 50334723;
    public static final int FUN_SEND_DATA = 67111939;
    private static final int ACP_SIZE = 64;

    private final ServerSocket m_server;
    private final Map<UUID, byte[]> m_keys = Collections.synchronizedMap(new HashMap<UUID, byte[]>());
    private final Map<String, byte[][]> m_parts = new HashMap<String, byte[][]>();
    private final Map<Integer, String> m_config = Collections.synchronizedMap(new LinkedHashMap<Integer, String>());
    /** Every event received, in arrival order (Avro records with the DCEvent fields). */
    public final List<GenericRecord> m_events = Collections.synchronizedList(new ArrayList<GenericRecord>());
    /** One line per packet received, e.g. "connect", "data 1/2 enc", "config enc", "disconnect". */
    public final List<String> m_received = Collections.synchronizedList(new ArrayList<String>());
    private PrintStream m_log = null;

    /** Listens on the loopback port given (0 = any free port); call start() to serve. */
    public DataCollectServer(int iPort) throws IOException {
        m_server = new ServerSocket(iPort, 50, InetAddress.getLoopbackAddress());
        m_config.put(501, "0");
        m_config.put(2001, "1");
    }

    public static void main(String[] args) throws IOException {
        DataCollectServer server = new DataCollectServer(args.length > 0 ? Integer.parseInt(args[0]) : 17555);
        server.m_log = System.out;
        System.out.println("DataCollect server stand-in listening on 127.0.0.1:" + server.getPort());
        server.run();
    }

    public int getPort() {
        return m_server.getLocalPort();
    }

    /** The value a get-config answer gives for iKey (501 expired, 2001 enable). */
    public void setConfig(int iKey, String szValue) {
        m_config.put(iKey, szValue);
    }

    public DataCollectServer start() {
        new Thread(this, "DataCollectServer").start();
        return this;
    }

    public void close() throws IOException {
        m_server.close();
    }

    @Override
    public void run() {
        while (!m_server.isClosed()) {
            try {
                final Socket socket = m_server.accept();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }, "DataCollectServer-client").start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            while (true) {
                int iLenHead;
                try {
                    iLenHead = in.readInt();
                } catch (EOFException e) {
                    break;
                }
                in.readInt(); // protocol version
                long lSeqNo = in.readLong();
                int iPartNo = in.readInt();
                int iTotalNo = in.readInt();
                in.readInt(); // status info
                int iIdFun = in.readInt();
                int iLenPkt = in.readInt();
                in.readInt(); // lpfnCompl
                in.readInt(); // lpfnCompl2
                UUID uuid = new UUID(in.readLong(), in.readLong());
                boolean bEncrypted = (in.readInt() & 1) != 0;
                in.skipBytes(iLenHead - PktHeader_FPP.SIZE);
                byte[] byBody = new byte[iLenPkt];
                in.readFully(byBody);
                if (bEncrypted) {
                    byBody = decrypt(m_keys.get(uuid), byBody);
                }
                String szEnc = bEncrypted ? " enc" : "";
                byte[] byAnswer = new byte[0];
                if (iIdFun == FUN_CONNECT) {
                    m_keys.put(uuid, byBody);
                    received("connect");
                } else if (iIdFun == FUN_GET_CONFIG) {
                    byAnswer = configRecords();
                    received("config" + szEnc);
                } else if (iIdFun == FUN_DISCONNECT) {
                    received("disconnect");
                } else if (iIdFun == FUN_SEND_DATA) {
                    received("data " + iPartNo + "/" + iTotalNo + szEnc);
                    addPart(uuid + ":" + lSeqNo, iPartNo, iTotalNo, Arrays.copyOfRange(byBody, ACP_SIZE, byBody.length));
                }
                out.writeLong(lSeqNo);
                out.writeInt(iPartNo);
                out.writeInt(iTotalNo);
                out.writeInt(iLenPkt);
                out.writeUTF("OK");
                out.writeInt(byAnswer.length);
                out.write(byAnswer);
                out.flush();
            }
        } catch (Exception e) {
            if (m_log != null) {
                m_log.println("connection ended: " + e);
            }
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    private void received(String szLine) {
        m_received.add(szLine);
        if (m_log != null) {
            m_log.println(szLine);
        }
    }

    private static byte[] decrypt(byte[] byKey, byte[] byData) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(byKey, "AES"), new IvParameterSpec(byData, 0, 16));
        return cipher.doFinal(byData, 16, byData.length - 16);
    }

    /** Keeps one part of an event set; once all parts are in, decodes the set and keeps its events. */
    private void addPart(String szKey, int iPartNo, int iTotalNo, byte[] byPart) throws IOException {
        byte[][] parts;
        synchronized (m_parts) {
            parts = m_parts.get(szKey);
            if (parts == null) {
                parts = new byte[iTotalNo][];
                m_parts.put(szKey, parts);
            }
            parts[iPartNo - 1] = byPart;
            for (byte[] part : parts) {
                if (part == null) {
                    return;
                }
            }
            m_parts.remove(szKey);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            bos.write(part);
        }
        GenericRecord set = new GenericDatumReader<GenericRecord>(DCEventSet.SCHEMA$)
                .read(null, DecoderFactory.get().binaryDecoder(bos.toByteArray(), null));
        for (Object event : (List<?>) set.get("mDCEvents")) {
            m_events.add((GenericRecord) event);
            if (m_log != null) {
                m_log.println("event " + event);
            }
        }
    }

    /** The get-config answer body: per record int length (whole record), int key, UTF-8 value. */
    private byte[] configRecords() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bos);
        synchronized (m_config) {
            for (Map.Entry<Integer, String> entry : m_config.entrySet()) {
                byte[] byValue = entry.getValue().getBytes(StandardCharsets.UTF_8);
                out.writeInt(8 + byValue.length);
                out.writeInt(entry.getKey());
                out.write(byValue);
            }
        }
        out.flush();
        return bos.toByteArray();
    }
}
