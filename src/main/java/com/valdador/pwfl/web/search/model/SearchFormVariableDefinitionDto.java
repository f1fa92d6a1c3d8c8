/*
 * Mutable definition of one searchable variable, with Lombok getters and setters.
 */
package com.valdador.pwfl.web.search.model;

import com.valdador.pwfl.search.results.AdvanceSearchVariableType;

import java.util.LinkedList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SearchFormVariableDefinitionDto {
  private String id;
  private String name;
  private String rawType;
  private String rawSubType;
  private AdvanceSearchVariableType extendedType;
  /**
   * The boxed flags start as false rather than null, and comboValues starts empty, though the
   * setters can still store null.
   */
  private Boolean isComboType = false;
  private List<String> comboValues = new LinkedList<>();
  private Boolean isArray = false;
}
