package com.selvetix.group.scan.zxing;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.selvetix.group.scan.core.BarcodeType;
import com.selvetix.group.scan.core.QRCodeView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The scanner view decoding with ZXing: preview frames (NV21 luminance) and pictures.
 */
public class ZXingView extends QRCodeView {

    private final MultiFormatReader mFrameReader = new MultiFormatReader();
    private final MultiFormatReader mBitmapReader = new MultiFormatReader();
    private BarcodeType mBarcodeType = BarcodeType.HIGH_FREQUENCY;

    public ZXingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZXingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyHints();
    }

    /**
     * Which formats to look for; HIGH_FREQUENCY (the common 1D and 2D codes) unless set.
     */
    public void setType(BarcodeType barcodeType) {
        mBarcodeType = barcodeType == null ? BarcodeType.HIGH_FREQUENCY : barcodeType;
        applyHints();
    }

    private void applyHints() {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formatsFor(mBarcodeType));
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        synchronized (mFrameReader) {
            mFrameReader.setHints(hints);
        }
        Map<DecodeHintType, Object> bitmapHints = new EnumMap<>(hints);
        bitmapHints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        synchronized (mBitmapReader) {
            mBitmapReader.setHints(bitmapHints);
        }
    }

    private static List<BarcodeFormat> formatsFor(BarcodeType type) {
        List<BarcodeFormat> formats = new ArrayList<>();
        switch (type) {
            case ONE_DIMENSION:
                formats.add(BarcodeFormat.CODABAR);
                formats.add(BarcodeFormat.CODE_39);
                formats.add(BarcodeFormat.CODE_93);
                formats.add(BarcodeFormat.CODE_128);
                formats.add(BarcodeFormat.EAN_8);
                formats.add(BarcodeFormat.EAN_13);
                formats.add(BarcodeFormat.ITF);
                formats.add(BarcodeFormat.RSS_14);
                formats.add(BarcodeFormat.RSS_EXPANDED);
                formats.add(BarcodeFormat.UPC_A);
                formats.add(BarcodeFormat.UPC_E);
                formats.add(BarcodeFormat.UPC_EAN_EXTENSION);
                break;
            case TWO_DIMENSION:
                formats.add(BarcodeFormat.AZTEC);
                formats.add(BarcodeFormat.DATA_MATRIX);
                formats.add(BarcodeFormat.MAXICODE);
                formats.add(BarcodeFormat.PDF_417);
                formats.add(BarcodeFormat.QR_CODE);
                break;
            case ONLY_QR_CODE:
                formats.add(BarcodeFormat.QR_CODE);
                break;
            case ONLY_CODE_128:
                formats.add(BarcodeFormat.CODE_128);
                break;
            case ONLY_EAN_13:
                formats.add(BarcodeFormat.EAN_13);
                break;
            case HIGH_FREQUENCY:
            case CUSTOM:
                formats.add(BarcodeFormat.QR_CODE);
                formats.add(BarcodeFormat.UPC_A);
                formats.add(BarcodeFormat.EAN_13);
                formats.add(BarcodeFormat.CODE_128);
                break;
            case ALL:
            default:
                formats.addAll(Arrays.asList(BarcodeFormat.values()));
                break;
        }
        return formats;
    }

    @Override
    protected String processData(byte[] data, int width, int height) {
        LuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        synchronized (mFrameReader) {
            return decode(mFrameReader, source);
        }
    }

    @Override
    protected String processBitmapData(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        synchronized (mBitmapReader) {
            String result = decode(mBitmapReader, source);
            if (result == null) {
                // A picture of light code on dark ground: try it inverted.
                result = decode(mBitmapReader, source.invert());
            }
            return result;
        }
    }

    /**
     * Tries the local-contrast binarizer, then the global one; null when neither finds a code.
     */
    private static String decode(MultiFormatReader reader, LuminanceSource source) {
        Result result = null;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException ignored) {
            // Try the other binarizer.
        } finally {
            reader.reset();
        }
        if (result == null) {
            try {
                result = reader.decodeWithState(new BinaryBitmap(new GlobalHistogramBinarizer(source)));
            } catch (ReaderException ignored) {
                // No code here.
            } finally {
                reader.reset();
            }
        }
        return result == null ? null : result.getText();
    }
}
