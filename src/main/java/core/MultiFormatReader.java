/*
 * Tries a list of barcode readers chosen from decode hints and returns the first successful
 * result. setHints builds the reader list; both decode methods call it on every call, while
 * decodeWithState keeps the current list and builds a default one only when none exists. With the
 * ALSO_INVERTED hint, a failed pass is followed by a second pass over the flipped black matrix.
 */
package core;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.oned.MultiFormatOneDReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import maxicode.MaxiCodeReader;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.datamatrix.DataMatrixReader;
import com.google.zxing.aztec.AztecReader;
import com.google.zxing.pdf417.PDF417Reader;

public final class MultiFormatReader implements Reader {
    /**
     * A typed zero-length array passed to toArray so the list converts to Reader[].
     */
    private static final Reader[] EMPTY_READERS = new Reader[0];
    private Map hints;
    private Reader[] readers;

    private Result decodeInternal(BinaryBitmap image) throws NotFoundException {
        Reader[] readerArr = this.readers;
        if (readerArr != null) {
            int length = readerArr.length;
            for (int i = 0; i < length; i++) {
                Reader reader = readerArr[i];
                // Checked before each reader, so an interrupted decoding thread stops early with
                // NotFoundException instead of running the remaining readers.
                if (Thread.currentThread().isInterrupted()) {
                    throw NotFoundException.getNotFoundInstance();
                }
                try {
                    // The first reader that returns wins, and a ReaderException just moves on to
                    // the next, so the order of the list sets the priority.
                    return reader.decode(image, this.hints);
                } catch (ReaderException e) {
                    // try the next reader
                }
            }
            if (this.hints != null && this.hints.containsKey(DecodeHintType.ALSO_INVERTED)) {
                // Calls flip on the bitmap's black matrix so the second pass can read
                // light-on-dark codes.
                image.getBlackMatrix().flip();
                readerArr = this.readers;
                length = readerArr.length;
                for (int i2 = 0; i2 < length; i2++) {
                    Reader reader2 = readerArr[i2];
                    if (Thread.currentThread().isInterrupted()) {
                        throw NotFoundException.getNotFoundInstance();
                    }
                    try {
                        return reader2.decode(image, this.hints);
                    } catch (ReaderException e2) {
                        // try the next reader
                    }
                }
            }
        }
        // Reached when no reader succeeds in either pass, or when the reader list is null.
        throw NotFoundException.getNotFoundInstance();
    }

    public Result decode(BinaryBitmap image, Map hints) throws NotFoundException {
        setHints(hints);
        return decodeInternal(image);
    }

    public Result decode(BinaryBitmap image) throws NotFoundException {
        setHints(null);
        return decodeInternal(image);
    }

    /**
     * Reuses readers built by an earlier call instead of rebuilding them for each image; only an
     * unset list gets the default set from null hints.
     */
    public Result decodeWithState(BinaryBitmap image) throws NotFoundException {
        if (this.readers == null) {
            setHints(null);
        }
        return decodeInternal(image);
    }

    public void setHints(Map hints) {
        this.hints = hints;
        // TRY_HARDER only needs to be present as a key; its value is never read.
        boolean tryHarder = hints != null && hints.containsKey(DecodeHintType.TRY_HARDER);
        Collection<BarcodeFormat> formats = hints == null ? null : (Collection) hints.get(DecodeHintType.POSSIBLE_FORMATS);
        Collection<Reader> readers = new ArrayList();
        if (formats != null) {
            Object obj;
            // obj is only a flag: it is non-null when any one-dimensional format is requested.
            if (formats.contains(BarcodeFormat.UPC_A) || formats.contains(BarcodeFormat.UPC_E) || formats.contains(BarcodeFormat.EAN_13) || formats.contains(BarcodeFormat.EAN_8) || formats.contains(BarcodeFormat.CODABAR) || formats.contains(BarcodeFormat.CODE_39) || formats.contains(BarcodeFormat.CODE_93) || formats.contains(BarcodeFormat.CODE_128) || formats.contains(BarcodeFormat.ITF) || formats.contains(BarcodeFormat.RSS_14) || formats.contains(BarcodeFormat.RSS_EXPANDED)) {
                obj = 1;
            } else {
                obj = null;
            }
            // Without TRY_HARDER the 1D reader goes first; with it, the same reader is added last,
            // after the 2D readers. For formats {QR_CODE, CODE_128} this gives [1D, QR] normally
            // and [QR, 1D] with TRY_HARDER.
            if (!(obj == null || tryHarder)) {
                readers.add(new MultiFormatOneDReader(hints));
            }
            if (formats.contains(BarcodeFormat.QR_CODE)) {
                readers.add(new QRCodeReader());
            }
            if (formats.contains(BarcodeFormat.DATA_MATRIX)) {
                readers.add(new DataMatrixReader());
            }
            if (formats.contains(BarcodeFormat.AZTEC)) {
                readers.add(new AztecReader());
            }
            if (formats.contains(BarcodeFormat.PDF_417)) {
                readers.add(new PDF417Reader());
            }
            if (formats.contains(BarcodeFormat.MAXICODE)) {
                readers.add(new MaxiCodeReader());
            }
            if (!(obj == null || !tryHarder)) {
                readers.add(new MultiFormatOneDReader(hints));
            }
        }
        // An empty list comes from null hints, from no POSSIBLE_FORMATS, or from formats none of
        // these readers handle. It falls back to every reader, again placing the 1D reader first
        // or last according to TRY_HARDER.
        if (readers.isEmpty()) {
            if (!tryHarder) {
                readers.add(new MultiFormatOneDReader(hints));
            }
            readers.add(new QRCodeReader());
            readers.add(new DataMatrixReader());
            readers.add(new AztecReader());
            readers.add(new PDF417Reader());
            readers.add(new MaxiCodeReader());
            if (tryHarder) {
                readers.add(new MultiFormatOneDReader(hints));
            }
        }
        // Replaces the previous reader array as a whole; the old readers are dropped without being
        // reset.
        this.readers = readers.toArray(EMPTY_READERS);
    }

    public void reset() {
        Reader[] readerArr = this.readers;
        if (readerArr != null) {
            int length = readerArr.length;
            for (int i = 0; i < length; i++) {
                // Forwards reset to each current reader, and does nothing before setHints has run.
                readerArr[i].reset();
            }
        }
    }
}
