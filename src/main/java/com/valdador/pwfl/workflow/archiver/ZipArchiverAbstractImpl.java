package com.valdador.pwfl.workflow.archiver;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

public abstract  class ZipArchiverAbstractImpl implements ZipArchiver{
	
	private static Logger log = Logger.getLogger(ZipArchiverAbstractImpl.class);
	
	protected static final int BUFFER = 2048;
	
	// Strumienie zapisu
	protected FileOutputStream dest;
	protected ZipOutputStream out;
	// Strumień odczytu
	protected BufferedInputStream entryStream; 
	
	// Ścieżka bazowa - wykorzystywana do odfiltrowania niepotrzebnych katalogów
	protected String basePath;
	
	// Poziom kompresji
	protected LEVEL compresionLevel;
	
	// Komentarz
	protected String message;
	
	/**
	 * Dodanie strumieni zapisu i odczytu
	 */
	protected abstract void makeStreams(File out) throws FileNotFoundException;
	
	/**
	 * Archiwizacja, jeśli pojedynczy plik - ustawiany jest jako zapisany do strumeni
	 * Kompresja bezpośrednio przez ZipOutputStream
	 */
	@Override
	public void archive(File source, File out) throws IOException{
		
		if(!out.exists()){
			out.createNewFile();
		}
		// Mapowanie ścieżki absolutne na katalog docelowy
		basePath = source.isDirectory() ? source.getAbsolutePath() : source.getAbsoluteFile().getParent();
		
		// Strumienie wejścia i wyjścia
		makeStreams(out);
		try {
		
		setMethod();
		
		if(this.message != null){
			this.out.setComment(message);
		}

		// Sprawdzenie czy przychodzi zwykły plik czy katalog
		if(source.isDirectory())
			archiveDir(source);
		else
			archiveFile(source);
		
		
		
		} finally {
			this.out.close();
		}
	}
	
	private void setMethod(){
		if(compresionLevel != LEVEL._0){
			out.setMethod(ZipOutputStream.DEFLATED);
		}else{
			out.setMethod(ZipOutputStream.STORED);
		}
	}
	
	/**
	 * Archiwizacja katalogów - wywołuje rekurencyjnie
	 * 
	 * Jeśli aktualny Plik okaże się katalogiem - ponowne wywołanie
	 * Jeśli plikiem - archiwizacja
	 */
	private void archiveDir(File file) throws IOException{
		
		// Warunek tyle niepotrzebny, ponieważ funkcja powinna być wywołana tylko z listy katalogów
		// Niemniej dodane profilaktycznie
		if(file.isFile()){
			log.info("Ignoruję zwykły plik: "+file.getAbsolutePath());
		}
		
		for(File f: file.listFiles()){
			if(f.isDirectory())
				archiveDir(f);
			else
				archiveFile(f);
		}
	}
	
	/**
	 * Archiwizacja pliku
	 * 
	 * Filtrowanie ścieżki do, usuwanie niepotrzebnych fragmentów typu: Pipeline.gdb/PROCES.spu
	 * AbsolutePath: x/y/z/0112/Pipeline.gdb/PROCES.spu
	 * Target: Pipeline.gdb/PROCES.spu
	 */
	private void archiveFile(File file) throws IOException{
		
		// Utworzenie wpisu poprzez wyfiltrowanie basePath z AbsoulePath()
		String targetFilePath = file.getAbsolutePath().replace(basePath, "");
		
		// Utworzenie Streamu
		byte data[] = new byte[BUFFER];
		
		FileInputStream fi = new FileInputStream(file);
        entryStream = new BufferedInputStream(fi, BUFFER);
        try {
        
        ZipEntry entry = new ZipEntry(targetFilePath);
        if(compresionLevel == LEVEL._0){
            setStoredAttributes(entry, file);
        }
        out.putNextEntry(entry);
        
        
        int count;
        while ((count = entryStream.read(data, 0, BUFFER)) != -1) { 
           out.write(data, 0, count);
        }
        
        } finally {
            entryStream.close();
        }
		
	}
	
	
	
	private void setStoredAttributes(ZipEntry entry, File file) throws IOException{
		CRC32 crc = new CRC32();
		byte data[] = new byte[BUFFER];
		long size = 0;
		InputStream in = new FileInputStream(file);
		try {
			int count;
			while ((count = in.read(data, 0, BUFFER)) != -1) {
				crc.update(data, 0, count);
				size += count;
			}
		} finally {
			in.close();
		}
		entry.setSize(size);
		entry.setCompressedSize(size);
		entry.setCrc(crc.getValue());
	}
	
	@Override
	public void setComment(String message) {
		this.message = message;	
	}

	@Override
	public InputStream getCompressed(InputStream is) throws IOException {
		byte data[] = new byte[BUFFER];
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		this.out = new ZipOutputStream(bos);
		
	    
		entryStream = new BufferedInputStream(is, BUFFER);
        
        ZipEntry entry = new ZipEntry("");
        out.putNextEntry(entry);
        
        int count;
        while ((count = entryStream.read(data, 0, BUFFER)) != -1) { 
           out.write(data, 0, count);
        }
        
        entryStream.close();
        out.closeEntry();
        out.close();
        
        return new ByteArrayInputStream(bos.toByteArray());
		
	}

}
