package com.normelor.receive;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Sizes of files and folders on disk.
 */
public class FileSizeUtils {
    /**
     * Size of a file, or of everything under a folder, rounded to two decimals. sizeType 1 gives
     * bytes, 2 KB, 3 MB and 4 GB.
     */
    public static double getFileOrFilesSize(String filePath, int sizeType) {
        long bytes = getSize(new File(filePath));
        // Divides by 1024 to the power sizeType - 1. For sizeType 3 that is 1 << 20, so 3145728
        // bytes give 3.0.
        return BigDecimal.valueOf(bytes)
                .divide(BigDecimal.valueOf(1L << (10 * (sizeType - 1))), 2, RoundingMode.HALF_UP)
                .doubleValue();
    }

    private static long getSize(File file) {
        File[] children = file.listFiles();
        // listFiles is null for a plain file or a missing path. File.length is 0 for a missing
        // path.
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += getSize(child);
        }
        return size;
    }
}
