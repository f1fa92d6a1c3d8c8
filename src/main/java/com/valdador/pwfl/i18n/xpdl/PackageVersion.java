package com.valdador.pwfl.i18n.xpdl;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Wersja pakietu XPDL (identyfikator pakietu i numer wersji) z data jej eksportu.
 */
@Getter
@Setter
public class PackageVersion {

	private String id;

	private Long version;

	private Date exportDate;
}
