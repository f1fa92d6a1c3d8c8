/*
 * Converts byte arrays to and from GZIP form entirely in memory. Any IOException is rethrown
 * unchecked, so callers need no throws clause.
 */
package com.valdador.pwfl.xpdl.packages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import lombok.Lombok;
import org.apache.commons.io.IOUtils;

public class ByteCompressor {

    public static byte[] compress(byte[] value){
        try(ByteArrayOutputStream baos = new ByteArrayOutputStream(); GZIPOutputStream gzipOutputStream = new GZIPOutputStream(baos)){
            gzipOutputStream.write(value);
            // Closing here writes the GZIP trailer into baos before it is read, so the returned
            // bytes are complete. The later close from try-with-resources adds nothing.
            gzipOutputStream.close();
            return baos.toByteArray();
        }
        catch (IOException exception){
            throw Lombok.sneakyThrow(exception);
        }
    }

    public static byte[] uncompress(byte[] value){
        try(GZIPInputStream gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(value))){
            // Reads to the end of the GZIP stream. Input that is not GZIP data fails in the
            // constructor and is rethrown unchecked.
            return IOUtils.toByteArray(gzipInputStream);
        } catch (IOException exception) {
            throw Lombok.sneakyThrow(exception);
        }
    }

}
