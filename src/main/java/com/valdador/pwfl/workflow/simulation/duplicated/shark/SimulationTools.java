/*
 * Writes a process id and an activity id into a Shark process's context, under the variables
 * ProccessId and ActivityId, using the caller's transaction. Each variable is set in its own try
 * block, so a failure on one is logged at info level and the other is still attempted. A failure
 * to fetch the process or its context is logged as an error, and nothing is thrown to the caller.
 */
package com.valdador.pwfl.workflow.simulation.duplicated.shark;

import com.valdador.pwfl.util.SharkUtils;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;

@Slf4j
public class SimulationTools {

	@SuppressWarnings({ "deprecation"})
	public void SetAutomaticVariable(SharkTransaction t, String sProcessId,
			String sActivityId) {
		try {
			WfProcess wfProcess = SharkUtils.getExecutionAdministration().getProcess(t, sProcessId);
			Map processContextMap = wfProcess.process_context(t);
			Object c = null;
			
			try{
				String sVal = null;
				c = processContextMap.get("ProccessId");
				if(c == null){
					sVal = "";
				}else{
					sVal = (String)c;
				}
				{
					log.info("set processId to:" + sProcessId);
					//ustawia id (nr procesu)
					c=sProcessId;
					// The map is emptied before the put, so this set_process_context call sends
					// only the ProccessId entry.
					processContextMap.clear();
					processContextMap.put("ProccessId", c);
					wfProcess.set_process_context(t, processContextMap);
				}
			}catch(Exception e){
				log.info("Zmienna ProccessId nie została ustawiona gdyż nie ma jej w definicji procesu.", e);
			}
			
				
			try {
				//ustawia id (nr aktywności)
				c = processContextMap.get("ActivityId");
				{
					c=sActivityId;
					// Emptied again so that only ActivityId is sent, not the ProccessId entry left
					// from the previous step.
					processContextMap.clear();
					processContextMap.put("ActivityId", c);
					wfProcess.set_process_context(t, processContextMap);
				}
			}catch(Exception e){
				log.info("Zmienna ActivityId nie została ustawiona gdyż nie ma jej w definicji procesu.", e);
			}
		} catch (Exception e) {
            log.error(e.getMessage(), e);
        }
	}

}
