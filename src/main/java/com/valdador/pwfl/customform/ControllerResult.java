package com.valdador.pwfl.customform;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Result of a controller action: whether it succeeded.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ControllerResult {

    private boolean success;
}
