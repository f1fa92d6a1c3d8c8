/*
 * Converts users to export DTOs and back. Export carries the profile fields and flags, masks the
 * password, and adds the user's groups and positions as minimal reference entries, with each list
 * sorted for stable output. Import rebuilds only the user's own fields, and the DTO's group and
 * position lists are not read.
 */
package com.valdador.pwfl.configuration.user;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoPosition;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoGroup;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

class ConfigurationDtoUserConverter {
    /**
     * Compared against the stored password, and it is the only non-empty password value this
     * converter ever writes to a DTO.
     */
    private static final String EMPTY_PASSWORD_HASH = "da33898f0746fbdb8ec42c92a6f36f9820888416";

    public static List<ConfigurationDtoUser> convertToDto(List<User> users) {
        return users.stream().map(ConfigurationDtoUserConverter::convertToDto)
                .sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue()))
                .collect(Collectors.toList());
    }

    public static ConfigurationDtoUser convertToDto(User user) {
        ConfigurationDtoUser dto = new ConfigurationDtoUser(user.getUserName());
        dto.setFirstName(user.getFirstName());
        dto.setLastName(user.getLastName());
        // A stored password equal to the constant is exported as that constant, and any other
        // stored value is exported as an empty string.
        dto.setPassword(EMPTY_PASSWORD_HASH.equals(user.getPassword()) ? EMPTY_PASSWORD_HASH : "");
        dto.setEmail(user.getEmail());
        dto.setActive(user.isActive());
        dto.setAnonymous(user.isAnonymous());
        dto.setOnlySsoLogin(user.isOnlySsoLogin());
        dto.setNumber(user.getNumber());
        dto.setUseMfa(user.isUseMfa());
        // The list is replaced only when the user has groups; otherwise the DTO keeps whatever
        // list its constructor set up. Each group becomes a name-only DTO with its display
        // properties turned off, and the list is then sorted by name.
        if (CollectionUtils.isNotEmpty(user.getGroups())) {
            dto.getUserGroups().setList(new ArrayList<>());
            user.getGroups().forEach(ug -> {
                ConfigurationDtoGroup g = new ConfigurationDtoGroup(ug.getName());
                g.getMetadata().setDisplayProperties(false);
                dto.getUserGroups().getList().add(g);
            });
            dto.getUserGroups().getList().sort(Comparator.comparing(ConfigurationDtoGroup::getName));
        }
        // Positions follow the same pattern. Each position becomes a symbol-and-name DTO with its
        // roles cleared to null, and the list is then sorted by symbol.
        if (CollectionUtils.isNotEmpty(user.getPositions())) {
            dto.getPositions().setList(new ArrayList<>());
            user.getPositions().forEach(p -> {
                ConfigurationDtoPosition pos = new ConfigurationDtoPosition(p.getSymbol(), p.getName());
                pos.setRoles(null);
                dto.getPositions().getList().add(pos);
            });
            dto.getPositions().getList().sort(Comparator.comparing(ConfigurationDtoPosition::getSymbol));
        }
        return dto;
    }

    public static List<User> convertToEntity(List<ConfigurationDtoUser> dto) {
        return dto.stream().map(ConfigurationDtoUserConverter::convertToEntity)
                .collect(Collectors.toList());
    }

    /**
     * The DTO password goes straight into the User constructor, so an exported empty string comes
     * back as an empty string.
     */
    public static User convertToEntity(ConfigurationDtoUser dto) {
        User user = new User(dto.getUserName(), dto.getPassword());
        user.setFirstName(dto.getFirstName());
        user.setLastName(dto.getLastName());
        user.setEmail(dto.getEmail());
        user.setActive(dto.getActive());
        user.setNumber(dto.getNumber());
        // Boolean.TRUE.equals turns a null anonymous or SSO-only flag into false. Active, by
        // contrast, is passed through as it is.
        user.setAnonymous(Boolean.TRUE.equals(dto.getAnonymous()));
        user.setOnlySsoLogin(Boolean.TRUE.equals(dto.getOnlySsoLogin()));
        user.setUseMfa(dto.isUseMfa());
        return user;
    }
}
