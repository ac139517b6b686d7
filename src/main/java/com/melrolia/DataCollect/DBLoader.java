/*
 * Uploads events queued in the local database to a server through a PktDispatcher, and deletes
 * their rows once every part of their upload is acknowledged. A background run reads all queued
 * events and continues when at least 20 are queued or a day has passed since the last recorded
 * send, and the stored enable or expired flag is set. If no key is stored it first queues a
 * key-exchange packet, then serializes events in batches of 100 and splits each batch into parts
 * of at most PktBody_SendData.MAX_LEN bytes. Replies arrive through onComplete, which routes them
 * by sequence number to the connect, config, disconnect, termination or data handlers. Static maps
 * tie each data sequence number to its database row indexes and its per-part acknowledgement
 * flags. When the remaining count reaches zero a disconnect is queued, and its acknowledgement
 * clears the key and ends the run.
 */
package com.melrolia.DataCollect;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

import com.melrolia.DataCollect.Cmd.Body.PktBody_ConnectServer;
import com.melrolia.DataCollect.Cmd.Body.PktBody_GetConfig;
import com.melrolia.DataCollect.Cmd.Body.PktBody_SendData;
import com.melrolia.DataCollect.Cmd.ConfigData;
import com.melrolia.DataCollect.Cmd.DBObject;
import com.melrolia.DataCollect.Cmd.DCEvent;
import com.melrolia.DataCollect.Cmd.DCEventSet;
import com.melrolia.DataCollect.Cmd.DCPhoneEvent;
import com.melrolia.DataCollect.Cmd.Packet;
import com.melrolia.DataCollect.Cmd.PktHeader_ACP;
import com.melrolia.DataCollect.Cmd.PktHeader_FPP;
import com.melrolia.DataCollect.Common.Const;
import com.melrolia.DataCollect.Common.Crypt.CryptObject;
import com.melrolia.DataCollect.Common.Crypt.CryptSyn;
import com.melrolia.DataCollect.Common.IComplete;
import com.melrolia.DataCollect.Common.Logger;
import com.melrolia.DataCollect.Common.Util.GetPhoneProp;
import com.melrolia.DataCollect.Common.Util.PktStream;
import com.melrolia.DataCollect.Common.Util.UserData;
import com.melrolia.DataCollect.Permission.PermissionActivity;
import com.melrolia.DataCollect.Thread.JRunnable;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.avro.generic.GenericData;

/**
 * Acts as the dispatcher's completion callback, so every server reply comes back into this object
 * through onComplete.
 */
public class DBLoader implements IComplete {
    public final static String TAG = DBLoader.class.getSimpleName();
    public final static int APPKEY_SHIF = 16;
    /**
     * Manifest meta-data key that supplies the app key when the constructor receives 0.
     */
    public final static String APPKEY = "DataCollect_AppKey";
    /**
     * A fixed ID, so each new permission notification replaces the one already shown.
     */
    private final static int PERMISSION_NOTIFICATION_ID = 66666;
    /**
     * Maps a data packet's sequence number to the database row indexes its batch carried. It is
     * cleared at the start of each upload, and an entry is removed once all of its parts are
     * acknowledged.
     */
    private static volatile Map<Long, Long[]> m_hRowMap = new ConcurrentHashMap<Long, Long[]>();
    /**
     * Per-part acknowledgement flags for each data sequence number, indexed by part number minus
     * one.
     */
    private static volatile Map<Long, Boolean[]> m_hCmpMap = new ConcurrentHashMap<Long, Boolean[]>();
    /**
     * Shared counter seeded with the current time; each request takes the next value by
     * post-increment, so a real request never gets sequence 0 or -1.
     */
    private static long m_lSeq = System.currentTimeMillis();
    private Thread m_thdRun = null;
    private PktDispatcher m_pktDispatcher = null;
    private Context m_hContext = null;
    private Timer m_timerSend = null;
    private volatile boolean m_bRun = false;
    /**
     * Number of events read in the current run. It is decremented for each deleted row, and once
     * it is at or below zero a disconnect is queued.
     */
    private int m_iTotal = 0;
    /**
     * Key generated by connectServer; it is installed and saved only when the connect is
     * acknowledged.
     */
    private byte[] m_byKey = null;
    /**
     * Sequence numbers of the pending connect, config and disconnect requests, which onComplete
     * compares against each reply.
     */
    private long m_lCSSeq = 0;
    private long m_lGCSeq = 0;
    private long m_lDSSeq = 0;
    /**
     * Replaced in the constructor by the stored user ID.
     */
    private UUID m_UUID = UUID.randomUUID();
    private int m_iAPKInfo = 0;
    /**
     * Network type from GetPhoneProp; -1 stops the run before the database is read.
     */
    private int m_iNetStatus = 0;

    public DBLoader(Context context, int iAPKInfo) {
        m_hContext = context;
        m_UUID = UserData.getUserID(context);
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo app = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A nonzero argument wins; otherwise the manifest meta-data value under APPKEY is
            // used, defaulting to 0.
            m_iAPKInfo = (iAPKInfo == 0) ? app.metaData.getInt(APPKEY, 0) : iAPKInfo;
        } catch (Exception e) {
            // If the lookup throws, for example because the app has no meta-data bundle and
            // metaData is null, the argument is kept.
            m_iAPKInfo = iAPKInfo;
        }

        permissionNotification(m_hContext);
    }

    /**
     * Must run before start, since it creates the dispatcher that the run uses. PERIOD runs once
     * at once and then every iPeriod hours; for example, 6 gives 21,600,000 ms.
     */
    public void init(DataConst.SendStrategy sStrategy, int iPeriod) {
        m_pktDispatcher = new PktDispatcher(m_hContext, this);
        m_timerSend = new Timer();

        if (sStrategy == DataConst.SendStrategy.APP_LAUNCH) {
            start();
        } else if (sStrategy == DataConst.SendStrategy.PERIOD) {
            // The cast to long comes before the multiply so the conversion from hours to
            // milliseconds cannot overflow an int.
            m_timerSend.schedule(new SendTask(), 0, (long) iPeriod * 60 * 60 * 1000);
        }
    }

    /**
     * Starts a thread only when no run is active. A handler or preProcess clears m_bRun, so a
     * timer tick during an upload does nothing.
     */
    public void start() {
        Logger.d(TAG, "start() = " + m_bRun);
        if (!m_bRun) {
            m_bRun = true;
            m_runRun.deInit();
            if (m_thdRun != null) {
                m_thdRun.interrupt();
                m_thdRun = null;
            }
            m_runRun.deInit();
            m_thdRun = new Thread(m_runRun);
            m_thdRun.start();
        }
    }

    public void deInit() {
        try {
            if (m_timerSend != null) {
                m_timerSend.cancel();
            }
        } catch (Exception e) {
        }

        if (m_pktDispatcher != null) {
            m_pktDispatcher.deInit();
        }

        m_runRun.deInit();

        if (m_thdRun != null) {
            m_thdRun.interrupt();
            m_thdRun = null;
        }
    }

    /**
     * A periodic tick that simply asks start to begin a run.
     */
    public class SendTask extends TimerTask {

        @Override
        public void run() {
            start();
        }
    }

    /**
     * All the work happens in preProcess. After it, the run is driven by dispatcher replies to
     * onComplete rather than by this thread.
     */
    private JRunnable m_runRun = new JRunnable(TAG) {
        @Override
        public void preProcess() {
            Logger.d(DBLoader.TAG, "m_runRun starting...");

            m_iNetStatus = GetPhoneProp.getMobileType(m_hContext);
            if (m_iNetStatus == -1) {
                DBLoader.this.m_bRun = false;
                return;
            }

            m_iTotal = DataCollectImpl.getDBHelper().getDBSize();

            DCEvent DCEvents[] = DataCollectImpl.getDBHelper().readFromDB(0, m_iTotal);
            // The database size only bounds the read; the count is reset to the number of events
            // actually returned.
            m_iTotal = (DCEvents == null) ? 0 : DCEvents.length;
            // Send when enough events are queued or a day has passed since the last send
            if ((m_iTotal >= 20 || UserData.getLastSendTime(m_hContext) + 86400000L < System.currentTimeMillis())
                    && (UserData.getEnable(m_hContext) || UserData.getExpired(m_hContext))) {
                // The dispatcher starts before any packet is queued.
                m_pktDispatcher.init();
                byte[] byKey = UserData.getKey(m_hContext);
                // With no stored key, a key-exchange packet is queued ahead of the data packets;
                // otherwise the saved key is installed directly for this UUID.
                if (byKey == null) {
                    connectServer();
                } else {
                    CryptObject.getInstance().setAESKey(m_UUID, byKey);
                }
                try {
                    sendData(DCEvents);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.e(DBLoader.TAG, "sendData() Exception = " + e);
                    // A failure while building packets ends the run the same way a termination
                    // reply does.
                    hdlrTerminated();
                }
            } else {
                // The run ends without contacting the server, so a later start can try again.
                DBLoader.this.m_bRun = false;
            }
        }

        @Override
        public void mainProcess() {
        }

        @Override
        public void postProcess() {
            Logger.d(DBLoader.TAG, "m_runRun terminated...");
        }
    };

    /**
     * Fills the outer header common to all requests. iIdFun selects the request type: connect,
     * disconnect, config and data each pass their own constant. Part numbers start at 1.
     */
    private void initFPPHead(Packet packet, int iIdFun, long lSeqNo, int iPartNo, int iTotal, int iStatus) {
        packet.m_pktHeader.m_iLenPktHead = PktHeader_FPP.getSize();
        packet.m_pktHeader.m_iVerProtocol = 201;
        packet.m_pktHeader.m_lSeqNo = lSeqNo;
        packet.m_pktHeader.m_iPartNo = iPartNo;
        packet.m_pktHeader.m_iTotalNo = iTotal;
        packet.m_pktHeader.m_iStatusInfo = iStatus;
        packet.m_pktHeader.m_iIdFun = iIdFun;
        packet.m_pktHeader.m_lpfnCompl = 0;
        packet.m_pktHeader.m_lpfnCompl2 = 1;
        packet.m_pktHeader.m_iLenPkt = 0;
    }

    /**
     * Fills the inner header of each data part. Reserved1 carries the app's versionCode, or 0 if
     * the lookup fails, and the IMEI field is always a zeroed 16-byte array.
     */
    private void initACPHead(PktBody_SendData pktBody) {
        PktHeader_ACP pktHead = pktBody.m_pktHeader;
        pktHead.m_iLenPkt = pktBody.getSize();
        pktHead.m_iLenPktHead = PktHeader_ACP.getSize();
        pktHead.m_iAPKInfo = m_iAPKInfo;
        pktHead.m_iCmdID = 2;
        pktHead.m_byIMEI = new byte[16];
        pktHead.m_lTimestampGen = System.currentTimeMillis();
        pktHead.m_lTimestampSnt = 0;
        int version = 0;
        try {
            PackageManager pm = m_hContext.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(m_hContext.getPackageName(), 0);
            version = pi.versionCode;
        } catch (Exception e) {
        }
        pktHead.m_iReserved1 = version;
        pktHead.m_iReserved2 = 0;
        pktHead.m_iReserved3 = 0;
        pktHead.m_iReserved4 = 0;
    }

    /**
     * Generates an AES-256 key and sends it in the connect body. If generation throws, m_byKey
     * keeps its earlier value.
     */
    private void connectServer() {
        CryptSyn synCrypt = new CryptSyn();
        try {
            synCrypt.init(CryptSyn.EJ_AES_256);
            m_byKey = synCrypt.getKey();
        } catch (Exception ex) {
            Logger.e(TAG, "connectServer() Exception = " + ex);
        }
        PktBody_ConnectServer pktBody = new PktBody_ConnectServer(m_byKey);
        Packet packet = new Packet(m_UUID, pktBody);
        // Recording the sequence lets onComplete recognise the reply.
        m_lCSSeq = m_lSeq++;
        initFPPHead(packet, 50334721, m_lCSSeq, 1, 1, 1);
        m_pktDispatcher.insertPkt(packet);
    }

    /**
     * Requested only after a connect acknowledgement, and only when the expired flag and
     * Const.EXIT_MECH are both set.
     */
    private void getConfig() {
        PktBody_GetConfig pktBody = new PktBody_GetConfig(m_hContext);
        Packet packet = new Packet(m_UUID, pktBody);
        m_lGCSeq = m_lSeq++;
        initFPPHead(packet, 50334723, m_lGCSeq, 1, 1, 1);
        m_pktDispatcher.insertPkt(packet);
    }

    private void sendData(DCEvent DCEvents[]) {
        int iSize = (DCEvents == null) ? 0 : DCEvents.length;
        // Clearing the maps means only this upload's batches are tracked.
        m_hRowMap.clear();
        m_hCmpMap.clear();
        // With no events, one set carrying only phone data is sent with an empty row table. Its
        // acknowledgement deletes nothing, but it leaves the count at 0, which queues the
        // disconnect.
        if (iSize == 0) {
            DCEventSet eventSet = new DCEventSet();
            eventSet.setDCVersion("2.0.1");
            eventSet.setAPKInfo(m_iAPKInfo);
            eventSet.setPackageVersion(GetPhoneProp.getPackageName(m_hContext));
            eventSet.mDCEvents = new GenericData.Array<DCEvent>(0, eventSet.getSchema().getField("mDCEvents").schema());
            eventSet.mDCPhoneEvent = new DCPhoneEvent();
            GetPhoneProp.updatePhoneEvent(m_hContext, eventSet.mDCPhoneEvent, m_iNetStatus);
            byte[] byResult = PktStream.getBytesFromEventSet(eventSet);
            if (byResult != null) {
                sendData(byResult, new Long[0]);
            }
        } else {
            // Batches of 100: 250 events give batches at 0, 100 and 200 of 100, 100 and 50 events,
            // and the loop stops after the third because 300 >= 250.
            for (int i = 0;; i += 100) {
                int iMax = ((i + 100) > iSize) ? (iSize - i) : 100;
                Long[] lTable = new Long[iMax];
                DCEventSet eventSet = new DCEventSet();
                eventSet.setDCVersion("2.0.1");
                eventSet.setAPKInfo(m_iAPKInfo);
                eventSet.setPackageVersion(GetPhoneProp.getPackageName(m_hContext));
                eventSet.mDCEvents = new GenericData.Array<DCEvent>(iMax, eventSet.getSchema().getField("mDCEvents").schema());
                for (int j = 0; j < iMax; j++) {
                    eventSet.mDCEvents.add(DCEvents[i + j]);
                    lTable[j] = DCEvents[i + j].Index;
                }

                // Phone data is attached only to the first batch.
                if (i == 0) {
                    eventSet.mDCPhoneEvent = new DCPhoneEvent();
                    GetPhoneProp.updatePhoneEvent(m_hContext, eventSet.mDCPhoneEvent, m_iNetStatus);
                }

                byte[] byResult = PktStream.getBytesFromEventSet(eventSet);
                // A batch that fails to serialize is skipped, and its rows stay in the database.
                if (byResult != null) {
                    sendData(byResult, lTable);
                }

                if (i + 100 >= iSize) {
                    break;
                }
            }
        }
    }

    /**
     * Ceiling division gives the part count: for a 1000-byte limit and 2500 bytes, that is 2 + 1 =
     * 3 parts covering [0,1000), [1000,2000) and [2000,2500). All parts share one sequence number.
     */
    private long sendData(byte[] byData, Long[] lTable) {
        int iPartCount = byData.length / PktBody_SendData.MAX_LEN;
        iPartCount += (byData.length % PktBody_SendData.MAX_LEN > 0) ? 1 : 0;
        long lSeqNo = m_lSeq++;
        Boolean[] Status = new Boolean[iPartCount];
        // Both maps are filled before any part is queued, so an early acknowledgement finds its
        // entry.
        m_hRowMap.put(lSeqNo, lTable);
        Logger.debug("pack", lSeqNo, 0, 0, 0, lTable, "");
        for (int i = 0; i < iPartCount; i++) {
            Status[i] = false;
        }
        m_hCmpMap.put(lSeqNo, Status);
        Logger.d(TAG, "sendData() " + iPartCount);
        byte[] byPart;
        for (int i = 0; i < iPartCount; i++) {
            // Takes a full chunk unless this is the last part and a remainder exists.
            if ((i + 1) < iPartCount || byData.length % PktBody_SendData.MAX_LEN == 0) {
                byPart = Arrays.copyOfRange(byData, PktBody_SendData.MAX_LEN * i, PktBody_SendData.MAX_LEN * (i + 1));
            } else {
                byPart = Arrays.copyOfRange(byData, PktBody_SendData.MAX_LEN * i, PktBody_SendData.MAX_LEN * i +
                        byData.length % PktBody_SendData.MAX_LEN);
            }
            PktBody_SendData pktBody = new PktBody_SendData(byPart);
            initACPHead(pktBody);
            Packet packet = new Packet(m_UUID, pktBody);
            initFPPHead(packet, 67111939, lSeqNo, i + 1, iPartCount, 1);
            m_pktDispatcher.insertPkt(packet);
        }

        return lSeqNo;
    }

    /**
     * Clears the stored key before queuing a body-less disconnect request.
     */
    private void disconnectServer() {
        UserData.setKey(m_hContext, null);
        Packet packet = new Packet(m_UUID, null);
        m_lDSSeq = m_lSeq++;
        initFPPHead(packet, 50334722, m_lDSSeq, 1, 1, 1);
        m_pktDispatcher.insertPkt(packet);
    }

    @Override
    public void onComplete(Object objCmd) {
        DBObject obj = (DBObject) objCmd;

        if (obj.m_lSeqNo == m_lCSSeq) {
            hdlrConnectServer(obj);
        } else if (obj.m_lSeqNo == m_lGCSeq) {
            hdlrGetConfig(obj);
        } else if (obj.m_lSeqNo == m_lDSSeq) {
            hdlrDisconnectServer(obj);
        } else if (obj.m_lSeqNo == -1L) {
            hdlrTerminated();
        } else {
            hdlrSendData(obj);
        }
    }

    /**
     * The key becomes active only now. The send time recorded here feeds the one-day rule in
     * preProcess.
     */
    private void hdlrConnectServer(DBObject objParam) {
        CryptObject.getInstance().setAESKey(m_UUID, m_byKey);
        UserData.setKey(m_hContext, m_byKey);
        m_lCSSeq = 0;
        Logger.debug("connect ack", objParam.m_lSeqNo, objParam.m_iPartNo, objParam.m_iTotalNo, objParam.m_iPktSize, null, objParam.m_szStatus);

        UserData.setLastSendTime(m_hContext, System.currentTimeMillis());

        if (UserData.getExpired(m_hContext) && Const.EXIT_MECH) {
            getConfig();
        }
    }

    /**
     * The body is a run of records, each starting with a 4-byte length that counts its own bytes.
     * A record of length 12 at offset 0 spans bytes 0 to 12, and the next one starts at 12.
     */
    private void hdlrGetConfig(DBObject objParam) {
        byte[] byData = objParam.m_byBody;
        int iLen = 0;
        long lResult = 0;
        LinkedList<ConfigData> lstConfig = new LinkedList<ConfigData>();
        try {
            for (int i = 0; i < byData.length; ) {
                lResult = PktStream.byteArrayToVal(Arrays.copyOfRange(byData, i, 4 + i));
                iLen = (int) lResult;
                // A length of zero or less ends parsing.
                if (iLen <= 0) {
                    break;
                }
                lstConfig.add(new ConfigData(Arrays.copyOfRange(byData, i, i + iLen)));
                i += iLen;
            }

            ConfigData cdData;
            for (int i = 0; i < lstConfig.size(); i++) {
                cdData = lstConfig.get(i);
                switch (cdData.m_iKey) {
                    case 501:
                        // Key 501 sets the expired flag and 2001 the enable flag, each from an
                        // integer value; other keys are ignored. If parsing throws, settings
                        // applied so far stay.
                        UserData.setExpired(m_hContext, Integer.parseInt(cdData.m_szValue));
                        break;
                    case 2001:
                        UserData.setEnable(m_hContext, Integer.parseInt(cdData.m_szValue));
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, "hdlrGetConfig() Exception = " + e);
        }

        Logger.debug("getconfig ack", objParam.m_lSeqNo, objParam.m_iPartNo, objParam.m_iTotalNo, objParam.m_iPktSize, null, objParam.m_szStatus);

        m_lGCSeq = 0;

        // Once disabled, the dispatcher is stopped, the key is dropped and the run ends.
        if (!UserData.getEnable(m_hContext)) {
            if (m_pktDispatcher != null) {
                m_pktDispatcher.deInit();
            }
            CryptObject.getInstance().clearAESKey(m_UUID);
            UserData.setKey(m_hContext, null);
            m_bRun = false;
        }
    }

    /**
     * Acknowledgements for unknown sequences are ignored. A batch's rows are deleted only when all
     * of its parts are confirmed.
     */
    private void hdlrSendData(DBObject objParam) {
        Boolean Status[] = m_hCmpMap.get(objParam.m_lSeqNo);
        if (Status != null) {
            Logger.debug("senddata ack", objParam.m_lSeqNo, objParam.m_iPartNo, objParam.m_iTotalNo, objParam.m_iPktSize, null, objParam.m_szStatus);
            boolean bRet = true;
            // Part numbers are 1-based, so part 1 sets index 0.
            Status[objParam.m_iPartNo - 1] = true;
            for (int i = 0; i < Status.length; i++) {
                if (!Status[i]) {
                    bRet = false;
                }
            }
            if (bRet) {
                m_hCmpMap.remove(objParam.m_lSeqNo);
                Long DBIndex[] = m_hRowMap.remove(objParam.m_lSeqNo);
                if (DBIndex == null) return;
                for (int i = 0; i < DBIndex.length; i++) {
                    DataCollectImpl.getDBHelper().deleteFromDB(DBIndex[i], false);
                    m_iTotal--;
                }
            }
            // Checked on every acknowledgement, not only when a batch completes.
            if (m_iTotal <= 0) {
                disconnectServer();
            }
        }
    }

    private void hdlrDisconnectServer(DBObject objParam) {
        if (m_pktDispatcher != null) {
            m_pktDispatcher.deInit();
        }
        CryptObject.getInstance().clearAESKey(m_UUID);
        UserData.setKey(m_hContext, null);
        Logger.debug("disconnect ack", objParam.m_lSeqNo, objParam.m_iPartNo, objParam.m_iTotalNo, objParam.m_iPktSize, null, objParam.m_szStatus);
        m_bRun = false;
    }

    /**
     * Ends the run after a dispatcher failure and drops the key, so the next run performs a fresh
     * key exchange.
     */
    private void hdlrTerminated() {
        if (m_pktDispatcher != null) {
            m_pktDispatcher.deInit();
        }
        CryptObject.getInstance().clearAESKey(m_UUID);
        UserData.setKey(m_hContext, null);
        Logger.debug("terminated");
        m_bRun = false;
    }

    /**
     * Posts a notification that opens PermissionActivity. It does so only on API 23 and later,
     * only when some permission is missing, and only when that activity resolves.
     */
    @TargetApi(16)
    private void permissionNotification(Context context) {
        if (context == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < 23) {
            return;
        }

        if (PermissionActivity.isGetAllPermissions(context)) {
            return;
        }

        Intent intent = new Intent(context, PermissionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        boolean isActivityFound = intent.resolveActivityInfo(context.getPackageManager(), 0) != null;
        if (!isActivityFound) {
            Logger.e(TAG, "permissionNotification() Activivty doesn't exist!");
            return;
        }

        // FLAG_CANCEL_CURRENT replaces any earlier pending intent for this request code, so the
        // notification always opens a fresh intent. FLAG_IMMUTABLE (API 23, as checked above) is
        // the mutability that Android 12 and later require to be named.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = null;
        Notification n = null;
        NotificationManager notificationManager = null;
        int resTitle = 0;
        int resContent = 0;
        int iIcon = 0;
        Resources res = context.getResources();
        ApplicationInfo info = context.getApplicationInfo();
        String pkgName = context.getPackageName();
        // Strings are looked up by name in the host app. A missing one yields 0, and getString(0)
        // then throws NotFoundException, which selects the fallback text.
        resTitle = res.getIdentifier("datacollect_on_notification_title", "string", pkgName);
        resContent = res.getIdentifier("datacollect_on_notification_content", "string", pkgName);
        iIcon = (info != null) ? info.icon : 0;
        String szLable = "App";
        try {
            // A missing label resource leaves the default "App".
            szLable = (info != null) ? res.getString(info.labelRes) : "App";
        } catch (Resources.NotFoundException e) {
        }
        String szTitle = null;
        String szContent = null;
        try {
            // The label is passed as a format argument to the title string.
            szTitle = res.getString(resTitle, szLable);
            szContent = res.getString(resContent);
        } catch (Resources.NotFoundException e) {
            szTitle = szLable + " requires permissions";
            szContent = "Tap to allow";
        }

        builder = new Notification.Builder(context);
        // From Android 8 a notification is shown only on a channel.
        if (Build.VERSION.SDK_INT >= 26) {
            // The channel reuses TAG as its ID and the app label as its name.
            context.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(TAG, szLable, NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId(TAG);
        }
        builder.setSmallIcon(iIcon)
                .setContentTitle(szTitle)
                .setContentText(szContent)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        n = builder.build();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(PERMISSION_NOTIFICATION_ID, n);
    }
}
