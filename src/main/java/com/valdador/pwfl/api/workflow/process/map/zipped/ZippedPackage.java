package com.valdador.pwfl.api.workflow.process.map.zipped;

import com.valdador.pwfl.api.workflow.process.map.Package;
import com.valdador.pwfl.api.workflow.process.map.element.PackageElement;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A package model together with its map layout.
 */
@Getter
@AllArgsConstructor
public class ZippedPackage {

    private final Package model;
    private final PackageElement element;
}
