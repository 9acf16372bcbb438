/*
 * Reads a whole file into a byte array, and writes a byte array to a file after creating one
 * missing parent directory level; failures are printed rather than thrown.
 */
package org.fenvavia.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileUtil {
    public FileUtil() {
    }

    /**
     * Sizes the buffer from available() and fills it with one read call; returns null for an empty
     * file or on any exception.
     */
    public byte[] readFile(String file_path) {
    	BufferedInputStream bins = null;
    	byte[] bfile = null;

        try {
            bins = new BufferedInputStream(new FileInputStream(file_path), 1024);

            if (bins.available() > 0) {
                bfile = new byte[bins.available()];
                bins.read(bfile);
            }
            bins.close();
        } catch (Exception e) {
            bfile = null;
            e.printStackTrace();
        } finally {
        	// If the open failed, bins is still null and the NullPointerException from close is
        	// caught here, so null is returned.
        	try { bins.close(); } catch (Exception e) { e.printStackTrace(); return null; }
        }
        return bfile;
    }

    public void writeFile(byte[] bContent, String filePath) {
    	BufferedOutputStream bouts = null;
    	
        try {
            String sc1 = "/";
            String sc2 = "\\";
            // Both separators are handled. mkdir creates only the last directory level, so when
            // deeper parents are missing the open below throws and the error is only printed.
            int index1 = filePath.lastIndexOf(sc1);
            int index2 = filePath.lastIndexOf(sc2);

            if (index1 != -1) {
            	String path1 = filePath.substring(0, index1);
            	File dir1 = new File(path1);

                if (!dir1.exists()) {
                    dir1.mkdir();
                }
            }

            if (index2 != -1) {
            	String path2 = filePath.substring(0, index2);
            	File dir2 = new File(path2);

                if (!dir2.exists()) {
                    dir2.mkdir();
                }
            }

            bouts = new BufferedOutputStream(new FileOutputStream(
                        filePath), 1024);
            bouts.write(bContent);

            bouts.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        	// A second close after the one in the try; if the open failed, bouts is null and the
        	// resulting exception is printed.
        	try { bouts.close(); } catch (Exception e) { e.printStackTrace(); }
        }    	
    }

    public static void main(String[] args) {
    }
}
