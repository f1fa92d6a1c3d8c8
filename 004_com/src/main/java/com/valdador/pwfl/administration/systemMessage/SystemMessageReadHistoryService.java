package com.valdador.pwfl.administration.systemMessage;


public interface SystemMessageReadHistoryService {

}
