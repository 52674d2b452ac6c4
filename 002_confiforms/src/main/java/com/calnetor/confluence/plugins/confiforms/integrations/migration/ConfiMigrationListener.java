/*
 * Hooks the app into the Atlassian app cloud migration platform: when a transfer starts, it logs
 * the migration details, runs the export inside a transaction and reports the outcome to a remote
 * reports service. ExportTransactionCallback runs the export, creating a progress marker whose
 * callbacks send progress and fatal errors to the same service, then handing it to
 * MigrationRoutineService.startMigration. The marker is returned out of the transaction so the
 * listener can read its total and errors to build the final report. Each remote report is wrapped
 * so that a failed request is only logged and never stops the migration.
 */
package com.calnetor.confluence.plugins.confiforms.integrations.migration;

import com.atlassian.migration.app.AccessScope;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.migration.app.listener.DiscoverableListener;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.calnetor.confluence.plugins.confiforms.service.settings.ConfiFormsSettingsManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiFormsHttpClient;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

public class ConfiMigrationListener implements DiscoverableListener {
    private final TransactionTemplate transactionTemplate;
    private final MigrationRoutineService migrationRoutineService;
    private final ConfiFormsSettingsManager confiFormsSettingsManager;
    /**
     * One mapper serves both the log summary and the migration routine, which receives it as an
     * argument.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    public ConfiMigrationListener(
            MigrationRoutineService migrationRoutineService,
            TransactionTemplate transactionTemplate,
            ConfiFormsSettingsManager confiFormsSettingsManager) {
        this.migrationRoutineService = migrationRoutineService;
        this.transactionTemplate = transactionTemplate;
        this.confiFormsSettingsManager = confiFormsSettingsManager;
        ConfiLogger.log("ConfiForms cloud migration listener has been successfully registered with migration gateway (CCMA)");
    }

    @Override
    public void onStartAppMigration(
            AppCloudMigrationGateway migrationGateway, String transferId, MigrationDetailsV1 migrationDetails) {
        ConfiLogger.logInfo("Migration started (transferId = " + transferId + ")");

        try {
            // Serialization happens before the export inside the same try, so an IOException here
            // skips both the export and the final report, and only the catch below logs it.
            ConfiLogger.logInfo("Migration context summary: " + objectMapper.writeValueAsString(migrationDetails));
            // execute hands back whatever doInTransaction returned, here the marker filled in
            // during the export.
            ProgressMarker progressMarker = transactionTemplate.execute(new ExportTransactionCallback(migrationGateway, transferId));
            // The failed page ids come from the key set of the marker's error map; when there are
            // no errors, only the transfer id is logged.
            ConfiLogger.logInfo("Migration done (transferId = " + transferId + ") " + (progressMarker.hasErrors() ? ("With errors: " +
                    "ConfiForms failed to process the following pages (IDs): " + StringUtils.join(progressMarker.getErrorPageIds().keySet(), ", ") + ". " +
                    "Most probably - ConfiForms app user has insufficient permissions (no page view/edit access)") : ""));
            try {
                String apiToken = confiFormsSettingsManager.getApiToken();
                boolean hasErrors = progressMarker.hasErrors();
                // The base address comes from the confiforms.reportsUrl system property, with a
                // built-in default; the query carries the error flag and the last total passed to
                // onProgress, which stays 0 if onProgress was never called.
                String uploadUrl = System.getProperty("confiforms.reportsUrl", "https://reports.vendor.example") + "/rest/api/v1/progress-report/" + transferId + "?hasErrors=" + hasErrors
                        + "&totalPages=" + progressMarker.getTotal();
                // The error report is posted as the body only when errors exist, otherwise the
                // body is empty; the token travels as an Auth-Token header string.
                ConfiFormsHttpClient.makeRequest(uploadUrl, hasErrors ? progressMarker.getErrorReport() : "", "POST", "Auth-Token:"+apiToken);
            } catch (Throwable e) {
                ConfiLogger.log("Reporting migration progress for " + transferId + " has failed", e);
            }
        } catch (IOException e) {
            ConfiLogger.log("Failed to output migration context summary", e);
        }
    }

    /**
     * This is a callback. It runs the migration export in a transactional context
     */
    private class ExportTransactionCallback implements TransactionCallback<ProgressMarker> {
        private final String transferId;
        private final AppCloudMigrationGateway migrationGateway;

        public ExportTransactionCallback(AppCloudMigrationGateway migrationGateway, String transferId) {
            this.migrationGateway = migrationGateway;
            this.transferId = transferId;
        }

        /**
         * The return type narrows TransactionCallback's result to ErrorAwareProgressMarker; the
         * token is read once and captured by all of the marker's callbacks.
         */
        @Override
        public ErrorAwareProgressMarker doInTransaction() {
            final String apiToken = confiFormsSettingsManager.getApiToken();
            ErrorAwareProgressMarker progressMarker = new ErrorAwareProgressMarker() {
                // Keeps the last total reported by the migration routine so the final report can
                // send it.
                private int total;

                @Override
                public int getTotal() {
                    return total;
                }

                @Override
                public void onProgress(int current, int total) {
                    // Progress is sent as a GET with no body and with current and total in the
                    // path, e.g. .../progress/<transferId>/3/10 for the third of ten items.
                    try {
                        String uploadUrl = System.getProperty("confiforms.reportsUrl", "https://reports.vendor.example") + "/rest/api/v1/progress/" + transferId + "/" + current + "/" + total;
                        ConfiFormsHttpClient.makeRequest(uploadUrl, null, "GET", "Auth-Token:"+apiToken);
                    } catch (Throwable e) {
                        ConfiLogger.log("Reporting migration progress for " + transferId + " has failed", e);
                    }
                    // Assigned after the request, so the total is kept even when reporting failed.
                    this.total = total;
                }

                @Override
                public void onFatalError(String errorMessage) {
                    try {
                        // The fatal flag in the query marks a terminal report; the message is
                        // posted as a JSON object with a single fatalError key.
                        String uploadUrl = System.getProperty("confiforms.reportsUrl", "https://reports.vendor.example") + "/rest/api/v1/progress-report/" + transferId + "?fatal=true";
                        ConfiFormsHttpClient.makeRequest(uploadUrl, new JSONObject().put("fatalError", errorMessage).toString(), "POST", "Auth-Token:"+apiToken);
                    } catch (Throwable e) {
                        ConfiLogger.log("Reporting migration progress for " + transferId + " has failed", e);
                    }
                }
            };
            ConfiLogger.logInfo("About to start migration process for transferId = " + transferId);
            // The marker is returned only after startMigration returns, so the listener sees
            // whatever the routine recorded in it by then.
            migrationRoutineService.startMigration(transferId, migrationGateway, objectMapper, true, true, progressMarker);
            return progressMarker;
        }
    }

    @Override
    public String getCloudAppKey() {
        // Both methods return the same key, so the server app is paired with a cloud app of
        // identical key.
        return "com.calnetor.confluence.plugins.confiforms";
    }

    @Override
    public String getServerAppKey() {
        return "com.calnetor.confluence.plugins.confiforms";
    }

    @Override
    public Set<AccessScope> getDataAccessScopes() {
        // Declares four data access scopes, collected into a new mutable HashSet.
        return Stream.of(
                AccessScope.APP_DATA_OTHER,
                AccessScope.PRODUCT_DATA_OTHER,
                AccessScope.MIGRATION_TRACING_IDENTITY,
                AccessScope.MIGRATION_TRACING_PRODUCT)
                .collect(Collectors.toCollection(HashSet::new));
    }
}
