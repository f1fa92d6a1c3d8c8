package com.valdador.pwfl.workflow.archiver;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.WfFile;

import java.io.IOException;
import java.io.InputStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.poi.util.IOUtils;

/**
 * Manager służący do kompresji i dekompresji plików
 */
@Slf4j
public class ZipArchiverManager {

	/**
	 * Kompresuje plik, jeżeli klasa dokumentów wymaga jego kompresji
	 * @param inputStream
	 * @param documentClass
	 * @param file
	 * @throws IOException 
	 */
	public static InputStream compress(InputStream inputStream, DocumentClass documentClass, WfFile file) throws IOException{
		if(documentClass.isCompressing()){
			log.info("Compress file {}", file.getId());
			ZipArchiver zipArchiver = ArchiverFactory.getZipArchiver(ArchiverFactory.ZIP_TYPE.SIMPLE_ZIP, ZipArchiver.LEVEL._9);
			InputStream compressedInputStream = zipArchiver.getCompressed(inputStream);
			file.setCompressed(true);
			IOUtils.closeQuietly(inputStream);
			return compressedInputStream;
		}
		file.setCompressed(false);
		return inputStream;
	}
	
	/**
	 * Dekompresuje plik, jeżeli dokument jest skompresowany
	 * @param inputStream
	 * @param file
	 * @throws IOException 
	 */
	public static InputStream uncompress(InputStream inputStream, WfFile file) throws IOException{
		if(file.isCompressed()){
			ZipUnarchiver zu = new ZipUnarchiver();
			final InputStream uncompressedIs = zu.getUncompressed(inputStream);
			IOUtils.closeQuietly(inputStream);
			return uncompressedIs;
		}
		return inputStream;
	}
	
	/**
	 * Kompresuje plik
	 * @throws IOException 
	 */
	public static InputStream compress(InputStream inputStream, WfFile file) throws IOException{
		log.info("Compress file {}", file.getId());
		ZipArchiver zipArchiver = ArchiverFactory.getZipArchiver(ArchiverFactory.ZIP_TYPE.SIMPLE_ZIP, ZipArchiver.LEVEL._9);
		final InputStream compressedIs = zipArchiver.getCompressed(inputStream);
		IOUtils.closeQuietly(inputStream);
		return compressedIs;
	}
}
