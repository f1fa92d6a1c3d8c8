/*
 * Flattens a file version into a plain DTO holding its file id, version number, state, check-out
 * user and check-out date as text.
 */
package com.valdador.pwfl.archive.document.dto;

import com.valdador.pwfl.archive.WfFileVersion;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class FileVersionDto {

    private Long fileId;
    private int version;
    private WfFileVersion.State state;
    private String checkOutUserUsername;
    private String checkOutDate;

    /**
     * The state is parsed with Enum.valueOf, so a state string that names no constant throws
     * IllegalArgumentException. A null check-out date stays null, and any other value is converted
     * with String.valueOf.
     */
    public static FileVersionDto from(WfFileVersion wfFileVersion) {

        return FileVersionDto.builder()
                .fileId(wfFileVersion.getFile()
                        .getId())
                .version(wfFileVersion.getVersion())
                .checkOutUserUsername(wfFileVersion.getCheckOutUserName())
                .state(WfFileVersion.State.valueOf(wfFileVersion.getState()))
                .checkOutDate(
                        Optional.ofNullable(wfFileVersion.getCheckOutDate())
                                .map(String::valueOf)
                                .orElse(null)
                )
                .build();
    }
}
