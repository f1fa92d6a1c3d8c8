package com.valdador.pwfl.workflow.process;

public class ProcessTranslationTable {

}
