/*
 * Separates the arrival of bytes from their parsing. enqueue wraps each received chunk in a Packet
 * and adds it to a shared queue. A ParseThread, started by the constructor, drains that queue in
 * arrival order into one DataParser, so the parser's callback runs on that thread. The queue is
 * guarded by lock, and stop ends the thread.
 */
package datapacket;

import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

import reader.bluetooth.DebugLog;

/**
 * This class is an entry to collect/parse all incoming data.
 */
public final class DataCollector {

    /**
     * The used packets.
     */
    private Queue packets;

    /**
     * A lock used to control the thread.
     */
    private final Object lock = new Object();

    /**
     * debug log file.
     */
    private static DebugLog log = DebugLog.getInstance();

    /**
     * the data parser.
     */
    public DataParser parser;
    /**
     * Cleared only by stop. It is volatile so the parse thread sees the change, and it is also
     * written while holding lock.
     */
    private volatile boolean running = true;
    static
    {
        DebugLog.enableAtLevel(2);
    }

    /**
     * thread for parsing collected data.
     */
    private ParseThread thread;


    /**
     * Constructor.
     */
    public DataCollector() {
        this.packets = new LinkedList();
        this.parser = new DataParser();
        // The parser must exist before the thread starts because run uses it at once. Since the
        // thread starts here, packets can be parsed before setCallback is called; DataParser then
        // only logs them.
        this.thread = new ParseThread();
        this.thread.start();

    }


    /**
     * @param bytes
     *            received data.
     */
    public synchronized void enqueue(byte[] bytes) {
        // A null array throws NullPointerException here, before anything is queued.
        Packet packet = new Packet(bytes.length);
        packet.setData(bytes);

        synchronized (this.lock) {
            this.packets.add(packet);
            // The add and the notify happen under lock, so they cannot slip between the parse
            // thread's isEmpty check and its wait. A waiting thread is always woken for new data.
            this.lock.notify();
            Log.d("DataCollection", "lock notify ....");
            log.log("lock notify ....", 2);
        }
    }

    /**
     *
     * @param callback pointer to call back
     */
    public void setCallback(PacketCallback callback) {

        this.parser.setCallback(callback);

    }


    @Override
    protected void finalize() {
        // Stops the thread, then logs how many packets were still queued at that moment.
        stop();
        if (this.packets.size() > 0)
        {
            log.log("Stop parsing data and still have data to parse in queue. Size = " + packets.size(),
                    2);
            Log.w("DataCollection", "Stop parsing data and still have data to parse in queue. Size = "
                  + packets.size());
        }

    }

    /**
     * Stop the parsing thread.
     */
    public final void stop() {
        synchronized (this.lock) {
            // The thread checks running only after draining the queue, so a stop while data is
            // queued still lets that batch be parsed. The notify releases a thread blocked in
            // wait.
            running = false;
            this.lock.notify();
            log.log("Stopped parsing data", 2);
            Log.d("DataCollection", " stopParseData lock notify ....");
        }
    }


    /**
     * This thread hands all collected data
     * to the parser.
     *
     */
    class ParseThread extends Thread {

        /**
         * Constructor.
         */
        ParseThread() {
            super();
        }


        @Override
        public void run() {
            do {
                // The lock is held for the whole drain, so enqueue callers block while packets are
                // parsed and callbacks run.
                synchronized (lock) {
                    try {
                        // bytes enqueued while the last ones were parsed are not waited for
                        if (packets.isEmpty()) {
                            lock.wait();
                        }
                        // Packets are parsed strictly in queue order, each one finished before the
                        // next is polled.
                        while (packets.size() > 0)
                        {
                            Packet packet = (Packet) packets.poll();
                            parser.parseData(packet);
                        }
                    } catch (InterruptedException e) {
                        // An interrupt during wait is only logged; the loop re-checks running, so
                        // an interrupt alone does not end the thread.
                        e.printStackTrace();

                        log.log("Exception while passing the data thread " + e.getMessage(), 2);
                    }
                }
            } while (running);
        }

    } /* ParseThread */

}
