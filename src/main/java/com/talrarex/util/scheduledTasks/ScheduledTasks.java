package com.talrarex.util.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.talrarex.util.scheduledTasks.exception.TaskNotExecutingException;
import com.valdador.pwfl.administration.scheduledtask.service.PeriodicTaskResolver;
import com.valdador.pwfl.config.tomcat.ServerMode;
import com.valdador.pwfl.config.tomcat.TomcatInstanceParameters;
import com.valdador.pwfl.config.tomcat.TomcatService;
import com.valdador.pwfl.scheduledTasks.ScheduledTasksManager;
import com.valdador.pwfl.util.SpringContext;

import lombok.Generated;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Klasa odpowiedzialna za obsluge timerow
 */
 @Deprecated(since = "4.2", forRemoval = true)
public class ScheduledTasks {
	
	@Generated
	private static final Logger log = LoggerFactory.getLogger(ScheduledTasks.class);
	
	@Deprecated(since = "4.2", forRemoval = true)
	public static final void executeScheduledTaskMethod( final long lScheduledTaskId, final boolean bRunOnce ) throws Exception {
		var tomcatService = SpringContext.getBean(TomcatService.class);
		final TomcatInstanceParameters tomcatInstanceParameters = tomcatService.getTomcatInstanceParameters();

		// in order to limit number of scheduled jobs execution on each instance - only do it on master instance
		if( tomcatInstanceParameters.getServerMode() == ServerMode.SLAVE) {
			return;
		}
		log.info("************* Wykonanie zadania zaplanowanego: " + String.valueOf( lScheduledTaskId ) + " *************" );
		ScheduledTasksManager.getInstance().getExecutor().executeTask(lScheduledTaskId);
	}
	
	@Deprecated(since = "4.2", forRemoval = true)
	public static final void executeScheduledTaskMethod( final long lScheduledTaskId ) throws Exception {
		var tomcatService = SpringContext.getBean(TomcatService.class);
		// in order to limit number of scheduled jobs execution on each instance - only do it on master instance
		if (tomcatService.getTomcatInstanceParameters().getServerMode() == ServerMode.SLAVE) {
			return;
		}
		executeScheduledTaskMethod(lScheduledTaskId, false);
	}
	
	@Deprecated(since = "4.2", forRemoval = true)
	public static void createScheduledTaskTimer( final long lScheduledTaskId, final boolean bSystemStartup ) {
		var tomcatService = SpringContext.getBean(TomcatService.class);
		// in order to limit number of scheduled jobs execution on each instance - only do it on master instance
		if( tomcatService.getTomcatInstanceParameters().getServerMode() ==  ServerMode.SLAVE) {
			return;
		}
		log.info("************* Tworzenie timera zadania zaplanowanego: " + String.valueOf( lScheduledTaskId ) + " *************" );

		ScheduledTasksTable task = ScheduledTasksTableDAO.get( lScheduledTaskId );

		if( task == null ) {
			log.warn( "Zadanie o podanym identyfikatorze nie istenieje w bazie danych!" );
			return;
		}
		var periodicTaskResolver = SpringContext.getBean(PeriodicTaskResolver.class);
		AbstractPeriodicTask<? extends AbstractTask> periodicTask = periodicTaskResolver.getInstance(task);
		ScheduledTasksManager.getInstance().getScheduler().schedule(periodicTask);

	}
	
	@Deprecated(since = "4.2", forRemoval = true)
	public static final void createScheduledTaskTimer( final long lScheduledTaskId ) {
		var tomcatService = SpringContext.getBean(TomcatService.class);
		// in order to limit number of scheduled jobs execution on each instance - only do it on master instance
		if (tomcatService.getTomcatInstanceParameters().getServerMode() ==  ServerMode.SLAVE) {
			return;
		}
		createScheduledTaskTimer(lScheduledTaskId, false);
	}

	@Deprecated(since = "4.2", forRemoval = true)
	public static final void cancelScheduledTask( final long lScheduledTaskId) {
		var tomcatService = SpringContext.getBean(TomcatService.class);
		final TomcatInstanceParameters tomcatInstanceParameters = tomcatService.getTomcatInstanceParameters();

		// in order to limit number of scheduled jobs execution on each instance - only do it on master instance
		if( tomcatInstanceParameters.getServerMode() == ServerMode.SLAVE) {
			return;
		}
		log.info("************* Anulowanie zadania zaplanowanego: " + String.valueOf( lScheduledTaskId ) + " *************" );
		try {
			ScheduledTasksManager.getInstance().getExecutor().cancelTask(lScheduledTaskId);
		} catch (TaskNotExecutingException e) {
			log.info("Nie można anulować zadania które nie jest wykonywane");
		}
	}

}
