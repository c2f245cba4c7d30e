/*
 * Keeps an append-only action log in a file named "log" under a hidden external directory, one
 * record per line, and reads it back as a bracketed list. addActionLogItem builds a timestamped
 * record and passes it to addLogItem. getAllLogItems joins the lines with commas and wraps them in
 * brackets. deleteLogFile and validateLargeLogFile remove the file, the latter only above 2048
 * bytes, and the next getLogFile call recreates it.
 */
package com.quararex.inote.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogAnalysisHelper {
    
    /**
     * Makes sure the directory exists, then returns whatever IOUtil.createFile returns, which
     * replaces the File built on the line above.
     */
    private static File getLogFile() throws IOException {
        IOUtil.makeLocalDir(".maikulog/");
        File file = new File(IOUtil.getExternalFile(".maikulog/"), "log");
        file = IOUtil.createFile(file);
        return file;
    }
    
    /**
     * Any failure while opening or writing is swallowed, so the only IOException that can escape
     * comes from close.
     */
    public static void addLogItem(String logItem) throws IOException {
        FileWriter fos = null;
        try {
            File file = getLogFile();
            fos = new FileWriter(file, true);
            BufferedWriter bw = new BufferedWriter(fos);
            bw.append(logItem);
            bw.flush();
        } catch (Exception ex) {            
        } finally {
            if (fos != null) {
                fos.close();
            } 
        }
    }
    
    public static void addActionLogItem(String action) {
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            String now = df.format(new Date());
            // The action text goes between quotes unescaped and the keys are bare; the trailing
            // newline keeps each record on its own line, which getAllLogItems depends on.
            String logItem = String.format("{Type:\"Action\", Date:\"%s\", Action:\"%s\", Data:\"%s\"}\n",
                    now, action, "");
            LogAnalysisHelper.addLogItem(logItem);
        } catch (Exception ex) {
        }
    }
    
    public static String getAllLogItems() throws IOException {
        InputStream fis = null;
        StringBuilder sb = new StringBuilder();
        try {
            File file = getLogFile();
            if (file == null) {
                return "";
            }
            fis = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
            String line = null;
            // Each line gets a trailing comma, so the result always ends with one whenever
            // anything was read.
            while ((line = reader.readLine()) != null) {
                sb.append(line).append(",");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (fis != null) {
                fis.close();
            } 
        }
        String logItems = sb.toString();
        // Example: lines "{a}" and "{b}" build "{a},{b}," which becomes "[{a},{b}]"; an empty or
        // unreadable file returns "".
        if (logItems.length() == 0) {
            logItems = "";
        } else if (logItems.endsWith(",")) {
            logItems = "[" + logItems.substring(0, logItems.length() - 1) + "]";
        }
        return logItems;
    }
    
    public static void deleteLogFile() {
        File file = new File(IOUtil.getExternalFile(".maikulog/"), "log");
        if (file != null && file.exists()) {
            file.delete();
        }
    }
    
    public static void validateLargeLogFile() {
        File file = new File(IOUtil.getExternalFile(".maikulog/"), "log");
        if (file != null && file.exists()) {
            long size = file.length();
            // Past 2048 bytes the whole file is deleted rather than trimmed, so all earlier
            // records are lost.
            if (size > 2048) {
                file.delete();
            }
        }
    }
}
