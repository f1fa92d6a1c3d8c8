package com.valdador.pwfl.microsoft.graph.sharepoint;

import java.time.OffsetDateTime;

/**
 * A single hit returned by the Microsoft Graph Search API for {@code driveItem} entities
 * in the SharePoint scope.
 *
 * @param id                   Id of the hit item.
 * @param name                 File or folder name.
 * @param webUrl               Web URL of the item on SharePoint.
 * @param folder               {@code true} when the hit resource is a folder.
 * @param parentId             Drive item id of the parent folder when known, else {@code null}.
 * @param driveId              Drive that contains the item.
 * @param lastModifiedDateTime Last-modified timestamp, else {@code null}.
 * @param lastModifiedByUser   Last modifier display name, else {@code null}.
 */
public record SharePointSearchHit(
        String id,
        String name,
        String webUrl,
        boolean folder,
        String parentId,
        String driveId,
        OffsetDateTime lastModifiedDateTime,
        String lastModifiedByUser
) {
}
