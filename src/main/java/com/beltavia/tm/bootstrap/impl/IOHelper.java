package com.beltavia.tm.bootstrap.impl;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * IOHelper is a helper class thet provides several static
 * IO-related methods.
 * <p></p>
 *
 * <b>Usage</b>
 * <pre>
 * String fileString = IOHelper.fileToString(new File("mytextfile.txt"), "UTF-8");
 * byte[] fileByteArray = IOHelper.fileToByteArray(new File("mybinaryfile.bin"));
 * IOHelper.byteArrayToFile(fileByteArray, new File("mybinarycopy.bin"));
 * </pre>
 *
 */
public class IOHelper {

    private static final Logger LOGGER = Logger.getLogger(IOHelper.class.getName());

    private IOHelper() {
        // Prevents instantiation of the utility class
    }


    /**
     * Reads the whole file into memory before decoding. A null charset means the platform default.
     */
    public static String fileToString(File srcFile,
                                      String charsetName)
            throws IOException {
        return byteArrayToString(fileToByteArray(srcFile), charsetName);
    }

    /**
     * Creates or overwrites dstFile.
     */
    public static void stringToFile(String srcString,
                                    File dstFile,
                                    String charsetName)
            throws IOException {
        byteArrayToFile(stringToByteArray(srcString, charsetName), dstFile);
    }


    /**
     * Writes a byte array into the stream and closes the stream.
     *
     * @param srcByteArray is a byte array that will be written
     * @param dstOutputStream is a stream to write to
     * @throws IOException in case of IO exception
     */
    public static void byteArrayToStream(byte[] srcByteArray,
                                         OutputStream dstOutputStream)
            throws IOException {
        // The stream is closed even when write fails, including a stream passed in by the caller.
        // A failing close is only logged.
        try {
            dstOutputStream.write(srcByteArray);
            dstOutputStream.flush();
        } finally {
            try {
                dstOutputStream.close();
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "failed to close dst output stream", e);
            }
        }
    }

    /**
     * Converts the byte array into a string using the given code page,
     * or the platform default if none is given.
     *
     * @param srcByteArray is a source byte array
     * @param charsetName is a source code page
     * @return the byte array decoded as a string
     * @throws UnsupportedEncodingException in case
     *         parsing with an unsupported code page
     */
    public static String byteArrayToString(byte[] srcByteArray,
                                           String charsetName)
            throws UnsupportedEncodingException {
        String dstString;
        // With no charset, the result depends on the platform default, so it can differ between
        // machines.
        if (charsetName == null) {
            dstString = new String(srcByteArray);
        } else {
            dstString = new String(srcByteArray, charsetName);
        }
        return dstString;
    }

    /**
     * Writes a byte array into to a File.
     *
     * @param srcByteArray is a byte array that will be written
     * @param dstFile is a target file
     * @throws IOException in case of IO exception
     */
    public static void byteArrayToFile(byte[] srcByteArray,
                                       File dstFile)
            throws IOException {
        // Creates or truncates dstFile. Closing passes to byteArrayToStream.
        FileOutputStream dstFileOutputStream = new FileOutputStream(dstFile);
        byteArrayToStream(srcByteArray, dstFileOutputStream);
    }

    /**
     * dstOutputStream is closed afterwards.
     */
    public static void stringToStream(String srcString,
                                      OutputStream dstOutputStream,
                                      String charsetName)
            throws IOException {
        byteArrayToStream(stringToByteArray(srcString, charsetName), dstOutputStream);
    }

    /**
     * Returns a byte array that represents a given string in a given code page.
     *
     * @param srcString is a source string
     * @param charsetName is a target string code page
     * @return the byte representation of the string in a given code page
     * @throws UnsupportedEncodingException in case of converting a string
     *         into an unsupported code page
     */
    public static byte[] stringToByteArray(String srcString,
                                    String charsetName)
            throws UnsupportedEncodingException {
        byte[] dstByteArray;
        // With no charset, the bytes depend on the platform default encoding.
        if (charsetName == null) {
            dstByteArray = srcString.getBytes();
        } else {
            dstByteArray = srcString.getBytes(charsetName);
        }
        return dstByteArray;
    }

    /**
     * Returns the contents of a File as a byte array.
     *
     * @param srcFile is a source file
     * @return byte array of the file contents
     * @throws IOException in case of IO exception
     */
    public static byte[] fileToByteArray(File srcFile)
            throws IOException {
        byte[] dstByteArray;
        try (FileInputStream srcFileInputStream = new FileInputStream(srcFile)) {
            // The size is taken from File.length before any byte is read.
            int fileSize = (int) srcFile.length();
            dstByteArray = new byte[fileSize];
            int read = 0;
            while (read < fileSize) {
                // read() may return fewer bytes than requested, or -1 when the file got shorter
                int count = srcFileInputStream.read(dstByteArray, read, fileSize - read);
                if (count < 0) {
                    throw new EOFException("File " + srcFile + " ended after " + read + " of " + fileSize + " bytes");
                }
                read += count;
            }
        }
        return dstByteArray;
    }


}
