package com.valdador.org.apache.struts.tiles;

/**
 * Settings of a definitions factory: the definition files (comma separated, relative to the web
 * application) and whether the XML parser validates them.
 */
public class DefinitionsFactoryConfig {

    private String definitionConfigFiles;
    private boolean parserValidate;

    public String getDefinitionConfigFiles() {
        return definitionConfigFiles;
    }

    public void setDefinitionConfigFiles(String definitionConfigFiles) {
        this.definitionConfigFiles = definitionConfigFiles;
    }

    public boolean isParserValidate() {
        return parserValidate;
    }

    public void setParserValidate(boolean parserValidate) {
        this.parserValidate = parserValidate;
    }
}
