/*
 * Lists candidate storage mount points by scanning the Linux mount table line by line.
 * getStorageDirectories only turns the list from getStorageDirectoriesList into an array. The list
 * keeps mount table order and can hold a path twice if two matching lines name it. A read failure
 * stops the scan and keeps whatever was collected.
 */
package com.ixlatec.folder.util;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class FolderUtil {
    public static String[] getStorageDirectories() {
        // Final set of paths
        final List<String> rv = getStorageDirectoriesList();
        return rv.toArray(new String[0]);
    }
    
    public static List<String> getStorageDirectoriesList(){
    	// Final set of paths
        final List<String> rv = new ArrayList<String>();

        BufferedReader mount_reader = null;
        try {
    		mount_reader = new BufferedReader(new FileReader("/proc/mounts"));
    		String line;
    		while((line=mount_reader.readLine())!=null) {
    		    // Only lines mentioning vfat or /mnt are parsed; each is split on spaces, with the
    		    // first token the device and the second the mount point.
    		    if(line.contains("vfat") || line.contains("/mnt")) {
    		        StringTokenizer tokens = new StringTokenizer(line, " ");
    		        tokens.nextToken(); //device
    		        String mount_point = tokens.nextToken(); //mount point
    		        // The primary external storage path is kept whatever its device; any other
    		        // mount point must come from a vold block device and must not be a secure,
    		        // asec, obb, device-mapper or tmpfs mount.
    		        if(mount_point.equals(Environment.getExternalStorageDirectory().getPath())){
    		            rv.add(mount_point);
    		        } else {
    		            if(line.contains("/dev/block/vold") && 
    			        !line.contains("/mnt/secure") &&
    			        !line.contains("/mnt/asec") &&
    			        !line.contains("/mnt/obb") &&
    			        !line.contains("/dev/mapper") &&
    			        !line.contains("tmpfs")){
    			            rv.add(mount_point);
    			        }
    		        }
    		    }
    		}
		} catch (FileNotFoundException e) {
			// mount table not available: return what was found so far
		} catch (IOException e) {
			// reading the mount table failed: return what was found so far
		} finally {
			if (mount_reader != null) {
				try {
					mount_reader.close();
				} catch (IOException ignored) {}
			}
		}

        return rv;
    }
}
