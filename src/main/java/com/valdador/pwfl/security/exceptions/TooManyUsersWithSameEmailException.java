/*
 * Unchecked service exception with no constructor arguments, whose message is fetched by a fixed
 * key through MessageHelper when constructed.
 */
package com.valdador.pwfl.security.exceptions;

import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.exception.ServiceException;

public class TooManyUsersWithSameEmailException extends ServiceException {

    public TooManyUsersWithSameEmailException(){
        super(MessageHelper.getMessage("W_systemie_zostalo_wykrytych_kilku_uzytkownikow_o_takim_samym_adrese_e_mail"));
    }
}
