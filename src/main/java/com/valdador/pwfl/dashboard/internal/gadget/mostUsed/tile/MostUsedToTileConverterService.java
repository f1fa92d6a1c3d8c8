/*
 * Turns a MostUsed entry into tile data by picking one of eight injected converters according to
 * the entry's type. Each converter gets the entry unchanged, and its result or its
 * TileConversionException passes straight to the caller. The service holds no state beyond these
 * field-injected converters.
 */
package com.valdador.pwfl.dashboard.internal.gadget.mostUsed.tile;

import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.entities.MostUsed;
import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.tile.converters.ArchiveTileConverter;
import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.tile.converters.CreateProcessTileConverter;
import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.tile.converters.DocumentClassesTileConverter;
import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.tile.converters.LinksTileConverter;
import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.tile.converters.OpenUserActivitiesTileConverter;
import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.tile.converters.ProcessTabTileConverter;
import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.tile.converters.ViewTileConverter;
import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.tile.converters.ViewsTileConverter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MostUsedToTileConverterService {

    @Autowired
    private ViewTileConverter viewTileConverter;
    @Autowired
    private CreateProcessTileConverter createProcessTileConverter;
    @Autowired
    private OpenUserActivitiesTileConverter openUserActivitiesTileConverter;
    @Autowired
    private ProcessTabTileConverter processTabTileConverter;
    @Autowired
    private ArchiveTileConverter archiveTileConverter;
    @Autowired
    private DocumentClassesTileConverter documentClassesTileConverter;
    @Autowired
    private LinksTileConverter linksTileConverter;
    @Autowired
    private ViewsTileConverter viewsTileConverter;

    /**
     * Dispatch is by enum constant, so a new MostUsedType needs a case and a converter field here.
     * A type without a case reaches default and fails with TileConversionException, and a null
     * type makes the switch throw NullPointerException before any case is tried.
     */
    public MostUsedTileDto convert(MostUsed mostUsed) throws TileConversionException {
        switch (mostUsed.getType()) {
            case RUN_VIEW:
                return viewTileConverter.convert(mostUsed);
            case CREATE_PROCESS:
                return createProcessTileConverter.convert(mostUsed);
            case OPEN_USER_ACTIVITIES:
                return openUserActivitiesTileConverter.convert(mostUsed);
            case PROCESS_TAB:
                return processTabTileConverter.convert(mostUsed);
            case OPEN_ARCHIVE:
                return archiveTileConverter.convert(mostUsed);
            case OPEN_DOCUMENT_CLASSES:
                return documentClassesTileConverter.convert(mostUsed);
            case OPEN_LINKS:
                return linksTileConverter.convert(mostUsed);
            case OPEN_VIEWS:
                return viewsTileConverter.convert(mostUsed);
            // Because the exception is checked, callers must handle entries that cannot be
            // converted. The message does not include the type, so the entry's type is lost unless
            // the caller records it.
            default:
                throw new TileConversionException("Nie znaleziono konwertera");
        }
    }
}
