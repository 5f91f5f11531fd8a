/*
 * Small persistence layer for push-service data files kept in one folder on external storage.
 * Every file name, key and value goes through str2binary (Base64 of the UTF-8 bytes) before it
 * reaches disk, and through binary2str on the way back, so the files hold only encoded text. Two
 * formats exist side by side: properties files edited by load-modify-store (writeProperty,
 * getProperty, removeValue, getAllProperties) and one-value-per-line files (writeValue,
 * writeValues, getValues). Errors are logged and swallowed, so callers see null, an empty set or
 * an unchanged file rather than exceptions.
 */
package com.netease.pushservice.utils;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class FileUtil {

    private final static String LOGTAG = LogUtil.makeLogTag(FileUtil.class);

    /**
     * Callers pass plain names, which are encoded here; for "a" the path ends in the NETEASE_DIR
     * folder followed by "YQ==". The folder is created on demand, so even a read-only check like
     * dataFileExists may create it.
     */
    private static String getDataPath(String filename) {
        LogUtil.d(LOGTAG, "getDataPath()...");
        filename = str2binary(filename);
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        path += File.separator + Constants.NETEASE_DIR;
        File f = new File(path);
        if (!f.exists()) {
            f.mkdir();
        }
        path += File.separator + filename;
        return path;
    }

    // 检查文件存在
    public static boolean dataFileExists(String filename) {
        LogUtil.d(LOGTAG, "dataFileExists()...");
        File f = new File(getDataPath(filename));
        if (f.exists()) {
            return true;
        } else {
            return false;
        }
    }

    // 写properties文件键值对
    public static void writeProperty(String filename, String key, String value) {
        LogUtil.d(LOGTAG, "writeProperty()...");
        String path = getDataPath(filename);
        InputStream fis;
        OutputStream fos;
        Properties prop = new Properties();
        try {
            File file = new File(path);
            // Creating an empty file first lets the load below succeed on a first write, so new
            // and existing files take the same read-modify-write path.
            if (!file.exists()) {
                file.createNewFile();
            }
            fis = new FileInputStream(file);
            try {
                prop.load(fis);
            } finally {
                fis.close();
            }
            // The output stream opens only after the input has been loaded and closed; opening it
            // earlier would truncate the file before it was read.
            fos = new FileOutputStream(path);
            // Key and value are stored encoded, but the header comment given to store holds the
            // plain key, so that key appears unencoded as a # line in the file.
            prop.setProperty(str2binary(key), str2binary(value));
            try {
                prop.store(fos, "Update '" + key + "' value");
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            LogUtil.e(LOGTAG, "write property failed -->IOException", e);
        }
    }

    // 读取properties文件中相应键的值
    public static String getProperty(String filename, String key) {
        LogUtil.d(LOGTAG, "getValue()...");
        String path = getDataPath(filename);
        // A missing file gives null without creating it. A missing key also gives null:
        // props.getProperty yields null, binary2str turns that into "", and the check below maps
        // "" to null.
        if (!dataFileExists(filename)) {
            return null;
        }
        Properties props = new Properties();
        try {
            InputStream in = new BufferedInputStream(new FileInputStream(path));
            try {
                props.load(in);
            } finally {
                in.close();
            }
            String value = props.getProperty(str2binary(key));
            String rs = binary2str(value);
            // A value stored as "" is saved as "" by str2binary and decodes back to "", so it is
            // reported as missing, the same as an absent key.
            if (!rs.equals("")) {
                return rs;
            } else {
                return null;
            }
        } catch (IOException e) {
            LogUtil.e(LOGTAG, "get property failed -->IOException", e);
        }
        return null;
    }

    /**
     * Unlike getProperty, the returned keys and values are still Base64-encoded, so callers must
     * decode them with binary2str.
     */
    public static Properties getAllProperties(String filename) {
        LogUtil.d(LOGTAG, "getAllValues()...");
        String path = getDataPath(filename);
        if (!dataFileExists(filename)) {
            return null;
        }
        Properties props = new Properties();
        try {
            InputStream in = new BufferedInputStream(new FileInputStream(path));
            try {
                props.load(in);
            } finally {
                in.close();
            }
            return props;
        } catch (IOException e) {
            LogUtil.e(LOGTAG, "get property failed -->IOException", e);
        }
        return null;
    }

    // 删除properties键值对
    public static void removeValue(String filename, String key) {
        LogUtil.d(LOGTAG, "removeValue()...");
        LogUtil.i(LOGTAG, "filename:" + filename + ", key:" + key);
        if (!dataFileExists(filename)) {
            return;
        }
        String path = getDataPath(filename);
        InputStream fis;
        OutputStream fos;
        Properties prop = new Properties();
        try {
            fis = new FileInputStream(path);
            try {
                prop.load(fis);
            } finally {
                fis.close();
            }
            // The key is encoded to match how writeProperty stored it. Removing an absent key
            // leaves the contents the same but still rewrites the file.
            prop.remove(str2binary(key));
            fos = new FileOutputStream(path);
            try {
                prop.store(fos, "Remove '" + key + "' value");
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            LogUtil.e(LOGTAG, "remove property failed -->IOException");
        }
    }

    // 向文件写值
    public static void writeValue(String filename, String value) {
        LogUtil.d(LOGTAG, "writeValue()...");
        LogUtil.i(LOGTAG, "filename:" + filename + ", value:" + value);
        String path = getDataPath(filename);
        try {
            File file = new File(path);
            if (!file.exists()) {
                file.createNewFile();
            }
            // Opened in append mode, so each call adds one encoded line after any existing ones.
            PrintWriter pw = new PrintWriter(new FileWriter(file, true));
            pw.println(str2binary(value));
            pw.flush();
            pw.close();
        } catch (IOException e) {
            LogUtil.e(LOGTAG, "write value failed -->IOException", e);
        }
    }

    // 向文件写值
    public static void writeValues(String filename, Set<String> set) {
        LogUtil.d(LOGTAG, "writeValues()...");
        // Deleting first makes this a full replace rather than a merge, and the file is reopened
        // once per element. An empty set leaves no file, so getValues then returns null rather
        // than an empty set.
        deleteFile(filename);
        for (String str : set) {
            writeValue(filename, str);
        }
    }

    // 获取文件的值
    public static Set<String> getValues(String filename) {
        LogUtil.d(LOGTAG, "getValues()...");
        // An absent file gives null, but a file with no decodable lines gives an empty set, so
        // callers must handle both.
        if (!dataFileExists(filename)) {
            return null;
        }
        String path = getDataPath(filename);
        Set<String> set = new HashSet<String>();
        try {
            File file = new File(path);
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                if (!line.equals("")) {
                    LogUtil.i(LOGTAG, "value is :" + line);
                    // A line that fails to decode becomes "" and is dropped by the check below.
                    String rs = binary2str(line);
                    if (!rs.equals("") && rs != null) {
                        // The HashSet drops duplicate lines and does not keep file order.
                        set.add(rs);
                    }
                }
            }
            br.close();
        } catch (IOException e) {
            LogUtil.e(LOGTAG, "read value failed -->IOException", e);
        }
        return set;
    }

    // 删除文件
    public static void deleteFile(String filename) {
        LogUtil.d(LOGTAG, "deleteFile()...");
        // An absent file is a quiet no-op, and the result of delete is not checked.
        if (!dataFileExists(filename)) {
            return;
        }
        String path = getDataPath(filename);
        File f = new File(path);
        f.delete();
    }

    /**
     * string to binary
     * 
     * @param str
     *            input string
     * @return Base64 of the UTF-8 bytes, or "" for null or empty input
     */
    public static String str2binary(String str) {
        byte[] arr = null;
        // null and "" both encode to "", so the encoded form cannot tell them apart. For example,
        // "ab" becomes bytes 0x61 0x62 and then "YWI=".
        if (str != null && !str.equals("")) {
            try {
                arr = str.getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
                LogUtil.e(LOGTAG, "string get bytes failed -->UnsupportedEncodingException", e);
            }
        }
        return arr == null ? "" : Base64.encode(arr);
    }

    /**
     * binary to string
     * 
     * @param str
     *            binary
     * @return decoded string, or "" for null, empty or undecodable input
     */
    public static String binary2str(String str) {
        byte[] arr = null;
        String result = "";
        if (str != null && !str.equals("")) {
            arr = Base64.decode(str);
            // A null from decode counts as undecodable input and yields "" before any UTF-8
            // conversion is tried.
            if (arr == null) {
                return result;
            }
            try {
                result = new String(arr, "utf-8");
            } catch (UnsupportedEncodingException e) {
                LogUtil.e(LOGTAG, "new string error -->UnsupportedEncodingException", e);
            }
        }
        return result;
    }

}
