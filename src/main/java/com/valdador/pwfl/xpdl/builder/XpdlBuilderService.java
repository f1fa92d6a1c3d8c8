/*
 * Declares one operation that turns a process-map Package into a String.
 */
package com.valdador.pwfl.xpdl.builder;

public interface XpdlBuilderService {
    String buildBy(com.valdador.pwfl.workflow.process.map.Package pkg);
}
