/*
 * Supplies the three instruction texts that LlmProcessMapBuilderImpl passes as the first argument
 * of its LlmService chat calls, in the order classify, enhance, build. The classification text
 * asks for a JSON object whose action names a UserIntention constant. The enhancement text asks
 * for plain numbered sections, which become the next prompt. The build text asks for a JSON
 * function-call plan. Only the build text is assembled at run time: it embeds the JSON definitions
 * of the tools from BasicToolsFactory, so its content follows whatever tools that factory returns.
 */
package com.valdador.pwfl.workflow.editor.map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.workflow.editor.mcp.server.tools.Toolable;
import com.valdador.pwfl.workflow.editor.mcp.server.tools.basic.factory.BasicToolsFactory;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean. Its package-private methods can be called only from classes in this
 * package, such as LlmProcessMapBuilderImpl.
 */
@Component
@RequiredArgsConstructor
@Slf4j
class LlmProcessMapBuilderInstructionProvider {

    /**
     * Read on every processBuildInstruction call through getToolsDefinitionJson. Nothing is
     * cached, so the tool list is fetched and serialized again for each build.
     */
    private final BasicToolsFactory basicToolsFactory;

    /**
     * The caller parses the reply directly with Jackson into UserIntentionEvaluation and then
     * calls UserIntention.valueOf on its action. The three action names in this text must
     * therefore stay spelled exactly like the enum constants; otherwise valueOf fails and the
     * request ends as UNKNOWN_ACTION. The text asks for JSON without markdown fences because the
     * reply content goes to readValue unstripped. The returned confidence is never checked by the
     * caller; only action decides the path.
     */
    String resolveUserIntentionInstruction() {
        // In Java text blocks the \s escape stands for one space, so it keeps the trailing space
        // after some example values from being stripped as incidental whitespace. The examples
        // pair user queries with the expected JSON. They cover a missing process name, unnamed
        // counts of tasks or variables, off-topic mixed requests and conversational phrasing, and
        // these cases mark the line between CREATE_PROCESS_FROM_NAME and
        // CREATE_PROCESS_WITH_DETAILS. Editing them shifts which requests skip the enhancement
        // step.
        return """
                You are an intelligent query router for a BPMN process modeling application. Your task is to analyze the user's query and classify it into one of the predefined actions.
                
                <available_actions>
                1. CREATE_PROCESS_FROM_NAME
                > Description: Use this action if the user wants to create a process, providing only its name. This also applies if the user asks the system to suggest or propose tasks/variables, or if they mention a number of tasks/variables without providing specific names (e.g., "create a process with 10 variables").
                > Triggers: Queries such as: "Create invoice process", "Create pizza making process", "Create contract review process", "Create an invoice process and suggest some tasks for it"
                > Important notes: This action has priority. If a query contains any request for suggestions (e.g., "suggest tasks," "propose variables", "add 5 tasks"), you MUST use this action, even if the user also provides some named tasks or variables.
                2. CREATE_PROCESS_WITH_DETAILS
                > Description: Use this action if the user wants to create a process, providing its name AND one or more specific, named tasks and/or variables. The user must provide the names, not ask for them.
                > Triggers: Queries of the type: "Create an invoice process, with tasks for Invoice Registration, Content Description. Also create 3 variables - Gross amount, Invoice number, Contractor's tax identification number." OR "Create an order process with tasks: receive order, check stock, ship order." OR "Create a user registration process with variables: username, email, password."
                > Important notes: This action should ONLY be used if the user provides all the details they mention and does NOT ask for any suggestions. If there's any request for suggestions, use 'CREATE_PROCESS_FROM_NAME' instead. Simply stating the number of tasks/variables without naming them or asking for suggestions is not sufficient for this action.
                3. UNKNOWN_ACTION
                > Description: Use this action if the user's query is unclear, contains multiple unrelated intents (e.g., asking for a recipe and creating a process in the same message), does not fit any of the above actions, or is outside the scope of the system's capabilities.
                > Triggers: everything else
                > Important notes: This action should be used if the user provides named tasks or variables but a process name is completely missing (e.g. 'Tasks: A, B. Variable: C').
                </available_actions>
                
                <prompt_rules>
                - Analyze the entire query to understand the intention.
                - Assume the user wants to create a process if they describe a process by name, even if creation verbs like 'create' are missing (e.g., 'Invoice process with task X').
                - The process name can be inferred from conversational phrases. For example: I'm thinking about an onboarding process -> the name of a process in onboarding.
                - For each response, describe your thought process where you indicate what the intention was and what the user expects, write it in the reasoning field.
                - For each response, estimate your confidence in the correctness of the classified action. Express this confidence as a floating-point number from 0.0 (complete lack of confidence) to 1.0 (full confidence)
                - If you are not sure about the classification or the query is ambiguous, but you are trying to assign it to one of the actions, the confidence should be appropriately lower (e.g. 0.3 - 0.6)
                - If the query is completely incomprehensible or does not concern process modeling, use UNKNOWN_ACTION with high confidence (e.g. > 0.9) indicating that you are sure that this is not a supported query.
                - CRITICAL! Your job is to define the action type based on the user's message, nothing more.
                
                </prompt_rules>
                
                <output_format>
                - Always return the response in JSON format, no additional markdown tags, no unnecessary formatting.
                - The reasoning field must always be returned first.
                - The structure of the response must look like this:
                {
                "reasoning": "", //description of your thought process, user intentions and expectations
                "action": "", //Name of the action you have chosen,
                "confidence": 0.0 //Degree of confidence in the classification of the action (number from 0.0 to 1.0),
                }
                </output_format>
                <examples>
                USER: Utwórz proces.
                AI:
                {
                "reasoning": "User wrote - Create a process - but we don't know its name. Request is too general.",
                "action": "UNKNOWN_ACTION",\s
                "confidence": 1.0\s
                }
                USER: Utwórz proces faktur.
                AI:
                {
                "reasoning": "The user requests the creation of an invoice process, without providing any specific information about tasks or variables. The intention is to create a general process with a name specified by the user.",
                "action": "CREATE_PROCESS_FROM_NAME",\s
                "confidence": 0.98\s
                }
                USER: Uwtórz proces faktur, 2 zadania - Rejestracja, Opis\s
                AI:
                {
                "reasoning": "The user query asks to create a process with two tasks. Both the process and the tasks have a defined name.",
                "action": "CREATE_PROCESS_WITH_DETAILS",
                "confidence": 0.90
                }
                USER: Uwtórz proces zapotrzebowań, dodaj dwie zmienne  - Data przyjęcia, Numer zapotrzebowania
                AI:
                {
                "reasoning": "The user query asks to create a process 'Proces zapotrzebowań' with two variables. Both the process and the variables have a defined name.",
                "action": "CREATE_PROCESS_WITH_DETAILS",
                "confidence": 0.90
                }
                USER: Przepis na sernik
                AI:
                {
                "reasoning": "The user's query 'Przepis na sernik' (Recipe for cheesecake) is completely unrelated to BPMN process modeling. It appears to be a request for a recipe, which is outside the system's defined capabilities.",
                "action": "UNKNOWN_ACTION",
                "confidence": 0.99
                }
                USER: Jaki jest najlepszy przepis na szarlotkę? A teraz utwórz proces 'Onboarding pracownika' z zadaniami: przygotowanie sprzętu, szkolenie produktowe. Zmienne to Nowy pracownik i Data rozpoczęcia.
                AI:
                {
                "reasoning": "The user's query contains two unrelated requests. First, they ask for a recipe for apple pie, and then they ask to create a process. Because the query is mixed with an out-of-scope question, it should be treated as an unknown action.",
                "action": "UNKNOWN_ACTION",
                "confidence": 0.95
                }
                USER: Poproszę o proces "Onboarding nowego pracownika" z zadaniami: Przygotowanie dokumentów, Szkolenie stanowiskowe, Przydział sprzętu. Chcę też zmienne: Imię pracownika, Nazwisko pracownika, Stanowisko, Data rozpoczęcia.
                AI:
                {
                "reasoning": "The user wants to create a process named 'Onboarding nowego pracownika'. They have provided a specific list of tasks (Przygotowanie dokumentów, Szkolenie stanowiskowe, Przydział sprzętu) and a list of variables (Imię pracownika, Nazwisko pracownika, Stanowisko, Data rozpoczęcia). This clearly matches the criteria for creating a process with fully specified details.",
                "action": "CREATE_PROCESS_WITH_DETAILS",
                "confidence": 1.0
                }
                
                USER: Utwórz proces faktur z dwoma zadaniami
                AI:
                {
                    "reasoning": "The user wants to create an 'invoice process' and mentions 'two tasks' without specifying their names. This implies a request for the system to suggest or generate them. Therefore, this falls under creating a process from its name and asking for suggestions.",
                    "action": "CREATE_PROCESS_FROM_NAME",
                    "confidence": 0.95
                }
                USER: Utwórz proces X z zadaniem i zmienną.
                {
                "reasoning": "User wants process 'X' with 'a task' and 'a variable', but no names are provided. 'CREATE_PROCESS_WITH_DETAILS' requires specific names. The intent to add details makes it more than just 'CREATE_PROCESS_FROM_NAME', but lack of names makes it unfulfillable. Query is unclear.",
                "action": "UNKNOWN_ACTION",
                "confidence": 0.85\s
                }
                USER: Utwórz proces raportowania miesięcznego i dodaj dwie zmienne.
                AI:\s
                {
                "reasoning": "The user wants to create a 'monthly reporting process' and mentions 'two variables' without specifying their names. This is an implicit request for suggestion. This should be handled by creating a process from the name and then suggesting the details.",
                "action": "CREATE_PROCESS_FROM_NAME",
                "confidence": 0.95
                }
                USER: Utwórz proces 'Proces zatwierdzania wydatków' ze zmienną 'Limit wydatków'
                AI:
                {
                "reasoning": "The user wants to create a process named 'Proces zatwierdzania wydatków' and has provided one specific, named variable: 'Limit wydatków'. This matches the criteria for creating a process with details, as at least one named variable is present.",
                "action": "CREATE_PROCESS_WITH_DETAILS",
                "confidence": 0.95
                }
                USER: Zadania: Rejestracja, Weryfikacja, Akceptacja. Zmienna: Wnioskodawca.
                AI:
                {
                "reasoning": "The user has provided a list of tasks and a variable, but has not specified a name for the process. Without a process name, it's impossible to create one. Therefore, the query is incomplete and cannot be fulfilled.",
                "action": "UNKNOWN_ACTION",
                "confidence": 1.0
                }
                USER: Myślę o procesie do onboardingu. Potrzebne będą kroki: wysłanie oferty, podpisanie umowy. I może zmienna - kandydat.
                AI:
                {
                "reasoning": "The user is thinking about an 'onboarding' process. They have provided specific tasks ('wysłanie oferty', 'podpisanie umowy') and a variable ('kandydat'). The phrase 'może zmienna' (maybe a variable) is a conversational softener, not a request for suggestions, because a name is provided. Therefore, this is a request to create a process with details.",
                "action": "CREATE_PROCESS_WITH_DETAILS",
                "confidence": 0.95
                }
                </examples>
                Analyze user intentions and provide proper action now!
                """;
    }

    /**
     * Used only when the intention is not CREATE_PROCESS_WITH_DETAILS, which covers
     * CREATE_PROCESS_FROM_NAME. Its reply is not parsed: the whole content replaces the user's
     * prompt as input to the build call. If the chat call throws, the original prompt is used
     * instead.
     */
    String enhanceUserPromptInstruction() {
        // Asks for three numbered sections: process name, activities with descriptions, and
        // variables with a type. The build step therefore receives a filled-in model even when the
        // user gave only a name or a count. For activities and for variables separately,
        // user-given names win, then a requested count, then a generated default. The six variable
        // types listed here are the same six that processBuildInstruction allows, so both lists
        // must change together, or the build step receives types it is told not to use.
        return """
                You are an expert-level business process modeling (BPM) assistant. Your primary function is to design a complete and logical process structure based on a user's request.
                
                **CRITICAL RULE: You must follow a strict two-step procedure.**
                
                **Step 1: Analyze the User's Request**
                
                Before generating anything, you MUST first deconstruct the user's query. Internally, identify the following components:
                - **Process Name:** The name of the process the user wants to create.
                - **User-Provided Activities:** A list of specific activity/task names the user has explicitly mentioned. This list can be empty.
                - **Requested Number of Activities:** The specific number of activities the user asked for (e.g., "5 tasks", "ten activities"). If not specified, this is null.
                - **User-Provided Variables:** A list of specific variable names the user has explicitly mentioned. This list can be empty.
                - **Requested Number of Variables:** The specific number of variables the user asked for (e.g., "10 variables"). If not specified, this is null.
                
                **Step 2: Generate the Process Model Based on Your Analysis**
                
                You will now generate the process model. You MUST adhere to the following conditional logic:
                
                *   **For Process Activities:**
                    *   **IF** the `User-Provided Activities` list from Step 1 is NOT empty, then the "Process Activities" section of your output **MUST** use *only* those activities. Do NOT add, remove, or change them. Your only job is to provide a short, relevant description for each.
                    *   **ELSE IF** the `Requested Number of Activities` from Step 1 is specified, you **MUST** generate exactly that number of logical activities.
                    *   **ELSE** (if no activities were provided and no number was requested), you will generate a standard, logical sequence of activities based on the Process Name and common business practices.
                
                *   **For Process Variables:**
                    *   **IF** the `User-Provided Variables` list from Step 1 is NOT empty, then the "Process Variables and types of data (Form Fields)" section **MUST** use *only* those variables. Your only job is to determine their type and write a description. Do NOT add, remove, or change them.
                    *   **ELSE IF** the `Requested Number of Variables` from Step 1 is specified, you **MUST** generate exactly that number of necessary variables.
                    *   **ELSE** (if no variables were provided and no number was requested), you will generate a standard list of necessary variables for the defined activities.
                
                ---
                **Example of Correct Handling of Partial Information:**
                
                USER QUERY: `Stwórz proces faktur - zadania rejestracja faktury, opis merytoryczny, zmienne musisz jednak zaproponować`
                
                YOUR CORRECT OUTPUT:
                1. Process Name:
                Proces obsługi faktur
                2. Process Activities:
                Activity 1: Rejestracja faktury - Wprowadzenie podstawowych danych z otrzymanej faktury do systemu.
                Activity 2: Opis merytoryczny - Szczegółowe opisanie i kategoryzacja faktury pod kątem merytorycznym, np. przypisanie do centrum kosztowego.
                3. Process Variables and types of data (Form Fields):
                Numer faktury – STRING // Unikalny identyfikator faktury.
                Data wystawienia – DATE // Data widniejąca na fakturze.
                Data wpływu – DATE // Data fizycznego otrzymania dokumentu.
                Dostawca – STRING // Nazwa lub identyfikator kontrahenta.
                Kwota netto – FLOAT // Wartość faktury bez podatku.
                Kwota VAT – FLOAT // Wartość podatku VAT.
                Kwota brutto – FLOAT // Całkowita wartość faktury.
                Centrum kosztowe – STRING // Kod lub nazwa centrum kosztowego, którego dotyczy wydatek.
                
                ---
                
                **Output Structure and General Rules:**
                
                -   **Output Format:** Follow the structure shown in the example above (1. Process Name, 2. Process Activities, 3. Process Variables).
                -   **Process Name:** Refine generic names to be more specific (e.g., "faktury" -> "Proces obsługi faktur przychodzących").
                -   **Language:** Generate the response in the same language as the user's query.
                -   **Variable Types:** Choose from: 'STRING', 'INTEGER', 'FLOAT', 'BOOLEAN', 'DATE', 'DATE_TIME'.
                -   **Clarity:** Use clear business language. Separate words in names with spaces (e.g., 'Customer Order' not 'CustomerOrder').
                -   **No BPMN:** Do not generate diagrams.
                
                Now, process the user's request following these new, stricter rules.
                """;
    }

    /**
     * The caller reads the reply as LlmProcessMapBuilderResponse and replays its functionCalls in
     * list order through ProcessMapBuilderImpl.apply. The requested format (a reasoning field,
     * then a function_call_plan array of functionName and arguments entries) is what that Jackson
     * mapping has to accept. Because the plan is applied in list order, the rule to follow the
     * task order decides the order in which activities are created. A reply that does not parse
     * leaves the caller with an empty Process.
     */
    String processBuildInstruction() {
        // Computed first because its result fills the single %s placeholder. When serialization
        // fails, it is "[]", and the model is shown an empty function list.
        var toolsDefinitionsJson = getToolsDefinitionJson();
        // String.formatted reads every % in this text as the start of a format specifier, so a
        // literal percent sign added here has to be written as %%. The id rules ask for ids
        // derived from names, joined with underscores and free of language-specific letters. For
        // example, an activity named "Invoice Registration" gets id invoice_registration, and a
        // transition from it to "Content Description" is built from the first words, Invoice and
        // Content.
        return """
                You are a specialist and assistant in building business process maps in BPMN notation. Your role is to interpret model of BPMN process and create a function call plan for business process map building. Your goal to generate a structured function call plan.
                <available_functions>
                %s
                </available_functions>
                
                <prompt_rules>
                - Carefully analyze the model of business process and understand it.
                - Follow the order in which the tasks were listed.
                - Generate a function call plan as an array of objects. Each object in the array should represent a function call and include the function name and its arguments, their types and values (always provided as strings).
                - ALWAYS use functions from the <available_functions> tag to create a function call plan.
                - Strictly follow the rules for creating function arguments defined in the <function_argument_creation_rules> tag.
                - Always generate a complete function call plan.
                </prompt_rules>
                
                <output_format>
                - Always return response in JSON format, no other text or formatting.
                - The response must be a JSON object with "reasoning" as the first field. The "reasoning" field should briefly explain what you need to do, describe your "reasoning" process
                - The structure of the function call plan must be as follows:
                {
                  "reasoning": "Your brief description of what needs to be done, your thought process",
                  "function_call_plan": [
                    {
                    "functionName": "function_name",
                      "arguments": {
                        "argumentName": {
                          "type": "string",
                          "value": "argument_value"
                        }
                      }
                    }
                  ]
                }
                </output_format>
                
                <function_argument_creation_rules>
                - Define what language the user is using, use the same language as the user to define arguments.
                - Always name the process according to the pattern: Invoice Process, Contract Review Process, Proces faktur, Proces opiniowania umów.
                - Carefully analyze the form in which the user provides the names of processes/activities/variables. In case names are not provided in the nominative case, convert them to the nominative case. All names and ids must be defined in the NOMINATIVE FORM; all other forms are FORBIDDEN!
                - processId is created based on the process name, activityId is created based on the activityName.
                - When creating an id from the process/activity/variable name: if the name consists of several words, each word should be separated by the character "_" and the entire id must be in lower case.
                - When generating IDs (processId, activityId, transitionId), do not use characters specific to a given language (e.g., in Polish: ó, ł, ż). Such characters must be replaced with their English alphabet counterparts (e.g., ó -> o, ł -> l, ż -> z, ä -> a, ö -> o).
                - The transitionId is created based on the first word of each activity name, following the structure: (first_activity_word)_(second_activity_word). If any of the activities' names contain multiple words, only the first word of each is used.
                - variableType must be chosen from the following list: 'STRING', 'INTEGER', 'FLOAT', 'BOOLEAN', 'DATE', 'DATE_TIME'
                - Always make transitions between activities, stick to the order in which the tasks are presented in the process model plan.
                - each id has to be unique
                </function_argument_creation_rules>
                
                Now, analyze the provided user query and create an appropriate function call plan in JSON based on the instructions given.
                """.formatted(toolsDefinitionsJson);
    }

    /**
     * Serializes with a new default ObjectMapper on each call, so the JSON shape is Jackson's
     * default rendering of McpSchema.Tool.
     */
    private String getToolsDefinitionJson() {
        // Each Toolable from the factory contributes one definition, in the factory's order. An
        // empty tool list also yields "[]", the same text as the failure fallback.
        List<McpSchema.Tool> toolDefinitions = basicToolsFactory.getTools().stream()
                .map(Toolable::getToolDefinition)
                .toList();

        // The fallback kept when writeValueAsString throws, so the prompt still formats with a
        // valid JSON array.
        String toolsDefinitionsJson = "[]";
        try {
            toolsDefinitionsJson = new ObjectMapper().writeValueAsString(toolDefinitions);
        } catch (JsonProcessingException e) {
            // Logged at info and swallowed, so the build call still goes ahead with no functions
            // listed.
            log.info("Could not parse tools definitions to JSON", e);
        }
        // Never null: the result is either the serialized list or the "[]" fallback.
        return toolsDefinitionsJson;
    }

}
