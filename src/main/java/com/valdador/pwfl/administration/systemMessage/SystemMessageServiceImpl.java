/*
 * Administers system messages and prepares them for display. Saves and updates first pass through
 * validate, which requires a non-blank message of at most 4000 characters and a start date, plus a
 * finish date later than the start when one is given. Messages fetched for a user from the DAO
 * become DTOs whose HTML body is cleaned against a Jsoup safelist built once in the constructor.
 * Lookups by id throw a not-found exception instead of returning null, and updateSystemMessage
 * builds on that lookup.
 */
package com.valdador.pwfl.administration.systemMessage;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.exception.EmptyPropertyException;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@Provides(SystemMessageService.class)
public class SystemMessageServiceImpl extends EditableServiceImpl<SystemMessage, Long, SystemMessageDao> implements SystemMessageService {

    /**
     * Built in the constructor and only read afterwards, so every sanitized message is checked
     * against the same rules.
     */
    private final Safelist safelist;

    @Autowired
    public void setDao(SystemMessageDao dao) {
        this.dao = dao;
    }

    @Autowired
    private UserGroupFinder userGroupFinder;

    @Autowired
    private MessageHelperBean messageHelperBean;

    public SystemMessageServiceImpl() {
        // Starts from Jsoup's relaxed safelist and adds the video, source, center and track tags
        // with their media attributes. Link href values are limited to the http and https
        // protocols, and links may carry a target attribute.
        Safelist safelist = Safelist.relaxed()
            .addTags("video", "source", "center", "track")
            .addAttributes("video", "width", "controls", "autoplay")
            .addAttributes("source", "src", "type")
            .addAttributes("track", "src", "label", "kind", "srclang", "default")
            .addAttributes("a", "href", "target")
            .addProtocols("a", "href", "http", "https");
        List<String> safeTags = Arrays.asList(
            "a", "b", "blockquote", "br", "caption", "cite", "code", "col",
            "colgroup", "dd", "div", "dl", "dt", "em", "h1", "h2", "h3", "h4",
            "h5", "h6", "i", "img", "li", "ol", "p", "pre", "q", "small", "span",
            "strike", "strong", "sub", "sup", "table", "tbody", "td", "tfoot", "th",
            "thead", "tr", "u", "ul", "video", "source", "center", "track"
        );
        // Allows an inline style attribute on every listed tag, including the media tags added
        // above. Tags outside this list keep their safelist attributes but get no style.
        for (String safeTag : safeTags) {
            safelist.addAttributes(safeTag, "style");
        }
        this.safelist = safelist;
    }

    /**
     * Pages over all system messages with no filter. The start, the limit, the sort column and the
     * direction are passed unchanged to getCountedResult.
     */
    public CountedResult<SystemMessage> getSystemMessages(
            Integer start,
            Integer limit,
            String orderBy,
            SortDirection orderDirection) {

        return getCountedResult(
            DetachedCriteria.forClass(SystemMessage.class),
            new Sorter(orderBy, orderDirection),
            start,
            limit);
    }

    /**
     * Maps each entity to a DTO holding the id, the type and the sanitized text. Group and date
     * fields are not carried over.
     */
    public List<SystemMessageDto> getNewSystemMessagesForUser(String userName, boolean afterLogin) {
        List<SystemMessage> systemMessages = dao.getNewSystemMessagesForUser(userName, afterLogin);

        return systemMessages.stream()
            .map(systemMessage -> SystemMessageDto.builder()
                .id(systemMessage.getId())
                .message(sanitizeMessage(systemMessage.getMessage(), systemMessage.getMessageType()))
                .messageType(systemMessage.getMessageType())
                .build())
            .collect(Collectors.toList());
    }

    @Override
    public SystemMessage get(Long id) {
        SystemMessage systemMessage = dao.get(id);
        // A missing id raises SystemMessageNotFoundException with a localized text that includes
        // the id, so callers never receive null.
        if (systemMessage == null) {
            throw new SystemMessageNotFoundException(messageHelperBean.getMessage("Nie_znaleziono_komunikatu_o_podanym_id", id));
        }
        return systemMessage;
    }

    @Override
    public Long save(SystemMessage systemMessage) {
        validate(systemMessage);
        return dao.save(systemMessage);
    }

    /**
     * A null message becomes an empty string. Otherwise Jsoup strips every tag and attribute
     * outside the safelist. The message type does not change the result.
     */
    public String sanitizeMessage(String message, SystemMessageType messageType) {
        if (message == null) {
            return "";
        }
        return Jsoup.clean(message, safelist);
    }

    public void validate(SystemMessage systemMessage) {
        if (StringUtils.isBlank(systemMessage.getMessage())) {
            throw new EmptyPropertyException(messageHelperBean.getMessage("Wiadomosc"));
        }
        // Length is counted in Java chars: 4000 passes and 4001 is rejected.
        if (systemMessage.getMessage().length() > 4000) {
            throw new ServiceException(messageHelperBean.getMessage("Przekroczono_limit_znakow", 4000));
        }
        if (systemMessage.getStartDate() == null) {
            throw new EmptyPropertyException(messageHelperBean.getMessage("Data_rozpoczecia"));
        }
        // The finish date may be null for an open-ended message. If it is set, it must be strictly
        // later than the start, so a finish equal to the start is rejected.
        if (systemMessage.getFinishDate() != null && !systemMessage.getFinishDate().after(systemMessage.getStartDate())) {
            throw new ServiceException(messageHelperBean.getMessage("Data_zakonczenia_musi_byc_pozniejsza_niz_data_rozpoczecia"));
        }
    }

    public SystemMessage updateSystemMessage(Long id, SystemMessage systemMessage) {
        // Validation runs before the lookup, so invalid input fails without loading the stored
        // entity. An unknown id then fails through get.
        validate(systemMessage);

        SystemMessage savedSystemMessage = get(id);

        // Copies the dates, groups, afterLogin and enabled values from the incoming object onto
        // the loaded entity. The entity is then written with dao.update and returned.
        savedSystemMessage.setStartDate(systemMessage.getStartDate());
        savedSystemMessage.setFinishDate(systemMessage.getFinishDate());
        savedSystemMessage.setGroups(systemMessage.getGroups());
        savedSystemMessage.setAfterLogin(systemMessage.isAfterLogin());
        savedSystemMessage.setEnabled(systemMessage.isEnabled());

        dao.update(savedSystemMessage);

        return savedSystemMessage;
    }

}
