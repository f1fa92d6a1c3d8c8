package com.valdador.pwfl.web.support.distinction.dto;

import com.valdador.pwfl.distinction.domain.Condition;

/**
 * A distinction condition as the clients and the stored table rows carry it: the same JSON as
 * {@link Condition} (comparator bean name and fields).
 */
public class ConditionDto extends Condition {
}
