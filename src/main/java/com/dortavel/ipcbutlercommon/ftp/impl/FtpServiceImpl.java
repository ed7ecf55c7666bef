/*
 * Uploads one local file per call. Each upload opens its own connection to the stored host and
 * port, logs in, switches to passive mode and binary type, walks into the remote folder (creating
 * missing levels), stores the file and logs out. Any step that fails logs the server's reply text
 * and returns false. The finally block closes whatever connection is still open.
 */
package com.dortavel.ipcbutlercommon.ftp.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.dortavel.ipcbutlercommon.ftp.FtpService;

/**
 * FTP uploads on commons-net: one connection per upload, passive mode, binary transfer, UTF-8
 * file names.
 */
public class FtpServiceImpl implements FtpService {

    private static final Logger log = LoggerFactory.getLogger(FtpServiceImpl.class);

    private static final int CONNECT_TIMEOUT_MS = 10_000;

    private static final Duration DATA_TIMEOUT = Duration.ofSeconds(60);

    private final String host;

    private final int port;

    private final String account;

    private final String password;

    /**
     * @param port the control port; 0 or less means the default 21
     */
    public FtpServiceImpl(String host, int port, String account, String password) {
        this.host = host;
        // For example, a port of 0 or -1 becomes 21, while 2121 is kept as given.
        this.port = port > 0 ? port : FTP.DEFAULT_PORT;
        this.account = account;
        this.password = password;
    }

    @Override
    public boolean uploadFileToFtp(File localFile, String remoteDir, String remoteFileName) {
        if (localFile == null || !localFile.isFile()) {
            log.error("ftp upload: no such file {}", localFile);
            return false;
        }
        // A null or blank remote name falls back to the local name. For example, uploading
        // report.zip with name "" stores report.zip.
        String fileName = remoteFileName == null || remoteFileName.isBlank() ? localFile.getName() : remoteFileName;
        FTPClient client = new FTPClient();
        // The control encoding has to be set before connect(), so that folder and file names are
        // sent as UTF-8 on the control channel.
        client.setControlEncoding(StandardCharsets.UTF_8.name());
        client.setConnectTimeout(CONNECT_TIMEOUT_MS);
        client.setDataTimeout(DATA_TIMEOUT);
        try {
            client.connect(host, port);
            // A successful TCP connect can still carry a refusal greeting, so the reply code is
            // checked before logging in.
            if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
                log.error("ftp {}:{} refused the connection: {}", host, port, client.getReplyString());
                return false;
            }
            // A null account logs in as anonymous and a null password is sent as an empty one.
            if (!client.login(account == null ? "anonymous" : account, password == null ? "" : password)) {
                log.error("ftp {}:{} login of {} failed: {}", host, port, account, client.getReplyString());
                return false;
            }
            // Passive mode only changes how later data connections are opened, so it has to come
            // before the transfer.
            client.enterLocalPassiveMode();
            // Binary type stores the bytes unchanged. Without it the server may rewrite line
            // endings.
            if (!client.setFileType(FTP.BINARY_FILE_TYPE)) {
                log.error("ftp {}:{} binary mode refused: {}", host, port, client.getReplyString());
                return false;
            }
            if (!changeToDirectory(client, remoteDir)) {
                log.error("ftp {}:{} cannot enter folder {}: {}", host, port, remoteDir, client.getReplyString());
                return false;
            }
            boolean stored;
            // The stream is closed before the result is checked, so the local file is released
            // even when the store fails.
            try (InputStream in = Files.newInputStream(localFile.toPath())) {
                stored = client.storeFile(fileName, in);
            }
            if (!stored) {
                log.error("ftp {}:{} store of {} failed: {}", host, port, fileName, client.getReplyString());
                return false;
            }
            log.info("uploaded {} to ftp {}:{} {}/{}", localFile, host, port, remoteDir, fileName);
            client.logout();
            return true;
        } catch (IOException e) {
            log.error("ftp upload of {} to {}:{} failed: {}", localFile, host, port, e.toString());
            return false;
        } finally {
            // This also runs after a refused greeting or a failed login, which return before
            // reaching logout().
            if (client.isConnected()) {
                try {
                    client.disconnect();
                } catch (IOException ignored) {
                    // nothing more to do
                }
            }
        }
    }

    /**
     * Enters the folder, creating each missing level; an absolute path starts at the root.
     */
    private static boolean changeToDirectory(FTPClient client, String remoteDir) throws IOException {
        if (remoteDir == null || remoteDir.isBlank()) {
            return true;
        }
        // Backslashes count as separators. For example, "\\a//b/" becomes "/a//b/", which enters
        // the root, then "a", then "b", and the empty levels are skipped. A path without a leading
        // slash starts from the login folder.
        String dir = remoteDir.replace('\\', '/');
        if (dir.startsWith("/") && !client.changeWorkingDirectory("/")) {
            return false;
        }
        for (String level : dir.split("/")) {
            if (level.isEmpty()) {
                continue;
            }
            if (!client.changeWorkingDirectory(level)) {
                // When a level cannot be entered, it is created and then entered. If it exists but
                // cannot be entered, makeDirectory fails and so does the whole walk.
                if (!client.makeDirectory(level) || !client.changeWorkingDirectory(level)) {
                    return false;
                }
            }
        }
        return true;
    }
}
