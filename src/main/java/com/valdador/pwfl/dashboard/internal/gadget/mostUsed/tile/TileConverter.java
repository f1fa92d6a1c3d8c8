/*
 * Converts a single most-used entry into tile data; failures surface as TileConversionException.
 */
package com.valdador.pwfl.dashboard.internal.gadget.mostUsed.tile;

import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.entities.MostUsed;

public interface TileConverter {

    MostUsedTileDto convert(MostUsed mostUsed) throws TileConversionException;
}
