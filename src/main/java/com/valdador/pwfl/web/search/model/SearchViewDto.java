/*
 * Mutable holder pairing a search form model with display and selection flags and an access level,
 * exposed through Lombok accessors and both constructors.
 */
package com.valdador.pwfl.web.search.model;

import com.valdador.pwfl.view.ViewAccessLevel;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class SearchViewDto {

  /**
   * The fields are package-private, so classes in this package can also read them directly.
   */
  SearchFormModelDto searchFormModelDto;
  boolean showVariables;
  ViewAccessLevel viewType;
  boolean showSearchResultOnResult;
  boolean acceptManyTasks;
  boolean acceptFromAllPages;
  boolean showFormOnResult;
  boolean showOnlyLatestActivityDetails;
  boolean enableDocumentZipExport;
}
