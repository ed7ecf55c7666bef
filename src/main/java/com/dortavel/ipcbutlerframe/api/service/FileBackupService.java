/*
 * Declares directory-level backup operations: comparing, backing up, restoring from a point in
 * time, and removing sessions; each returns a list of strings.
 */
package com.dortavel.ipcbutlerframe.api.service;

import java.util.List;

public interface FileBackupService {

    public List<String> compare(String sourceDirectory, String destinationDirectory);
    /**
     * RuntimeException is unchecked, so this clause does not force callers to catch it.
     */
    public List<String> backup(String source, String backupDirectory) throws RuntimeException;

    public List<String> restore (String sourceBackupDirectory, String restoreDirectory, String fromDateTime);
    public List<String> remove(String repo, Integer numberOfSession);
}
