package com.lanrario.callmanager.logging;

import android.os.Environment;

import com.lanrario.callmanager.DateUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Logs material to file
 */
public class FileLogger {
	
	private boolean enabled = true;
	private boolean writable;
	private String logFilePath;
	
	/**
	 * Built once when the class loads, so every line goes to the file named by the date
	 * DateUtils.formatDate() gave at that moment.
	 */
	public static final String logFileSuffix = "/" + DateUtils.formatDate() + "_cfmlog.txt";
	private static FileLogger instance;

	private FileLogger() {
		enabled = false;
		if (enabled) {
			writable = isStorageMounted();
			if (writable) {
				logFilePath = Environment.getExternalStorageDirectory().getAbsolutePath();
				logFilePath += "/cfm";
				File directory = new File(logFilePath);
				// If the folder neither exists nor can be created, logging stays off for this
				// instance.
				if (!(directory.exists() || directory.mkdirs())) {
					writable = false;
				}
				logFilePath += logFileSuffix;
			}
		}
	}
	
	public static FileLogger getInstance() {
		if (instance == null) {
			instance = new FileLogger();
		}
		
		return instance;
	}
	
    /**
     * Only read-write external storage counts. A read-only mount reports a different state.
     */
    private boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * If the log is enabled and logging is available (External storage exists and this app can access it); logs the material to file
     * @param tag The tag written before the material
     * @param message The material to log
     * @return True if the log was successful; False otherwise
     */
    public boolean log(String tag, String message) {
    	if (enabled && writable) {
    		try {
    			// Opens in append mode and closes on every call, so each line is in the file
    			// before log returns.
    			BufferedWriter writer = new BufferedWriter(new FileWriter(logFilePath, true));
    			writer.write(DateUtils.formatDateTime() + " [" + tag + "] " + message + "\n");
    			writer.flush();
    			writer.close();
    			return true;
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    	
    	return false;
    }
}
