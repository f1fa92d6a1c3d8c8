/*
 * Pairs one Graph access probe with message keys for its results.
 */
package com.valdador.pwfl.microsoft.graph;

import java.util.function.Supplier;

record PermissionTest(Supplier<Boolean> testAction, String successMsgKey, String errorMsgKey) {

}
