/*
 * AI tool that returns the names of the groups a given user belongs to as a JSON array. define
 * registers the id, descriptions, schema and server scope. execute resolves the login from the
 * input, loads the user together with "groups", and serialises the group names. Problems are
 * reported as plain text strings and are never thrown.
 */
package com.valdador.pwfl.ai.tool.user;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.ai.tool.AiTool;
import com.valdador.pwfl.ai.tool.AiToolBuilder;
import com.valdador.pwfl.ai.tool.AiToolScope;
import com.valdador.pwfl.ai.tool.annotation.AiToolComponent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

@AiToolComponent
public class UserGroupsAiTool implements AiTool {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private static final String INPUT_JSON_SCHEMA =
            "{\n" +
            "  \"type\": \"object\",\n" +
            "  \"properties\": {\n" +
            "    \"userName\": {\n" +
            "      \"type\": \"string\",\n" +
            "      \"description\": \"Login of the user whose group memberships should be listed\"\n" +
            "    }\n" +
            "  },\n" +
            "  \"required\": [\"userName\"]\n" +
            "}\n";

    @Autowired
    private UserService userService;

    @Override
    public void define(AiToolBuilder builder) {
        builder
                .id("user_groups")
                .name("User groups")
                .userDescription("Returns names of groups the given user belongs to")
                .aiDescription("Returns names of groups the given user belongs to. Requires userName parameter.")
                .inputJsonSchema(INPUT_JSON_SCHEMA)
                .scope(AiToolScope.SERVER);
    }

    @Override
    @Transactional(readOnly = true)
    public String execute(String input) {
        String userName = extractUserName(input);
        // A blank, null or unparseable object input ends here with a usage message instead of a
        // lookup.
        if (StringUtils.isBlank(userName)) {
            return "Parameter userName is required.";
        }

        User user = userService.getUser(userName, "groups");
        // A null user means the login is unknown, and that is reported as text.
        if (user == null) {
            return "User [" + userName + "] was not found.";
        }

        try {
            // Names follow the iteration order of the user's groups; a user with no groups gives
            // [].
            List<String> groups = new ArrayList<>();
            for (UserGroup group : user.getGroups()) {
                groups.add(group.getName());
            }
            return OBJECT_MAPPER.writeValueAsString(groups);
        } catch (Exception ex) {
            return "Failed to resolve groups for user [" + userName + "].";
        }
    }

    // Accepts a JSON object, a JSON string or the plain login as input
    private String extractUserName(String input) {
        if (StringUtils.isBlank(input)) {
            return null;
        }
        try {
            JsonNode node = OBJECT_MAPPER.readTree(input);
            // A quoted JSON string such as "jdoe" yields jdoe.
            if (node.isTextual()) {
                return node.asText();
            }
            // For an object without userName the result is null, which execute treats as a missing
            // parameter.
            return node.path("userName").asText(null);
        } catch (Exception ex) {
            // Text that does not parse as JSON, such as a bare jdoe, is used as the login
            // unchanged.
            return input;
        }
    }
}
