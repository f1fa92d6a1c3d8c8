package com.valdador.pwfl.administration.systemMessage;


public interface SystemMessageService {

    SystemMessage get(Long id);

    Long save(SystemMessage systemMessage);

    void validate(SystemMessage systemMessage);
}
