package com.valdador.pwfl.workflow.process;


public interface ProcessTranslationDao {

}
