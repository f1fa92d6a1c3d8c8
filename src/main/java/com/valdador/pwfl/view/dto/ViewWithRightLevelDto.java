package com.valdador.pwfl.view.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * A search view with the right the current user has to it.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class ViewWithRightLevelDto extends ViewDto {

	private ViewRightLevel viewRightLevel;
}
