/*
 * Lets an administrator migrate the ConfiForms data of the current page under a given transfer id
 * through the active migration gateway. It then looks up the matching cloud page id and writes a
 * status message for the user interface to `readyHtml`. Callers without administrative access get
 * only a text message, and no migration starts. `execute` always returns "success".
 */
package com.calnetor.confluence.plugins.confiforms.action.rest.tools;

import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.integrations.migration.ErrorAwareProgressMarker;
import com.calnetor.confluence.plugins.confiforms.integrations.migration.MigrationRoutineService;
import com.calnetor.confluence.plugins.confiforms.integrations.migration.ProgressMarker;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;

import java.util.Collections;

import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.codehaus.jackson.map.ObjectMapper;

public class MigratePageAction extends BaseAction {

	private String readyHtml;
	private String transferId;
	/**
	 * Injected through its setter; `execute` uses it without a null check.
	 */
	private MigrationRoutineService migrationRoutineService;

	public void setMigrationRoutineService(MigrationRoutineService migrationRoutineService) {
		this.migrationRoutineService = migrationRoutineService;
	}

	public String getReadyHtml() {
		return readyHtml;
	}

	@StrutsParameter
	public void setTransferId(String transferId) {
		this.transferId = transferId;
	}

	@Override
	public String execute() throws Exception {
		// checking access rights
		if(MacroUtils.isHasAdministrativeAccess(permissionManager, userAccessor)) {
			// start migration
			ProgressMarker progressMarker = new ErrorAwareProgressMarker() {

				@Override
				public void onProgress(int current, int total) { }

				@Override
				public void onFatalError(String errorMessage) { }

				@Override
				public int getTotal() {
					return 1;
				}
			};
			migrationRoutineService.startMigration(transferId, MigrationRoutineService.getActiveMigrationGateway(), new ObjectMapper(), false, false,
					Collections.singletonList(getPage()), progressMarker, Collections.emptySet());
			// The lookup runs whether or not errors occurred, so both messages include the cloud
			// page id.
			String cloudPageId = migrationRoutineService.lookupCloudPageId(transferId, MigrationRoutineService.getActiveMigrationGateway(), getPage().getId());
			// message shown in the user interface
			if(progressMarker.hasErrors()) {
				readyHtml = "There was an error migrating ConfiForms data to page with id = " + cloudPageId
						+ " (on your Confluence cloud instance). Most probably ConfiForms (app user) has no access to this page";
				
			} else {
				readyHtml = "ConfiForms forms data has been migrated to page with id = " + cloudPageId
						+ " (on your Confluence cloud instance)";
			}
		} else {
			readyHtml = "This task could be performed by administrators only";
		}
		return "success";
	}

}
