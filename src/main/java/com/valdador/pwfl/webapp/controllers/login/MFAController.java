/*
 * Serves "/MFALogin.do" by loading the user whose name is held in the session and choosing the
 * second-factor login view from that user's MFA method. A user with no method set is sent to the
 * configuration page. Any other user is sent to the usage page, with the method given to the view.
 */
package com.valdador.pwfl.webapp.controllers.login;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.authorization.mfa.MFAMethod;
import com.valdador.pwfl.administration.user.security.mfa.email.MFAEmailCodeCache;
import com.valdador.pwfl.administration.user.security.mfa.email.MFAEmailService;
import com.valdador.pwfl.web.util.SessionUtils;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@AllArgsConstructor
public class MFAController {

    private static final Logger log = LoggerFactory.getLogger(MFAController.class);

    private final MFAEmailCodeCache mfaEmailCodeCache;
    private final UserFinder userFinder;
    private final MFAEmailService mfaEmailService;

    @RequestMapping(value = "/MFALogin.do")
    public String execute(final Model model) throws Exception {
        // The lookup key comes from the session, so this expects a logged-in user name to be
        // stored there already.
        final User user = userFinder.findByUserName(SessionUtils.getLoggedUserName());
        final MFAMethod mfaMethod = user.getMfaMethod();
        // A null method means the user has not configured a second factor yet.
        if (mfaMethod == null) {
            return "/users/mfa/configure2faLogin.jsp";
        } else {
            // Gives the view the method as its name() string under the "mfaMethod" key.
            model.addAttribute("mfaMethod", mfaMethod.name());
            return "/users/mfa/use2faLogin.jsp";
        }
    }

}
