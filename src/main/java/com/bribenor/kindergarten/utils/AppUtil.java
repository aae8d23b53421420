package com.bribenor.kindergarten.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AppUtil {

    /** Pictures up to this size are uploaded as they are. */
    private static final long MAX_UPLOAD_SIZE = 200 * 1024;

    /**
     * A mobile number: 11 digits, the first one 1.
     */
    public static boolean isValidMobileNO(String mobile) {
        return mobile != null && mobile.matches("1\\d{10}");
    }

    /**
     * A password: 6 to 16 letters or digits.
     */
    public static boolean isValidPassword(String password) {
        return password != null && password.matches("[A-Za-z0-9]{6,16}");
    }

    /**
     * A verification code from the SMS: 6 digits.
     */
    public static boolean isValidRegisterCode(String code) {
        return code != null && code.matches("\\d{6}");
    }

    /**
     * Returns the file to upload for the picture at srcPath: the picture itself when it is small,
     * else a JPEG copy decoded at a reduced sample size, written to a temporary file.
     */
    public static File scal(String srcPath) throws IOException {
        File srcFile = new File(srcPath);
        long fileSize = srcFile.length();
        if (fileSize <= MAX_UPLOAD_SIZE) {
            return srcFile;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        int sampleSize = 1;
        while (fileSize / (sampleSize * sampleSize) > MAX_UPLOAD_SIZE) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
        File outFile = File.createTempFile("upload", ".jpg");
        FileOutputStream out = new FileOutputStream(outFile);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } finally {
            out.close();
            bitmap.recycle();
        }
        return outFile;
    }
}
