/*
 * Registers the automatic workflow application that opens a while loop, under the loop category.
 * It declares a string loop-name parameter and a boolean condition parameter, but execute reads
 * neither and only logs.
 */
package com.valdador.pwfl.activity.application.loop;

import com.valdador.pwfl.activity.Categories;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.web.ui.DivanteIcon;
import com.valdador.pwfl.workflow.application.ApplicationDefinitionBuilder;
import com.valdador.pwfl.workflow.application.annotation.Application;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@Application
public class StartLoop {
	
	@Define
	public void definition(ApplicationDefinitionBuilder builder) {
		
		// Each parameter() definition is finished by create() before the next parameter() is
		// chained on. The condition parameter has a name key but no description key.
		builder
			.id("whileLoopStartAppId")
			.name("application.startLoop-auto-task.name")
			.description("application.startLoop-auto-task.desc")
				.category(Categories.LOOP)
				.icon(DivanteIcon.RIGHT_DOWN)
			.parameter()
				.id("whileLoopStartAppParamLoopNameId")
				.name("application.startLoop-auto-task.loopName.name")
				.description("application.startLoop-auto-task.loopName.desc")
			.type(Types.STRING)
			.create()
			.parameter()
				.id("whileLoopStartAppParamConditionId")
				.name("application.startLoop-auto-task.condition.name")
			.type(Types.BOOLEAN)
		.create();
	}
	
	public void execute() {
		log.info("START_WHILE_LOOP_APP");
	}
}
