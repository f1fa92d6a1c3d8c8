package com.valdador.pwfl.administration.user;

import lombok.Builder;
import lombok.Getter;

/**
 * An extra "transfer to user" choice a DeactivationHook adds to the deactivation window; the
 * chosen user comes back in Deactivation.getExtraTransfers() under this id.
 */
@Getter
@Builder
public class ExtraTransfer {

    private final String id;

    private final String text;
}
