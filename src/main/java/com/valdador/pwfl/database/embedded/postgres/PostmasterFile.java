/*
 * Reads the host and port that a running server wrote into postmaster.pid in its data directory.
 * parse returns null when the file is absent, which EmbeddedDatabase treats as a failed start.
 */
package com.valdador.pwfl.database.embedded.postgres;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class PostmasterFile {

	private String host;
	private int port;
	/**
	 * Zero-based line indices: the port is on the fourth line and the listen host on the sixth.
	 */
	private static final int HOST_LINE = 5;
	private static final int PORT_LINE = 3;


	public PostmasterFile(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}



	public static PostmasterFile parse(Path dataDirectory) {
		File postmaster = new File(dataDirectory.toFile(), "postmaster.pid");
		if (!postmaster.exists()) return null;
		try {
			List<String> content = FileUtils.readLines(postmaster, StandardCharsets.UTF_8);
			return new PostmasterFile(content.get(HOST_LINE), Integer.parseInt(content.get(PORT_LINE)));
		} catch (Exception e) {
			// A file with too few lines or a non-numeric port ends up here, wrapped with its
			// cause.
			throw new IllegalStateException("Error parsing 'postmaster.pid'", e);
		}
	}

}
