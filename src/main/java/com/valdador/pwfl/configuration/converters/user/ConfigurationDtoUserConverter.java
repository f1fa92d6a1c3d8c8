/*
 * Converts users between the User entity and ConfigurationDtoUser. On export it copies profile
 * fields, blanks the password unless it equals EMPTY_PASSWORD_HASH, and attaches groups and
 * positions as name-only entries sorted by name and by symbol. On import it builds a User from the
 * DTO's name, password and profile fields, and does not restore groups or positions.
 */
package com.valdador.pwfl.configuration.converters.user;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoPosition;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoGroup;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

public class ConfigurationDtoUserConverter {

    private static final String EMPTY_PASSWORD_HASH = "da33898f0746fbdb8ec42c92a6f36f9820888416";

    public static List<ConfigurationDtoUser> convertToDto(List<User> users) {
        return users.stream()
                .map(ConfigurationDtoUserConverter::convertToDto)
                .sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue()))
                .collect(Collectors.toList());
    }

    public static ConfigurationDtoUser convertToDto(User user) {
        ConfigurationDtoUser dto = new ConfigurationDtoUser(user.getUserName());
        dto.setFirstName(user.getFirstName());
        dto.setLastName(user.getLastName());
        // Only the empty-password hash is exported; any other password is left blank
        dto.setPassword(EMPTY_PASSWORD_HASH.equals(user.getPassword()) ? EMPTY_PASSWORD_HASH : "");
        dto.setEmail(user.getEmail());
        dto.setActive(user.isActive());
        dto.setAnonymous(user.isAnonymous());
        dto.setNumber(user.getNumber());
        // The group list is replaced only when the user has groups; otherwise the DTO keeps the
        // list it started with.
        if (CollectionUtils.isNotEmpty(user.getGroups())) {
            dto.getUserGroups().setList(new ArrayList<>());
            user.getGroups().forEach(ug -> {
                // Each group is a new DTO carrying only the name, with display properties turned
                // off. The group description is not copied.
                ConfigurationDtoGroup group = new ConfigurationDtoGroup(ug.getName());
                group.getMetadata().setDisplayProperties(false);
                dto.getUserGroups().getList().add(group);
            });
            dto.getUserGroups().getList().sort(Comparator.comparing(ConfigurationDtoGroup::getName));
        }
        if (CollectionUtils.isNotEmpty(user.getPositions())) {
            dto.getPositions().setList(new ArrayList<>());
            user.getPositions().forEach(p -> {
                ConfigurationDtoPosition pos = new ConfigurationDtoPosition(p.getSymbol(), p.getName());
                // Roles are cleared, so each position carries only its symbol and name.
                pos.setRoles(null);
                dto.getPositions().getList().add(pos);
            });
            // Sorting by symbol here, and by group name above, gives the nested lists a fixed
            // order whatever the order of the entity's collections.
            dto.getPositions().getList().sort(Comparator.comparing(ConfigurationDtoPosition::getSymbol));
        }
        return dto;
    }

    public static List<User> convertToEntity(List<ConfigurationDtoUser> dto) {
        return dto.stream()
                .map(ConfigurationDtoUserConverter::convertToEntity)
                .collect(Collectors.toList());
    }

    public static User convertToEntity(ConfigurationDtoUser dto) {
        // The DTO password is passed as is, so a password exported blank comes back as an empty
        // string.
        User user = new User(dto.getUserName(), dto.getPassword());
        user.setFirstName(dto.getFirstName());
        user.setLastName(dto.getLastName());
        user.setEmail(dto.getEmail());
        user.setActive(dto.getActive());
        user.setNumber(dto.getNumber());
        // A null anonymous flag becomes false.
        user.setAnonymous(Boolean.TRUE.equals(dto.getAnonymous()));
        return user;
    }
}
