package com.valdador.pwfl.dashboard.internal.gadget.mostUsed.scheduledTask;

import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.enums.MostUsedType;

import lombok.Builder;
import lombok.Value;

/**
 * Counting key of the most used statistics: user, type and parameter (equal keys count together).
 */
@Value
@Builder
public class MostUsedKey {

    String userId;
    MostUsedType type;
    String param;

}
