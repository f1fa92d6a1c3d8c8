/*
 * Static factory that maps an enum choice to a zip archiver; getArchiver uses each
 * implementation's default LEVEL._5, while getZipArchiver passes the caller's level through.
 */
package com.valdador.pwfl.workflow.archiver;

public class ArchiverFactory {
	
	public enum TYPE {
		SIMPLE_ZIP, CHECKSUM_ZIP;
	}
	public enum ZIP_TYPE{
		SIMPLE_ZIP, CHECKSUM_ZIP;
	}
	public static Archiver getArchiver(TYPE type) {
		// A null type throws NullPointerException at the switch; the default branch falls back to
		// the simple zip.
		switch (type) {
			case SIMPLE_ZIP: return new SimpleZipArchiverImpl();
			case CHECKSUM_ZIP: return new ChecksumZipArchiverImpl();
			default: return new SimpleZipArchiverImpl();
		}
	}
	public static ZipArchiver getZipArchiver(ZIP_TYPE type, ZipArchiver.LEVEL level){
		switch (type) {
			case SIMPLE_ZIP: return new SimpleZipArchiverImpl(level);
			case CHECKSUM_ZIP: return new ChecksumZipArchiverImpl(level);
			default: return new SimpleZipArchiverImpl(level);
		}
	}
}
