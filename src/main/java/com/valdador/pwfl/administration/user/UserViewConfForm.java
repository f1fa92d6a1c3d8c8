/*
 * Struts ActionForm that carries a user's view-configuration inputs, with Lombok generating a
 * getter and setter for each field.
 */
package com.valdador.pwfl.administration.user;

import lombok.Getter;
import lombok.Setter;

import org.apache.struts.action.ActionForm;

public class UserViewConfForm extends ActionForm {
    @Getter
    @Setter
    private String pageSize;
    @Getter
    @Setter
    private String language;
    @Getter
    @Setter
    private String viewDocument;
    @Getter
    @Setter
    private String defaultViewName;
    @Getter
    @Setter
    private String defaultView;
    @Getter
    @Setter
    private String notifs;
    @Getter
    @Setter
    private String blockChangeNotifs;
    @Getter
    @Setter
    private String emails;
    @Getter
    @Setter
    private String resourceName;
    @Getter
    @Setter
    private String isGroup;
    /**
     * globalChange is the only boolean field; all the others hold the raw submitted strings, so a
     * value such as pageSize still has to be parsed by whatever reads the form.
     */
    @Getter
    @Setter
    private boolean globalChange;
    @Getter
    @Setter
    private String taskAvatar;
    @Getter
    @Setter
    private String viewAvatar;
    @Getter
    @Setter
    private String template;
    @Getter
    @Setter
    private String compactTemplate;
}
