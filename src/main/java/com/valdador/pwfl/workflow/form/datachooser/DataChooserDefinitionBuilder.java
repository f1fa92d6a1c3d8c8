package com.valdador.pwfl.workflow.form.datachooser;

import com.valdador.pwfl.component.ComponentDefinitionBuilder;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.translation.Translator;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.Assert;

/**
 * Builds the definition of a data chooser in its @Define method: the common definition and the
 * mappings of the records it returns.
 */
public class DataChooserDefinitionBuilder extends ComponentDefinitionBuilder<DataChooserDefinitionBuilder> {

	private final List<Mapping> mappings = new ArrayList<>();
	private boolean customMappingsEnabled;

	public DataChooserDefinitionBuilder(Translator translator) {
		super(translator);
	}

	/**
	 * Starts a mapping; its create() adds it and returns this builder.
	 */
	public MappingBuilder mapping() {
		return new MappingBuilder();
	}

	public DataChooserDefinitionBuilder customMappingsEnabled() {
		this.customMappingsEnabled = true;
		return this;
	}

	@Override
	public DataChooserDefinition create() {
		return new DataChooserDefinition(super.create(), mappings, customMappingsEnabled);
	}

	/**
	 * Builds one mapping of the data chooser.
	 */
	public class MappingBuilder {

		private String mappingId;
		private String nameKey;
		private Type<?> type;
		private boolean self;

		public MappingBuilder id(String id) {
			this.mappingId = id;
			return this;
		}

		public MappingBuilder name(String nameKey) {
			this.nameKey = nameKey;
			return this;
		}

		public MappingBuilder type(Type<?> type) {
			this.type = type;
			return this;
		}

		public MappingBuilder asSelf() {
			this.self = true;
			return this;
		}

		/**
		 * @throws IllegalArgumentException without id or type, or for an id already used
		 */
		@SuppressWarnings({"rawtypes", "unchecked"})
		public DataChooserDefinitionBuilder create() {
			Assert.hasText(mappingId, "Mapping id must be defined");
			Assert.notNull(type, "Type of mapping [" + mappingId + "] must be defined");
			for (Mapping mapping : mappings) {
				Assert.isTrue(!mapping.getId().equals(mappingId), "Mapping [" + mappingId + "] is defined twice");
			}
			mappings.add(new Mapping(mappingId, type, localized(nameKey), null, self));
			return DataChooserDefinitionBuilder.this;
		}
	}
}
