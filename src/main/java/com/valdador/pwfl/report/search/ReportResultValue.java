/*
 * Wraps a single report cell as a string, with Lombok generating accessors, builder and
 * constructors.
 */
package com.valdador.pwfl.report.search;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ReportResultValue {

    private String value;

}
