package com.selvetix.group.scan.core;

/**
 * Which barcode formats the scanner is set to recognise.
 */
public enum BarcodeType {
    // 扫描所有码
    ALL,

    // 只识别一维条形码
    ONE_DIMENSION,

    // 只识别二维条形码
    TWO_DIMENSION,

    // 只识别二维码
    ONLY_QR_CODE,

    // 识别Code128的条形码
    ONLY_CODE_128,

    // 识别EAN_13的条形码
    ONLY_EAN_13,

    HIGH_FREQUENCY,

    // 识别自定义编码的条码
    CUSTOM
}
