package com.valdador.pwfl.xpdl.builder.utils;

import java.io.StringWriter;

/**
 * A StringWriter whose text, when read (getBuffer, toString), has "\n" line ends only and no lines
 * holding nothing but whitespace (which the JDK transformer adds between indented elements).
 */
public class LineReplacingStringWriter extends StringWriter {

    @Override
    public StringBuffer getBuffer() {
        replaceLines();
        return super.getBuffer();
    }

    @Override
    public String toString() {
        replaceLines();
        return super.toString();
    }

    private void replaceLines() {
        StringBuffer buffer = super.getBuffer();
        StringBuilder result = new StringBuilder(buffer.length());
        for (String line : buffer.toString().replace("\r\n", "\n").split("\n")) {
            if (!line.isBlank()) {
                result.append(line).append('\n');
            }
        }
        buffer.setLength(0);
        buffer.append(result);
    }
}
