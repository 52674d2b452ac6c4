/*
 * Runs the ConfiForms cloud-migration pre-check report as a Confluence long-running task and
 * publishes the result as a temporary text file. runInternal opens a SAL transaction, and the
 * inner callback asks MigrationPreCheckReportService for the report. It passes a progress marker
 * that feeds the task's shared progress object and records any fatal error. A fatal error ends the
 * task as failed with that message as its status. Otherwise the report is written to the multipart
 * save directory, or the JVM temp directory, and the status gives the file's absolute path.
 */
package com.calnetor.confluence.plugins.confiforms.integrations.migration;

import com.atlassian.confluence.security.GateKeeper;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.calnetor.confluence.plugins.confiforms.util.AppActionContext;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class MigrationPreCheckReportTask extends ConfluenceAbstractLongRunningTask {
    private final MigrationPreCheckReportService migrationPreCheckReportService;
    private final TransactionTemplate transactionTemplate;
    private final GateKeeper gateKeeper;
    private final BootstrapManager bootstrapManager;
    /**
     * The user for whom prepareFileForExport registers a download path with GateKeeper.
     */
    private final ConfluenceUser user;
    /**
     * Passed unchanged to runReport with each run.
     */
    private final String baseUrl;

    public MigrationPreCheckReportTask(final MigrationPreCheckReportService migrationPreCheckReportService,
                                       TransactionTemplate transactionTemplate, GateKeeper gateKeeper,
                                       BootstrapManager bootstrapManager,
				                       ConfluenceUser user, String baseUrl) {
        this.migrationPreCheckReportService = migrationPreCheckReportService;
        this.transactionTemplate = transactionTemplate;
        this.gateKeeper = gateKeeper;
        this.bootstrapManager = bootstrapManager;
        this.user = user;
        this.baseUrl = baseUrl;
    }

    @Override
    protected void runInternal() {
        // Resets the percentage so a rerun of the task starts at zero before the report begins.
        progress.setPercentage(0);
        transactionTemplate.execute(new ExportTransactionCallback<Object>());
    }

    private class ExportTransactionCallback<T> implements TransactionCallback<T> {
        /**
         * Written by the marker's onFatalError while runReport runs and read once runReport
         * returns. A non-null value means the run failed, and only the last message reported is
         * kept.
         */
        private String fatalError;

        public T doInTransaction() {

            // The anonymous marker is the only link between the service and the task: it copies
            // counts into progress and captures fatal errors into fatalError.
            StringBuilder contents = migrationPreCheckReportService.runReport(new ErrorAwareProgressMarker() {
                @Override
                public void onProgress(int current, int total) {
                    progress.setCurrentCount(current);
                    progress.setTotalObjects(total);
                }

                @Override
                public void onFatalError(String errorMessage) {
                    fatalError = errorMessage;
                }

                @Override
                public int getTotal() {
                    // Lets the service read back the total it last set through onProgress.
                    return progress.getTotal();
                }
            }, baseUrl);

            // A fatal error still drives the percentage to 100 so the task shows as finished. No
            // file is written in this case, and the error text becomes the status.
            if (fatalError != null) {
                progress.setCompletedSuccessfully(false);
                progress.setPercentage(100);
                progress.setStatus(fatalError);
                return null;
            }

            // Reached only when runReport returns normally without a fatal error; if it throws, the
            // task is never marked successful or set to 100%.
            progress.setCompletedSuccessfully(true);
            progress.setPercentage(100);
            // The file name carries the current epoch milliseconds, so each run gets its own file,
            // for example confiforms-migration-pre-check-report-1700000000000.txt.
            // prepareFileForLink wraps any IOException in a RuntimeException, so a write failure
            // escapes before null is returned.
            progress.setStatus("Report is available at " + prepareFileForLink(contents, "confiforms-migration-pre-check-report-" + System.currentTimeMillis() + ".txt"));

            return null;
        }
    }

    /**
     * Chooses the Struts or the WebWork multipart save-dir property, depending on which framework
     * AppActionContext reports. When the chosen property is unset it falls back to the
     * java.io.tmpdir system property.
     */
    protected static String getConfluenceTempDirectoryPath(final BootstrapManager bootstrapManager) {
        final String filePathProperty = AppActionContext.isStrutsOrWebWork() ?
                bootstrapManager.getFilePathProperty("struts.multipart.saveDir") :
                bootstrapManager.getFilePathProperty("webwork.multipart.saveDir");
        return filePathProperty == null ?
                System.getProperty("java.io.tmpdir") : filePathProperty;
    }

    /**
     * Both paths are made canonical before the Confluence home is searched for, so symlinks and
     * ".." segments do not hide a match. When the home is found, the text up to it plus one
     * separator is cut off; otherwise the original path is kept. For example, home /conf and file
     * /conf/temp/r.txt give /download/temp/r.txt. Backslashes become forward slashes, so Windows
     * paths yield the same URL form.
     */
    protected String prepareDownloadPath(String path) throws IOException {
        String homeDir = new File(bootstrapManager.getConfluenceHome()).getCanonicalPath();
        String canonicalPath = new File(path).getCanonicalPath();
        int homeDirIndex = canonicalPath.indexOf(homeDir);
        if (homeDirIndex != -1) {
            path = canonicalPath.substring(homeDirIndex + homeDir.length() + 1);
        }
        return "/download/" + path.replaceAll("\\\\", "/");
    }

    /**
     * Reads the named file from the temp directory as UTF-8. Any Throwable is logged with the full
     * path and turned into a null return, so callers must handle null.
     */
    public static String readFromTempFile(BootstrapManager bootstrapManager, String fileName) {
        try {
            return FileUtils.readFileToString(new File(getConfluenceTempDirectoryPath(bootstrapManager) + File.separator + fileName), "UTF-8");
        } catch (Throwable e) {
            ConfiLogger.log("Could not read temporary file with mappings from " + getConfluenceTempDirectoryPath(bootstrapManager) + File.separator + fileName, e);
            return null;
        }
    }

    /**
     * Encodes the builder's text as UTF-8 and streams it into the file. Both streams are closed
     * quietly in finally, even when the copy fails, and a copy failure still propagates as
     * IOException.
     */
    static void writeContentToFile(StringBuilder fileContent, File file) throws IOException {
        InputStream inputStream = IOUtils.toInputStream(fileContent, "UTF-8");
        FileOutputStream outpuStream = new FileOutputStream(file);
        try {
            IOUtils.copy(inputStream, outpuStream);
        } finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outpuStream);
        }
    }

    /**
     * Returns the file's absolute server-side path, not a download URL. This is the text that ends
     * up in the task status.
     */
    protected String prepareFileForLink(StringBuilder fileContent, String fileName) {
        try {
            File file = writeToTempFile(bootstrapManager, fileContent, fileName);
            return file.getAbsolutePath();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Turns the written file into a /download/ URL relative to the Confluence home and registers
     * it with GateKeeper for this task's user. The contentType=text/plain query is appended only
     * after registration, so the registered key is the bare path.
     */
    protected String prepareFileForExport(StringBuilder fileContent, String fileName) {
        try {
            final File file = writeToTempFile(bootstrapManager, fileContent, fileName);
            String preparedDownloadPath = prepareDownloadPath(file.getPath());
            gateKeeper.addKey(preparedDownloadPath, user);
            return preparedDownloadPath + "?contentType=text/plain";
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates the temp directory if needed and removes any older file of the same name before
     * creating a fresh one. This means a repeated name replaces the old content instead of
     * appending to it. The directory path is looked up again for the file, so both lookups read
     * the same bootstrap properties.
     */
    public static File writeToTempFile(BootstrapManager bootstrapManager, StringBuilder fileContent, String fileName) throws IOException {
        File dir = new File(getConfluenceTempDirectoryPath(bootstrapManager));
        if(!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(getConfluenceTempDirectoryPath(bootstrapManager) + File.separator + fileName);
        if (file.exists()) {
            file.delete();
        }
        file.createNewFile();
        writeContentToFile(fileContent, file);
        return file;
    }

    public String getName() {
        return "ConfiForms cloud migration pre-check report task";
    }
}
