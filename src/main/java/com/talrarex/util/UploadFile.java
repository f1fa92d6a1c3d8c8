package com.talrarex.util;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.archiver.ArchiverFactory;
import com.valdador.pwfl.workflow.archiver.ZipArchiver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * The class for upload files
 *
 */
public class UploadFile {
    
    /**
	 * The logger
	 */
	private Logger log = Logger.getLogger(UploadFile.class);
    /**
     * The uploaded file
     */
	private File file;
    /**
     * The document class directory
     */
	private File documentClassDir;
    /**
     * The document class path
     */
    private String fullDirPath;
    
    /**
     * The information about compressing
     */
    String isCompressed;
    
    public String getFullDirPath() {
		return fullDirPath;
	}

	public void setFullDirPath(String fullDirPath) {
		this.fullDirPath = fullDirPath;
	}

    long bytesReaded = 0;
    
    /**
     * The constructor
     * @param filename the filename
     * @param docclass the document class
     * @throws IOException
     */
    public UploadFile(String filename, long docclass) throws IOException {
            DocumentClassService dcs = ServiceFactory.getDocumentClassService();
            fullDirPath = dcs.getFullPathForDocClass(docclass);
            documentClassDir = dcs.getDocumentClassDirectory(docclass);
            DocumentClass docClassTable = dcs.get(docclass);
            
            //Sprawdzam czy kompresowac
            isCompressed = String.valueOf(docClassTable.isCompressing());
            
            // Utworz plik tymczasowy w formacie: IMG<liczba>.ext (ext - rozszerzenie z nazwy filename)
            // bedziemy zapisywac orginalny plik na dysk
            String[] splittedFilename = filename.split("[.]");
            file = File.createTempFile("IMG", "." + splittedFilename[splittedFilename.length - 1] , documentClassDir);
            log.info("Nazwa pliku: " + file.getName());
            log.info("Ściezka: " + file.getPath());
            
    }
    
    /**
     * The main method to upload file
     * @param is - the input stream
     * @throws IOException
     */
    public void upload( InputStream is ) throws IOException {
            log.info("Rozpoczynam upload pliku");
            writeToDisc(is);
            log.info("Zakończono upload");
            
    }
    
    /**
     * Write the file to the disc
     * @param is - the input stream
     * @throws IOException
     */
    private void writeToDisc( InputStream is ) throws IOException {

    	FileOutputStream fos = null;
    	try {
	    	fos = new FileOutputStream(file);

	        int bytesRead;
	        byte[] buffer;
	        buffer = new byte[getUploadBufferSize()];

	        bytesRead = 0;
	        buffer = new byte[getUploadBufferSize()];
	        
	        // Copies in 256 KB chunks until end of stream; bytesReaded keeps adding across calls
	        // and is never reset.
	        while ((bytesRead = is.read(buffer, 0, getUploadBufferSize())) != -1) {
	            fos.write(buffer, 0, bytesRead);//zapis nowej czesci pliku
	            bytesReaded += bytesRead;
	        }
    	} finally {
    		// The stream is closed before compression so the archiver reads a complete file.
    		if (fos != null) {
    			fos.close();
    		}
    	}

        //kompresja zapisanego pliku
        if(isCompressed.equals("true")){
        	writeCompressedToDisk();
        }

    }

    private void writeCompressedToDisk() throws FileNotFoundException,
			IOException {
		// The archive is written next to the original as name.zip; the original is then deleted
		// and file points to the archive, so getFileName returns the .zip name.
		File target = new File(documentClassDir.getAbsolutePath(),file.getName()+".zip");
        ZipArchiver za = ArchiverFactory.getZipArchiver(ArchiverFactory.ZIP_TYPE.SIMPLE_ZIP, ZipArchiver.LEVEL._9);
        za.archive(file,target);
        file.delete();
        file = target;
	}
    
    private int getUploadBufferSize() {
    	return 256*1024;
    }

    /**
     * Get the filename
     * @return the file name
     */
    public String getFileName() {
        return file.getName();
    }
    
    
    
}
