package com.dortavel.ipcbutlercommon.ftp;

import java.io.File;

/**
 * Uploads to an FTP server.
 */
public interface FtpService {

    /**
     * Stores a local file on the server as {@code remoteDir/remoteFileName}, creating the remote
     * folders that are missing and replacing an existing file of that name.
     *
     * @return true when the whole file was stored; false on any failure (logged)
     */
    boolean uploadFileToFtp(File localFile, String remoteDir, String remoteFileName);
}
