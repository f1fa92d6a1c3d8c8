package com.valdador.pwfl.workflow.activity;


public interface ActivityTranslationDao {

}
