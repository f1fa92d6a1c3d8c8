package com.valdador.pwfl.workflow.archiver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface ZipArchiver {

	void archive(File source, File out) throws IOException;

	void setComment(String message);

	InputStream getCompressed(InputStream is) throws IOException;
}
