package com.valdador.pwfl.workflow.activity;

public class FinishedUserActivity {

}
