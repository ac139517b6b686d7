package com.melrolia.DataCollect;

/**
 * Send strategy read by DataCollectImpl when it creates its DBLoader. The period is in hours and
 * only used with PERIOD.
 */
public class DataConfig {
    private static DataConst.SendStrategy sm_sStrategy = DataConst.SendStrategy.APP_LAUNCH;
    private static int sm_iPeriod = 0;

    public static synchronized void setSendStrategy(DataConst.SendStrategy sStrategy, int iPeriod) {
        sm_sStrategy = sStrategy;
        sm_iPeriod = iPeriod;
    }

    public static synchronized DataConst.SendStrategy getSendStrategy() {
        return sm_sStrategy;
    }

    public static synchronized int getPeriod() {
        return sm_iPeriod;
    }
}
