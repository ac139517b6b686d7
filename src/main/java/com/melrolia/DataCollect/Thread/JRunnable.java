package com.melrolia.DataCollect.Thread;

/**
 * run() calls preProcess() once, then mainProcess() once a second until deInit() or an interrupt,
 * then postProcess(). Each run() starts afresh, so the same object may be run again after deInit().
 */
public abstract class JRunnable implements Runnable {
    private final static long ROUND_MS = 1000;
    private final String m_szName;
    private final Object m_lock = new Object();
    private volatile boolean m_bRun = false;

    public JRunnable(String szName) {
        m_szName = szName;
    }

    public abstract void preProcess();

    public abstract void mainProcess();

    public abstract void postProcess();

    @Override
    public void run() {
        m_bRun = true;
        Thread.currentThread().setName(m_szName);
        try {
            preProcess();
            while (m_bRun && !Thread.currentThread().isInterrupted()) {
                mainProcess();
                synchronized (m_lock) {
                    if (m_bRun) {
                        m_lock.wait(ROUND_MS);
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            postProcess();
        }
    }

    public void deInit() {
        synchronized (m_lock) {
            m_bRun = false;
            m_lock.notifyAll();
        }
    }
}
