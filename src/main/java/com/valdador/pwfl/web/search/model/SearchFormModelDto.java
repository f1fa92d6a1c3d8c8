/*
 * Mutable search-form state made of four sub-models plus a dynamic-view flag; Lombok generates
 * accessors, equality and a builder, and clone uses that builder to assemble a new instance from a
 * clone of each sub-model.
 */
package com.valdador.pwfl.web.search.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SearchFormModelDto implements Serializable, Cloneable {

  private ActivityDetailsSearchModelDto activityDetailsSearchModel;
  private ExtrasSearchModelDto extrasSearchModel;
  private ProcessDetailsSearchModelDto processDetailsSearchModel;
  private ProcessVariablesSearchModelDto processVariablesSearchModel;
  private boolean dynamicView;

  /**
   * Every sub-model must be non-null, since each is dereferenced to clone it; the primitive
   * dynamicView flag is copied by value.
   */
  @Override
  public SearchFormModelDto clone() throws CloneNotSupportedException {
    return SearchFormModelDto
        .builder()
        .activityDetailsSearchModel(activityDetailsSearchModel.clone())
        .extrasSearchModel(extrasSearchModel.clone())
        .processDetailsSearchModel(processDetailsSearchModel.clone())
        .processVariablesSearchModel(processVariablesSearchModel.clone())
        .dynamicView(dynamicView)
        .build();
  }
}
