package pl.alnedex.mobile2.qrcode;

import android.graphics.Bitmap;

import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata;

import java.util.List;

import pl.alnedex.mobile2.qrcode.common.FrameMetadata;
import pl.alnedex.mobile2.qrcode.common.GraphicOverlay;

/**
 * Runs the barcode detector on camera preview frames, one frame at a time: frames that arrive
 * while a frame is being decoded are dropped. Results reach the listener on the main thread.
 */
public class BarcodeFrameProcessor {

    /** Receives the barcodes found in each decoded frame, or the error of a failed decode. */
    public interface BarcodeResultListener {
        /**
         * @param image  not kept for camera frames, so always null
         * @param results the barcodes of the frame, empty when it holds none
         */
        void onBarcodesDetected(Bitmap image, List<FirebaseVisionBarcode> results,
                                FrameMetadata frameMetadata, GraphicOverlay graphicOverlay);

        void onFailure(Exception e);
    }

    private final FirebaseVisionBarcodeDetector detector;
    private BarcodeResultListener resultListener;
    private boolean busy = false;
    private boolean stopped = false;

    public BarcodeFrameProcessor(FirebaseVisionBarcodeDetector detector) {
        this.detector = detector;
    }

    public void setResultListener(BarcodeResultListener resultListener) {
        this.resultListener = resultListener;
    }

    /** Decodes one NV21 preview frame unless the previous one is still being decoded. */
    public synchronized void process(byte[] data, final FrameMetadata frameMetadata, final GraphicOverlay graphicOverlay) {
        if (busy || stopped) return;
        busy = true;
        FirebaseVisionImageMetadata metadata = new FirebaseVisionImageMetadata.Builder()
                .setWidth(frameMetadata.getWidth())
                .setHeight(frameMetadata.getHeight())
                .setFormat(FirebaseVisionImageMetadata.IMAGE_FORMAT_NV21)
                .build();
        detector.detectInImage(FirebaseVisionImage.fromByteArray(data, metadata))
                .addOnSuccessListener(results -> {
                    if (frameDone() && resultListener != null) {
                        resultListener.onBarcodesDetected(null, results, frameMetadata, graphicOverlay);
                    }
                })
                .addOnFailureListener(e -> {
                    if (frameDone() && resultListener != null) {
                        resultListener.onFailure(e);
                    }
                });
    }

    /** Frees the processor for the next frame; false once stopped, so late results are dropped. */
    private synchronized boolean frameDone() {
        busy = false;
        return !stopped;
    }

    /** Stops decoding for good and closes the detector. */
    public synchronized void stop() {
        stopped = true;
        detector.close();
    }
}
