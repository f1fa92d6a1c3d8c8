package com.valdador.pwfl.xpdl.builder.utils;

import java.io.StringWriter;

/**
 * A StringWriter that writes "\n" line ends only and leaves out lines holding nothing but
 * whitespace (which the JDK transformer adds between indented elements).
 */
public class LineReplacingStringWriter extends StringWriter {

    private final StringBuilder line = new StringBuilder();

    @Override
    public void write(int c) {
        if (c == '\n') {
            endLine();
        } else if (c != '\r') {
            line.append((char) c);
        }
    }

    @Override
    public void write(char[] cbuf, int off, int len) {
        for (int i = off; i < off + len; i++) {
            write(cbuf[i]);
        }
    }

    @Override
    public void write(String str, int off, int len) {
        for (int i = off; i < off + len; i++) {
            write(str.charAt(i));
        }
    }

    @Override
    public StringBuffer getBuffer() {
        flushLine();
        return super.getBuffer();
    }

    @Override
    public String toString() {
        flushLine();
        return super.toString();
    }

    @Override
    public void flush() {
        flushLine();
    }

    private void endLine() {
        if (!line.toString().isBlank()) {
            super.write(line.toString(), 0, line.length());
            super.write("\n", 0, 1);
        }
        line.setLength(0);
    }

    private void flushLine() {
        if (line.length() > 0 && !line.toString().isBlank()) {
            super.write(line.toString(), 0, line.length());
        }
        line.setLength(0);
    }
}
