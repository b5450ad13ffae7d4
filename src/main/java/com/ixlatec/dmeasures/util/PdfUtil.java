/*
 * Concatenates several PDF files into one output file, copying every page of each input, in array
 * order, through a single PdfCopy writer. Each input gets its own reader, which is freed and
 * closed once its pages are copied. On success the closed document is returned; any failure is
 * logged and yields null.
 */
package com.ixlatec.dmeasures.util;

import com.ixlatec.dmeasures.Log;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class PdfUtil{

	public static Document mergeFiles(File out, File[] files){
		FileOutputStream outStream = null;
		try {
			Document document = new Document();
	        PdfCopy copy = new PdfCopy(document, outStream = new FileOutputStream(out));
	        document.open();
	
	        for(int i = 0; i < files.length; i++){
	            FileInputStream in = new FileInputStream(files[i]);
	            PdfReader reader = new PdfReader(in);
	            // The reader has read the whole file into memory.
	            in.close();
	
	            int n = reader.getNumberOfPages();
	
	            // PdfReader numbers pages from 1, so the pre-increment turns counter values 0..n-1
	            // into pages 1..n; with n = 3 it copies pages 1, 2 and 3.
	            for(int pageNumber = 0; pageNumber < n;){
	                copy.addPage(copy.getImportedPage(reader, ++pageNumber));
	            }
	            	copy.freeReader(reader);
	            	reader.close();
	        }
	        document.close();
	        return document;
		} catch (IOException e){
			e.printStackTrace();
			Log.e(e.getMessage(), e);
		} catch (DocumentException e){
			e.printStackTrace();
			Log.e(e.getMessage(), e);
		} catch (Exception e){
			e.printStackTrace();
			Log.e(e.getMessage(), e);
		} finally {
			// Already closed with the document, unless a failure came first.
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {}
			}
		}
		return null;
	}
}
