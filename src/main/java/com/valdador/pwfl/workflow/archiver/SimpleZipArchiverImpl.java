/*
 * Zip archiver that writes a buffered ZipOutputStream straight to the target file, using LEVEL._5
 * unless a level is given.
 */
package com.valdador.pwfl.workflow.archiver;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.zip.ZipOutputStream;

final class SimpleZipArchiverImpl extends ZipArchiverAbstractImpl {
	
	SimpleZipArchiverImpl(){
		this(LEVEL._5);
	}
	SimpleZipArchiverImpl(LEVEL ompresionLevel){
		this.compresionLevel = ompresionLevel;
	}

	@Override
	protected void makeStreams(File target) throws FileNotFoundException {
		dest = new FileOutputStream(target);
		out = new ZipOutputStream(new BufferedOutputStream(dest));
		// Set before any entry is written, so the level covers every entry of the archive.
		out.setLevel(compresionLevel.lvl);	
	}
	

}
