/*
 * Registers an automatic workflow application that marks the end of a while loop, with its own id,
 * name and description keys, under the loop category. Executing it does nothing but write a log
 * line.
 */
package com.valdador.pwfl.activity.application.loop;

import com.valdador.pwfl.activity.Categories;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.web.ui.DivanteIcon;
import com.valdador.pwfl.workflow.application.ApplicationDefinitionBuilder;
import com.valdador.pwfl.workflow.application.annotation.Application;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@Application
public class EndLoop {
	
	@Define
	public void definition(ApplicationDefinitionBuilder builder) {
		builder
			.id("whileLoopEndAppId")
			.name("application.endLoop-auto-task.name")
			.description("application.endLoop-auto-task.desc")
			.category(Categories.LOOP)
			.icon (DivanteIcon.LEFT_UP);
	}
	
	
	/**
	 * Takes no parameters and changes no state.
	 */
	public void execute() {
		log.info("END_WHILE_LOOP_APP");
	}
}
