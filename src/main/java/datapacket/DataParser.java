/*
 * Reassembles a device byte stream that arrives in chunks into typed packets and hands each to the
 * PacketCallback. parseData appends each chunk to a large buffer and scans from a saved resume
 * point. A 7-byte header starting with 0x16 introduces a length-prefixed block, which
 * identifySynFormat measures and PacketFactory builds; otherwise two-byte terminators from
 * patternBytes close a menu response. Scan positions and partial-packet flags are static, so all
 * instances share them and every constructor resets them. Chunks must be fed one at a time in
 * arrival order, as the DataCollector thread does, and cleanUpBuffer compacts consumed bytes once
 * more than 51200 are held.
 */
package datapacket;

import android.util.Log;

import java.util.ArrayList;

import reader.bluetooth.DebugLog;

/**
 * base Data Parser.
 */
public final class DataParser {


    /**
     * Two-byte menu response terminators to look for.
     */
    private static byte[] patternBytes = new byte[] { (byte) 0x06, (byte) 0x40, (byte) 0x06,
            (byte) 0x21, (byte) 0x06, (byte) 0x2E, (byte) 0x15, (byte) 0x40,
            (byte) 0x15, (byte) 0x21, (byte) 0x15, (byte) 0x2E, (byte) 0x05,
            (byte) 0x40, (byte) 0x05, (byte) 0x21, (byte) 0x05, (byte) 0x2E };

    /**
     * preparing for local buffer.
     */
    private static byte[] buffer;

    /**
     * store the local buf size.
     */
    private static int bufferSize = 0;

    /**
     * find prefix code.
     */
    private static ArrayList patterns;

    /**
     * store read position in local buf.
     */
    private static int readPos = 0;

    /**
     * lookahead flag.
     */
    private static boolean lookahead = false;

    /**
     * current match string length.
     */
    private static int matchLen = 0;

    /**
     * state flag for data collect state, in state 1 the data is passed
     * through without parsing.
     */
    private static int state = 0;

    /**
     * state flag for REMI start flag.
     */
    private static boolean remFound;

    /**
     * payload length of the HTAG packet being parsed.
     */
    private static int htagLength = 0;

    /**
     * parse start time.
     */
    private static long parseStart;

    /**
     * indicate the REM format packet being parsed.
     */
    private static boolean remMode;

    /**
     * caculates the scale for calculating htag byte length.
     */
    private static int scale;

    /**
     * sync response found.
     */
    boolean menuFound;

    /**
     * Sync Packet Found.
     */
    boolean syncFound;

    /**
     * debug log file.
     */
    private static DebugLog log = DebugLog.getInstance();
    static
    {
        DebugLog.enableAtLevel(2);
    }

    /**
     * End of the last fully consumed packet in buffer, or -1 when nothing has been consumed since
     * the last reset or compaction. Menu responses start here, and cleanUpBuffer discards
     * everything before it.
     */
    private static int finishLoc = 0;

    /**
     * Position where the next parseData call resumes scanning; -1 means start at 0. It stays
     * behind readPos while a packet is incomplete, so those bytes are scanned again once more data
     * arrives.
     */
    private static int resumeLoc = 0;


    /**
     * Bytes before an HTAG payload: the 0x16 lead byte, a type byte, four length bytes and 0x0D at
     * offset 6.
     */
    private static int headerSize = 7;

    /**
     * lock object.
     */
    private static Object lock;

    /**
     * Constructor.
     */
    public DataParser() {
        Log.d("Gen7BTSDKDataParser", "DataParser()");

        this.menuFound = false;
        this.syncFound = false;
        // The buffer has a fixed size of 102400 bytes and is never grown; fillBuffer drops data
        // that does not fit.
        buffer = new byte[102400];
        bufferSize = 0;
        resetFlags();
        scale = 256;  //each length byte is one base-256 digit
        lock = new Object();
        patterns = new ArrayList();
        int i = 0;
        // Each pair is decoded to a String the same way findMatch decodes buffer slices, so a
        // pattern and a slice compare equal exactly when their bytes are equal.
        while (i < patternBytes.length) {
            patterns.add(new String(patternBytes, i, 2));
            i += 2;
        }

    }

    /**
     * find matching pattern in input buffer.
     *
     * @param start found start point
     * @param end found end point
     * @return true if find the prefix pattern, other wise false
     */
    private static boolean findMatch(final int start, final int end) {
        // Tries every pattern at start. A pattern longer than the bytes left before end sets
        // lookahead instead of reading past end. On a hit, matchLen records the pattern length so
        // the caller can step over it. Within this method, lookahead is cleared only by a match.
        for (int i = 0; i < patterns.size(); i++) {
            String prefix = (String) patterns.get(i);
            int length = prefix.length();

            if (length > (end - start)) {
                // Not enough data left for this pattern
                lookahead = true;
                continue;
            }

            String found = new String(buffer, start, length);
            if (found.equals(prefix)) {
                matchLen = length;
                lookahead = false;
                Log.d("Gen7BTSDKDataParser", "Found match string "+prefix);
                log.log("Found match string "+prefix, 2);
                return true;
            }
        }
        return false;
    }




    /**
     * clean the local buffer when the size is bigger than 50K bytes.
     * @param bfSize
     *            a int refers to the size
     */
    private void cleanUpBuffer(final int bfSize) {
        // Compaction runs only once more than 51200 bytes are buffered. Smaller amounts stay in
        // place and keep positions indexed from 0.
        if (bfSize <= 51200) {
            Log.d("Gen7BTSDKDataParser", "no need to clean up local buff");
            log.log("no need to clean up local buff", 2);
            return;
        }
        Log.d("Gen7BTSDKDataParser", String.format("cleanUpLocalBuf mFinishLoc= %d", finishLoc));
        log.log(String.format("cleanUpLocalBuf mFinishLoc= %d", finishLoc), 2);
        if (-1 != finishLoc) {
            Log.d(
                    "Gen7BTSDKDataParser",
                    String.format("bfSize = %d. mFinishLoc = %d bfSize - mFinishLoc = %d", bfSize, finishLoc,
                            bfSize - finishLoc));
            log.log(String.format("bfSize = %d. mFinishLoc = %d bfSize - mFinishLoc = %d", bfSize, finishLoc,
                    bfSize - finishLoc), 2);
            // Everything buffered was consumed. Emptying the buffer and setting both markers to -1
            // makes the next parseData call scan from 0.
            if (bfSize - finishLoc == 0) {
                bufferSize = 0;
                Log.d("Gen7BTSDKDataParser", "In cleanUpLocalBuf: clear the buff");
                log.log("In cleanUpLocalBuf: clear the buff", 2);
                finishLoc = -1;
                resumeLoc = finishLoc;
            } else {
                // Example: with bfSize 60000 and finishLoc 55000, the 5000 unconsumed bytes move
                // to index 0 and bufferSize becomes 5000. A resumeLoc of 55200 becomes 200, and a
                // resumeLoc before finishLoc becomes 0.
                int remain = bfSize - finishLoc;
                System.arraycopy(buffer, finishLoc, buffer, 0, remain);
                bufferSize = remain;
                resumeLoc = resumeLoc >= finishLoc ? resumeLoc - finishLoc : 0;
                finishLoc = -1;
            }
            return;

        } else if (bfSize > 10240000) {
            Log.d("Gen7BTSDKDataParser", "buf size bigger than 10000K!");
            log.log("buf size bigger than 10000K!", 2);
            Packet packet = new Packet(bfSize);
            packet.style = 4;
            packet.copyData(buffer, 0, bfSize);
            if (this.callback != null) {
                this.callback.onPacket(packet);
            } else {
                Log.d("Gen7BTSDKDataParser", "null call back pointer!");
                log.log("null call back pointer!", 2);
            }
            resetFlags();
        }
    }

    /**
     * @param packet
     *            Packet that is removed from collector.
     */
    private boolean fillBuffer(Packet packet) {

        // Empty chunks are rejected before anything is copied.
        if (packet.getSize() == 0) {
            Log.d("Gen7BTSDKDataParser", "null data pointer exit now.");
            log.log("null data pointer exit now.", 2);
            return false;
        }
        byte[] bytes = packet.getData();
        int byteSize = packet.getSize();
        // Overflow drops both the buffered bytes and the new chunk and resets all positions. For
        // example, 100000 buffered bytes plus a 3000-byte chunk exceed the capacity, so both are
        // lost along with any partial packet in progress.
        if (byteSize > buffer.length - bufferSize) {
            Log.d("Gen7BTSDKDataParser", "local buffer full, discarding buffered data.");
            log.log("local buffer full, discarding buffered data.", 2);
            bufferSize = 0;
            resetFlags();
            return false;
        }
        // New bytes are appended after the existing data, so a packet split across chunks becomes
        // contiguous.
        int dstPos = bufferSize;
        System.arraycopy(bytes, 0, buffer, dstPos, byteSize);
        Log.d("Gen7BTSDKDataParser", String.format("srcPos=0 dstPos = %d. byteSize = %d",
                dstPos, byteSize));
        log.log(String.format("srcPos=0 dstPos = %d. byteSize = %d",
                dstPos, byteSize), 2);
        bufferSize = bufferSize + byteSize;
        return true;
    }


    /**
     * this is for any menu command response identification.
     *
     * @return true if a menu response terminator was found
     */
    private boolean identifyMenuResponse() {
        // A menu response runs from the end of the previous consumed packet (finishLoc), or from
        // the buffer start when finishLoc is -1, through the matched terminator.
        int start = 0;
        boolean matched = false;
        matchLen = 0;

        if (findMatch(readPos, bufferSize)) {
            readPos = readPos + matchLen;   //move the position

            if (-1 != finishLoc) {  //some barcode data packet or img packet have caught...
                start = finishLoc;  //reset the start position
                matched = true;
            }

            // Example: with finishLoc 40 and a terminator at 50 to 51, readPos becomes 52 and the
            // packet copies 12 bytes starting at 40.
            int mCnt = readPos - start;

            // While an HTAG header is pending, the bytes up to the terminator go out as a raw
            // style-4 Packet rather than a menu response, and the pending HTAG state is dropped.
            if (remFound) {//barcode or image already found, now with one menu terminator!
                Log.d(
                        "Gen7BTSDKDataParser",
                        "barcode or image already found, now with one menu terminator!");
                log.log("barcode or image already found, now with one menu terminator!", 2);
                Packet packet = new Packet(mCnt);
                packet.style = 4;
                packet.copyData(buffer, start, mCnt);
                if (this.callback != null) {

                    this.callback.onPacket(packet);
                } else {
                    Log.d("Gen7BTSDKDataParser", "null call back pointer!");
                    log.log("null call back pointer!", 2);
                }
                remFound = false;
                remMode = false;

            } else {  //no barcode or image just menu response
                MenuResponsePacket packet = new MenuResponsePacket(mCnt);
                packet.copyData(buffer, start, mCnt);

                // A failed flag parse only logs; the packet is still delivered.
                if (!packet.parseMenuFlags()) {
                    log.log("can't fill in the attributes for this menu response!", 2);
                }

                Log.d("Gen7BTSDKDataParser",
                        "Successfully identified one menu response!");
                log.log("Successfully identified one menu response!", 2);
                if (this.callback != null) {

                    this.callback.onPacket(packet);
                } else {
                    Log.d("Gen7BTSDKDataParser", "null call back pointer!");
                    log.log("null call back pointer!", 2);
                }

            }

            // Marks everything through the terminator as consumed. This sets where the next menu
            // response begins and what cleanUpBuffer may discard.
            finishLoc = readPos;
            Log.d("Gen7BTSDKDataParser",
                    String.format("identifyMenuResponse mFinishLoc= %d", finishLoc));
            log.log(String.format("identifyMenuResponse mFinishLoc= %d", finishLoc), 2);
            resumeLoc = finishLoc;

            return true;
        }
        return matched;


    }

    /**
     * @param bfSize receive buffer size
     * @return whether find full HTAG packet
     */
    private boolean identifySynFormat(final int bfSize) {


        // The length is decoded only on the first attempt for a header. While the payload is
        // incomplete, htagLength stays set, so later calls skip decoding and parseStart still
        // times from the first attempt.
        if (htagLength == 0)
        {
            // four length bytes, least significant first
            htagLength += buffer[readPos + 2] & 0xFF;
            // Example: length bytes 0x10 0x01 0x00 0x00 give 16 + 1*256 = 272. A top byte of 0x80
            // or more overflows int to a negative value, which the range check below rejects.
            htagLength += (buffer[readPos + 3] & 0xFF) * scale;
            htagLength += (buffer[readPos + 4] & 0xFF) * scale * scale;
            htagLength += (buffer[readPos + 5] & 0xFF) * scale * scale * scale;

            // A length that is negative or cannot fit in the buffer after the header is treated as
            // handled. Only the 7 header bytes are skipped, and true is returned so scanning
            // continues after them.
            if (htagLength < 0 || htagLength > buffer.length - headerSize) {
                Log.d("Gen7BTSDKDataParser",
                        "invalid HTAG data length " + Integer.toString(htagLength));
                log.log("invalid HTAG data length " + Integer.toString(htagLength), 2);
                finishLoc = readPos + headerSize;
                readPos = finishLoc;
                resumeLoc = readPos;
                htagLength = 0;
                return true;
            }

            parseStart = System.currentTimeMillis();
            Log.d(
                    "Gen7BTSDKDataParser",
                    "start parse HTAG data, total length is "
                            + Integer.toString(htagLength) + " current buf has"
                            + Integer.toString(bfSize - readPos - headerSize));
            log.log("start parse HTAG data, total length is "
                    + Integer.toString(htagLength) + " current buf has"
                    + Integer.toString(bfSize - readPos - headerSize), 2);
        }

        // The payload is incomplete. For example, readPos 0, bfSize 200 and htagLength 272 leave
        // 193 bytes, which is short, so resumeLoc stays on the header and the next call re-enters
        // here.
        if (bfSize - readPos - headerSize < htagLength) {
            resumeLoc = readPos;
            return false;
        }

        Packet packet;


        // Without a callback no packet is built, yet the block is still consumed below.
        if (null != this.callback) {
            PacketFactory factory = new PacketFactory();

            // REM-mode headers, with type byte 'R', bypass tag recognition and always produce an
            // UnknownPacket.
            if (remMode) {

                packet = factory.createUnknown(buffer, readPos
                        + headerSize, htagLength);
            } else {

                packet = factory.createPacket(buffer, readPos
                        + headerSize, htagLength);
            }

            // Only non-empty packets reach the callback.
            if (packet.getSize() > 0) {
                Log.d(
                        "Gen7BTSDKDataParser",
                        "Identified HTAG format data. Time cost(ms): "
                                + String.valueOf(System.currentTimeMillis() - parseStart));
                log.log("Identified HTAG format data. Time cost(ms): "
                        + String.valueOf(System.currentTimeMillis() - parseStart), 2);


                if (this.callback != null) {

                    this.callback.onPacket(packet);
                }
            } else {
                Log.d("Gen7BTSDKDataParser",
                        "can\'t identify the data!");
                log.log("can\'t identify the data!", 2);
            }
        } else {
            Log.d("Gen7BTSDKDataParser", "null call back pointer!");
            log.log("null call back pointer!", 2);
        }

        // Example: readPos 100 and htagLength 272 put the block end at 100 + 7 + 272 = 379, where
        // scanning continues.
        finishLoc = readPos + headerSize + htagLength;

        Log.d("Gen7BTSDKDataParser",
                String.format("identifySynFormatData mFinishLoc= %d", finishLoc));
        log.log(String.format("identifySynFormatData mFinishLoc= %d",
                finishLoc), 2);
        readPos = finishLoc;
        resumeLoc = readPos;
        // Clearing htagLength makes the next header decode its own length.
        htagLength = 0;
        return true;
    }

    /**
     * reset all flags to starting state.
     */
    private static void resetFlags() {
        // Forgets any partial packet and all position markers. bufferSize and the buffer contents
        // are left to the caller.
        Log.d("Gen7BTSDKDataParser", "resetAllFlag: mFinishLoc = -1");
        log.log("resetAllFlag: mFinishLoc = -1", 2);
        remFound = false;
        remMode = false;
        resumeLoc = -1;
        finishLoc = -1;
        htagLength = 0;
        readPos = 0;
    }
    /**
     * Time the last parse started.
     */
    private static long startTime;
    /**
     * Time the last parse started.
     */
    private static long lastTime;
    /**
     * Entry point for each chunk taken from the DataCollector queue. Every identified packet is
     * delivered to the callback synchronously, before this returns.
     */
    public void parseData(Packet packet) {
        startTime = System.currentTimeMillis();
        lastTime = System.currentTimeMillis();
        if(packet.getSize() == 0) {
            log.log("Parse Data size is 0", 2);
            Log.d("Gen7BTSDKDataParser", "Parsedata size is zero");
            return;
        }

        if (state == 1) {
            passThrough(packet);
            return;
        }

        if(fillBuffer(packet) == false)
        {
            Log.d("Gen7BTSDKDataParser","fillInLocalBuf failed and exit now!");
            log.log("fillInLocalBuf failed and exit now!", 2);
            return;
        }


        // Snapshot of bufferSize. The scan and cleanUpBuffer use this value even though
        // cleanUpBuffer may change bufferSize.
        int localBuffertSize = bufferSize;
        log.log(String.format("parseData bufSize= %d",localBuffertSize), 2);
        Log.d("Gen7BTSDKDataParser", String.format("parseData bufSize= %d",localBuffertSize));
        // Scanning restarts at resumeLoc rather than 0, so bytes already handled, or already ruled
        // out as a packet start, are not examined again.
        readPos = 0;

        if (-1 != resumeLoc) {
            readPos = resumeLoc;
        }

        // An HTAG payload left incomplete by the previous call is finished first. If it is still
        // short, the method returns before scanning, so nothing inside the payload is misread as a
        // new packet.
        if (remFound) {
            boolean find = identifySynFormat(localBuffertSize);
            if (find) {
                remFound = false;
                remMode = false;
            } else {
                log.log("Can't identify the HTAG format end.", 2);
                return;
            }

        }


        boolean matched = false;

        while (readPos < localBuffertSize) {
            if (buffer[readPos] == (byte) 0x16) {  //captured 0x16 to identify
                // Fewer than 7 bytes after a 0x16 cannot hold a full header, so this position is
                // remembered until the next chunk.
                if ((localBuffertSize - readPos) < headerSize) {
                    resumeLoc = readPos;
                    return;
                }

                // The header is accepted when the type byte is 0xFE or '~' and offset 6 holds
                // 0x0D; such blocks go through PacketFactory.createPacket.
                if ((((buffer[readPos + 1] & 0xFF) == 0xFE) || buffer[readPos + 1] == '~')
                    && (buffer[readPos + 6] == 0x0D)) {  //'~' = 0x7E
                    remFound = true;
                    matched = identifySynFormat(localBuffertSize);
                    if (matched) {
                        remFound = false;
                        if(remMode)
                        {
                            Log.i("BRIReaderLib","Rem Notification is true, can't happen!!!");
                            remMode = false;
                        }
                    } else {
                        return;
                    }
                } else if (buffer[readPos + 1] == 'R' && buffer[readPos + 6] == 0x0D) {
                    remFound = true;
                    remMode = true;  //remMode is the current mode, regardless the case
                    matched = identifySynFormat(localBuffertSize);
                    if (matched) {
                        remFound = false;
                        remMode = false;
                    } else {
                        Log.d("Gen7BTSDKDataParser",
                                "can\'t identify the REM format end.");
                        log.log("can\'t identify the REM format end.", 2);
                        return;
                    }
                }
            } else if (menuFound) {

                // With menuFound set, only the four-byte sequences below are recognised. Each one
                // ends the call at once, without compaction.
                if (buffer[readPos] == 0x06) {
                    if ((localBuffertSize - readPos) < 3) {
                        resumeLoc = readPos;
                        return;
                    } else if (buffer[readPos + 1] == 0x15 && (buffer[readPos + 2] & 0xff) == 0x5E && (buffer[readPos + 3] & 0xff) == 0x5F) {
                        Log.d("Gen7BTSDKDataParser", "Identify the [SYN]C[CR] response!");
                        log.log("Identify the [SYN]C[CR] response!", 2);
                        // Example: 0x06 at readPos 10 followed by 0x15 0x5E 0x5F sets finishLoc
                        // and resumeLoc to 14 and sets syncFound.
                        finishLoc = readPos + 4;
                        log.log(String.format("0x5F mFinishLoc= %d", finishLoc), 2);
                        Log.d("Gen7BTSDKDataParser", String.format("0x5F mFinishLoc= %d", finishLoc));
                        resumeLoc = finishLoc;
                        syncFound = true;
                        return;
                    } else if (buffer[readPos + 1] == 0x15 && (buffer[readPos + 2] & 0xff) == 0xDE && (buffer[readPos + 3] & 0xff) == 0xDF) {
                        Log.d("Gen7BTSDKDataParser", "Identify the [SYN]C[CR] response!");
                        log.log("Identify the [SYN]C[CR] response!", 2);
                        finishLoc = readPos + 4;
                        log.log(String.format("0x5F mFinishLoc= %d", finishLoc), 2);
                        Log.d("Gen7BTSDKDataParser", String.format("0xDF mFinishLoc= %d", finishLoc));
                        resumeLoc = finishLoc;
                        syncFound = true;
                        return;
                    }
                }
            } else {  //menu apply

                // Otherwise every position is tested for a menu terminator.
                matched = identifyMenuResponse();
            }

            // When findMatch ran short of bytes for a pattern, lookahead stays set and resumeLoc
            // is not advanced, so the next call rescans from the earlier position.
            if (!lookahead) {
                resumeLoc = readPos;
            }

            // After a match, readPos already points past the consumed bytes, so it is not
            // incremented; otherwise the scan moves on one byte.
            if (!matched) readPos++;

            // keep scanning right after the identified packet
            if (matched) matched = false;
        }

        // Compaction runs only when the loop reaches the end of the data; the early returns above
        // skip it.
        cleanUpBuffer(localBuffertSize);
    }

    @Override
    protected void finalize()
    {
    }
    /**
     * @param packet
     *            passthrough packet
     */
    public void passThrough(Packet packet) {
        // Style 0 marks pass-through data, and the same packet object is handed on.
        packet.style = 0;
        if (this.callback != null) {

            this.callback.onPacket(packet);
        } else
        {
            log.log("Can't pass through data because of null call back pointer!", 2);
            Log.d("Gen7BTSDKDataParser",
                    "Can\'t pass through data because of null call back pointer!");
        }

    }

    /**
     * Until a callback is set, every identified packet is dropped after a log line.
     */
    public void setCallback(PacketCallback callback) {
        this.callback = callback;
    }

    private PacketCallback callback;

}
