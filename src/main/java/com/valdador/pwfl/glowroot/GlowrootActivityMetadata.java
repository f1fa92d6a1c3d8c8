/*
 * Read-only value, exposed through getters only, that holds the five identifiers describing a
 * workflow activity for traces; any field the builder leaves unset stays GlowrootHelper.UNKNOWN.
 */
package com.valdador.pwfl.glowroot;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Builder(builderClassName = "Builder")
@Getter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"packageId", "processDefId", "processId", "activityDefId", "activityId"})))
public class GlowrootActivityMetadata {
    
    // Builder.Default keeps each initializer for builder-made instances; without it the builder
    // would leave unset fields null.
    @lombok.Builder.Default
    private String packageId = GlowrootHelper.UNKNOWN;
    
    @lombok.Builder.Default
    private String processDefId = GlowrootHelper.UNKNOWN;
    
    @lombok.Builder.Default
    private String processId = GlowrootHelper.UNKNOWN;
    
    @lombok.Builder.Default
    private String activityDefId = GlowrootHelper.UNKNOWN;
    
    @lombok.Builder.Default
    private String activityId = GlowrootHelper.UNKNOWN;

}
