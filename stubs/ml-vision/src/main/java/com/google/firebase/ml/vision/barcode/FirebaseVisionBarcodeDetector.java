/*
 * Stand-in for com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector of Firebase ML
 * Vision, which no registry serves. It decodes QR codes for real with ZXing from the image's
 * luminance, on a worker thread of its own, and reports every code found in the image.
 */
package com.google.firebase.ml.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseVisionBarcodeDetector implements Closeable {

    private final FirebaseVisionBarcodeDetectorOptions options;
    // a daemon thread, so an unclosed detector does not keep the process alive
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "barcode-detector");
        thread.setDaemon(true);
        return thread;
    });

    public FirebaseVisionBarcodeDetector(FirebaseVisionBarcodeDetectorOptions options) {
        this.options = options;
    }

    /**
     * Looks for barcodes in the image. The task completes off the calling thread with the codes
     * found, an empty list when there are none.
     */
    public Task<List<FirebaseVisionBarcode>> detectInImage(final FirebaseVisionImage image) {
        return Tasks.call(executor, () -> detect(image));
    }

    private List<FirebaseVisionBarcode> detect(FirebaseVisionImage image) throws Exception {
        List<FirebaseVisionBarcode> barcodes = new ArrayList<>();
        if ((options.getBarcodeFormats() & FirebaseVisionBarcode.FORMAT_QR_CODE) == 0) {
            return barcodes;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            Result[] results = new QRCodeMultiReader().decodeMultiple(
                    new BinaryBitmap(new HybridBinarizer(image.getLuminanceSource())), hints);
            for (Result result : results) {
                barcodes.add(new FirebaseVisionBarcode(result.getText()));
            }
        } catch (NotFoundException none) {
            // no code in this image
        }
        return barcodes;
    }

    @Override
    public void close() {
        executor.shutdown();
    }
}
