/*
 * Binds the generic OptionalService to TaskService; the constructor only forwards the interface
 * class.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import com.atlassian.mywork.service.TaskService;

public class OptionalTaskService extends OptionalService<TaskService> {
    /**
     * @param type the interface class
     */
    public OptionalTaskService(Class<TaskService> type) {
        super(type);
    }
}
