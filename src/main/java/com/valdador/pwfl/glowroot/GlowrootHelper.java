/*
 * Looks up trace metadata for a workflow activity inside a Shark transaction and reports the
 * current user name, using UNKNOWN wherever a value cannot be found. The Spring-created bean
 * stores itself in a static field so static code can reach it through getInstance.
 * transactionWrapper is injected after construction, so getActivityMetadata works only on the
 * fully wired bean.
 */
package com.valdador.pwfl.glowroot;

import com.talrarex.enhydra.shark.exception.LockTimeoutException;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.workflow.process.internal.exception.ProcessLockTimeoutException;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Slf4j
@Component
public class GlowrootHelper {

    /**
     * Serves both as the field default in GlowrootActivityMetadata and as the sentinel checked
     * before the package lookup.
     */
    public static final String UNKNOWN = "<unknown>";
    
    private static GlowrootHelper INSTANCE;
    
    @Autowired
    private TransactionWrapper transactionWrapper;
        
    /**
     * Spring's Assert throws IllegalArgumentException on a second construction, so INSTANCE keeps
     * pointing at the first bean.
     */
    public GlowrootHelper() {
        Assert.isNull(GlowrootHelper.INSTANCE, ""); // only a single instance may be created
        GlowrootHelper.INSTANCE = this;
    }
    
    /**
     * Returns null until the constructor has run.
     */
    public static GlowrootHelper getInstance() {
        return INSTANCE;
    }
    
    public GlowrootActivityMetadata getActivityMetadata(String processId, String activityId) {
        return transactionWrapper.doInSharkTransaction(sharkTransaction -> {
            
            // Process and activity ids are set before the try, so they survive into the partial
            // result returned on failure.
            GlowrootActivityMetadata.Builder metadataBuilder = GlowrootActivityMetadata.builder()
                .processId(processId)
                .activityId(activityId);
            
            try {
                
                String processDefId = Optional.ofNullable(SharkFunctions.tryGetProcessDefId(sharkTransaction, processId)).orElse(UNKNOWN);
                metadataBuilder.processDefId(processDefId);
                
                String activityDefId = Optional.ofNullable(SharkFunctions.tryGetActivityDefId(sharkTransaction, processId, activityId)).orElse(UNKNOWN);
                metadataBuilder.activityDefId(activityDefId);
                
                // The package lookup is skipped when the process definition is unknown, which
                // leaves packageId as UNKNOWN too.
                String packageId = !processDefId.equals(UNKNOWN) ? XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefId) : UNKNOWN;
                metadataBuilder.packageId(packageId);
                
                return metadataBuilder.build();
                
            } catch (Exception e) {
                
                // Only a LockTimeoutException found as the root cause is rethrown, with its
                // process id. Any other failure logs a warning and returns the fields set so far,
                // leaving the rest as UNKNOWN.
                Throwable rootCause = ExceptionUtils.getRootCause(e);
                if (rootCause instanceof LockTimeoutException) {
                    LockTimeoutException lockException = (LockTimeoutException)rootCause;
                    // lock timeouts are propagated instead of being swallowed
                    throw new ProcessLockTimeoutException(lockException.getProcessId(), e);
                }
                
                log.warn("Failed to acquire full glowroot metadata about activity, returning whatever is possible for traces", e);
                return metadataBuilder.build();
            }
        }, true);
    }
    
    /**
     * Returns UNKNOWN when no user context is active for this call.
     */
    public String getUserName() {
        return UserContext.isActive()
            ? UserContext.current().getUser().getUserName()
            : UNKNOWN;
    }
    
}
