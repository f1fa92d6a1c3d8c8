/*
 * Wraps a CustomFile as a ComponentFile, delegating stream opening and size to it and taking a
 * snapshot of its name at construction.
 */
package com.valdador.pwfl.customfile;

import java.io.InputStream;

import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
public class ComponentFileImpl implements ComponentFile {

    private String fileName;
    private CustomFile file;

    /**
     * The name is copied once, so later changes to the wrapped file's name are not seen through
     * getFileName. The file must be non-null because its name is read here.
     */
    public ComponentFileImpl(CustomFile file) {
        this.file = file;
        this.fileName = file.getFileName();
    }

    @Override
    public InputStream openInputStream() {
        return file.openInputStream();
    }

    public long getFileSize() {
        return file.getFileSize();
    }

    @Override
    public String toString() {
        // For example, id 7 and name a.txt give "[7] a.txt".
        return String.format("[%s] %s", file.getId(), file.getFileName());
    }

}
