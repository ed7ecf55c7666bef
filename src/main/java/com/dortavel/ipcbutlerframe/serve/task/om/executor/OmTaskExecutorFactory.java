/*
 * Maps an execute type to one of three injected executor beans, returning the same injected
 * instance on every call for that type rather than building a new one.
 */
package com.dortavel.ipcbutlerframe.serve.task.om.executor;

import com.dortavel.ipcbutlercommon.common.entity.om.OmTaskExecuteType;
import com.dortavel.ipcbutlercommon.common.exception.ServiceException;
import com.dortavel.ipcbutlerframe.serve.task.om.OmTaskExecutor;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OmTaskExecutorFactory {

    private static final Logger log = LoggerFactory.getLogger(OmTaskExecutorFactory.class);

    @Autowired
    private OnceOmTaskExecutor onceOmTaskExecutor;

    @Autowired
    private UnifiedPeriodicOmTaskExecutor unifiedPeriodicOmTaskExecutor;

    @Autowired
    private SeparatePeriodicOmTaskExecutor separatePeriodicOmTaskExecutor;

    /**
     * A null type and any constant other than the three cases both throw ServiceException with the
     * same message.
     */
    public OmTaskExecutor create(OmTaskExecuteType type) {
        // A switch on a null enum would throw NullPointerException, so this check turns that case
        // into the same ServiceException as an unknown type.
        if (Objects.isNull(type)){
            throw new ServiceException("Unsupported task type");
        }
        switch (type) {
            case ONCE:
                return onceOmTaskExecutor;
            case UNIFIED_PERIODIC:
                return unifiedPeriodicOmTaskExecutor;
            case SEPARATE_PERIODIC:
                return separatePeriodicOmTaskExecutor;
            default:
                throw new ServiceException("Unsupported task type");
        }
    }
}
