/*
 * AI tool that takes a user login and returns that user's supervisors, as reported by the position
 * finder, as a JSON array of logins. define sets the id, descriptions, input schema and server
 * scope. execute parses the input, checks that the user exists, then queries and serialises the
 * result. Every failure comes back as a plain text message rather than an exception, so the caller
 * always receives a string.
 */
package com.valdador.pwfl.ai.tool.user;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.ai.tool.AiTool;
import com.valdador.pwfl.ai.tool.AiToolBuilder;
import com.valdador.pwfl.ai.tool.AiToolScope;
import com.valdador.pwfl.ai.tool.annotation.AiToolComponent;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

@AiToolComponent
public class UserDirectSupervisorAiTool implements AiTool {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Schema handed to the builder. It describes only the object form with a required userName,
     * though extractUserName also accepts other forms.
     */
    private static final String INPUT_JSON_SCHEMA =
            "{\n" +
            "  \"type\": \"object\",\n" +
            "  \"properties\": {\n" +
            "    \"userName\": {\n" +
            "      \"type\": \"string\",\n" +
            "      \"description\": \"Login of the user whose direct supervisor should be resolved\"\n" +
            "    }\n" +
            "  },\n" +
            "  \"required\": [\"userName\"]\n" +
            "}\n";

    @Autowired
    private PositionFinder positionFinder;

    @Autowired
    private UserService userService;

    @Override
    public void define(AiToolBuilder builder) {
        builder
                .id("user_direct_supervisor")
                .name("User direct supervisor")
                .userDescription("Returns logins of direct supervisors for the given user")
                .aiDescription("Returns logins of direct supervisors for the given user. Requires userName parameter.")
                .inputJsonSchema(INPUT_JSON_SCHEMA)
                .scope(AiToolScope.SERVER);
    }

    @Override
    @Transactional(readOnly = true)
    public String execute(String input) {
        String userName = extractUserName(input);
        if (StringUtils.isBlank(userName)) {
            return "Parameter userName is required.";
        }

        // The existence check comes first, so an unknown login gets a clear message before the
        // position lookup runs.
        if (userService.getUser(userName) == null) {
            return "User [" + userName + "] was not found.";
        }

        try {
            List<String> superiors = positionFinder.getUserSuperiors(userName);
            // LinkedHashSet drops repeated logins but keeps the finder's order, so [a, b, a] is
            // written as ["a","b"].
            Set<String> distinctSuperiors = new LinkedHashSet<>(superiors);
            return OBJECT_MAPPER.writeValueAsString(distinctSuperiors);
        } catch (UserNotFoundException ex) {
            return "User [" + userName + "] was not found.";
        } catch (Exception ex) {
            // Any other failure returns a generic message; the exception detail is not passed back
            // to the caller.
            return "Failed to resolve direct supervisors for user [" + userName + "].";
        }
    }

    // Accepts a JSON object, a JSON string or the plain login as input
    private String extractUserName(String input) {
        if (StringUtils.isBlank(input)) {
            return null;
        }
        try {
            JsonNode node = OBJECT_MAPPER.readTree(input);
            // A JSON string such as "jdoe", with quotes, yields jdoe.
            if (node.isTextual()) {
                return node.asText();
            }
            // For an object, userName is read; when it is absent the result is null, which execute
            // reports as a missing parameter.
            return node.path("userName").asText(null);
        } catch (Exception ex) {
            // Input that is not valid JSON, such as a bare jdoe, is taken as the login itself.
            return input;
        }
    }
}
