package com.valdador.pwfl.workflow.activity;

public class DelegatedActivity {

}
