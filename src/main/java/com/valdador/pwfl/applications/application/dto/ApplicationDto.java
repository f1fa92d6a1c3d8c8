package com.valdador.pwfl.applications.application.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Aplikacja: nazwa, opis, kolejnosc i ikona (kody ikony i koloru).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ApplicationDto {

    private Long id;
    private String name;
    private String description;
    private Integer orderNo;
    private String iconName;
    private String iconColor;

}
