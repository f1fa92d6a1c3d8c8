/*
 * Marker service type with no methods, implemented by the native library importer.
 */
package com.valdador.pwfl.nativelib;

public interface NativeLibService {
}
