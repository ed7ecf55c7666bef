/*
 * Runs the transfer helpers and the schedule service against real servers on the loopback address.
 * Each test gets a fresh HTTP server on a free port that streams CONTENT slowly, while the FTP and
 * Quartz tests start their own server or scheduler inside the test and stop it in a finally block.
 * The download tests run HttpService.downloadFile on another thread and steer it through
 * DownloadFileContext, keyed by the target File: they read its progress and set its pause or
 * cancel flag while bytes are still arriving. awaitTrue is the shared poll that waits up to 5 s
 * for a condition and fails the test otherwise.
 */
package com.dortavel.ipcbutlercommon;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

import com.dortavel.ipcbutlercommon.common.entity.Task;
import com.dortavel.ipcbutlercommon.ftp.impl.FtpServiceImpl;
import com.dortavel.ipcbutlercommon.http.DownloadFileContext;
import com.dortavel.ipcbutlercommon.http.HttpService;
import com.dortavel.ipcbutlercommon.http.ResponseResult;
import com.dortavel.ipcbutlercommon.quartz.schedule.ScheduleService;
import com.sun.net.httpserver.HttpServer;

/**
 * Downloads, FTP uploads and cron jobs against servers the test starts on the loopback address.
 */
class TransfersAndScheduleTest {

    /** 512 KB sent in 8 KB chunks every 20 ms: about 1.3 s, slow enough to watch. */
    private static final byte[] CONTENT = new byte[512 * 1024];

    /**
     * CONTENT's length is exactly 64 chunks of this size, so every write in the handler stays
     * inside the array; a size that does not divide it would make the last write run past the end.
     */
    private static final int CHUNK = 8 * 1024;

    /**
     * JUnit creates and deletes a fresh folder for each test, so the emptiness check in the cancel
     * test sees only what that one download left behind.
     */
    @TempDir
    Path dir;

    private HttpServer http;

    private ExecutorService pool;

    private String url;

    @BeforeEach
    void startHttpServer() throws IOException {
        // The fixed seed refills the shared array with the same bytes before every test, so
        // comparing it with a downloaded or uploaded file is repeatable.
        new Random(7).nextBytes(CONTENT);
        pool = Executors.newCachedThreadPool();
        // Port 0 lets the system pick a free port, which is read back into url after start; a
        // backlog of 0 means the system default.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Handlers run on the cached pool, so a stalled transfer does not hold up the server
        // itself.
        http.setExecutor(pool);
        http.createContext("/file.bin", exchange -> {
            exchange.getResponseHeaders().add("ETag", "\"v1\"");
            // Declares the full length up front as Content-Length before any chunk is sent.
            exchange.sendResponseHeaders(200, CONTENT.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int offset = 0; offset < CONTENT.length; offset += CHUNK) {
                    out.write(CONTENT, offset, CHUNK);
                    out.flush();
                    // The sleep throws InterruptedException when shutdownNow interrupts the
                    // handler at teardown; that and a broken pipe are both caught, so the handler
                    // simply ends.
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort() + "/file.bin";
    }

    @AfterEach
    void stopHttpServer() {
        http.stop(0);
        pool.shutdownNow();
    }

    @Test
    void aDownloadReportsProgressHoldsWhilePausedAndReturnsTheFileWithItsETag() throws Exception {
        // The sub folder does not exist yet, so the test also expects the download to create the
        // parent directory.
        File target = dir.resolve("sub/file.bin").toFile();
        CompletableFuture<ResponseResult> download = CompletableFuture.supplyAsync(() -> HttpService.downloadFile(url, null, target));
        // Pausing only after the first bytes have landed makes sure the download is mid-stream and
        // not still connecting.
        awaitTrue(() -> DownloadFileContext.getDownloadFileProgress(target) > 0);

        DownloadFileContext.setDownloadFilePaused(target, true);
        // The first wait lets a chunk already in flight be counted before the reference value is
        // taken; the second shows progress stays frozen for 600 ms, in which about 30 more 20 ms
        // chunks would otherwise have arrived.
        Thread.sleep(300);
        double paused = DownloadFileContext.getDownloadFileProgress(target);
        Thread.sleep(600);
        assertThat(DownloadFileContext.getDownloadFileProgress(target)).isEqualTo(paused).isBetween(0.0, 1.0);
        assertThat(paused).isLessThan(1.0);
        assertThat(download).isNotDone();

        DownloadFileContext.setDownloadFilePaused(target, false);
        // After resuming, the remaining chunks need roughly a second, well inside the 10 s limit.
        ResponseResult result = download.get(10, TimeUnit.SECONDS);
        assertThat(result.isSuccess()).isTrue();
        assertThat(result.getHeaders().get("ETag")).isEqualTo("\"v1\"");
        assertThat(Files.readAllBytes(target.toPath())).isEqualTo(CONTENT);
        // The test expects the progress entry of a finished download to read negative.
        assertThat(DownloadFileContext.getDownloadFileProgress(target)).isNegative();
    }

    @Test
    void aCancelledDownloadAnswersCancelSuccessAndLeavesNoFile() throws Exception {
        File target = dir.resolve("file.bin").toFile();
        CompletableFuture<ResponseResult> download = CompletableFuture.supplyAsync(() -> HttpService.downloadFile(url, null, target));
        awaitTrue(() -> DownloadFileContext.getDownloadFileProgress(target) > 0);

        // Cancelling mid-stream must end the call within 5 s with a failed result whose text is
        // the CANCEL_SUCCESS constant.
        DownloadFileContext.setDownloadFileCanceled(target, true);
        ResponseResult result = download.get(5, TimeUnit.SECONDS);
        assertThat(result.isSuccess()).isFalse();
        assertThat(result.getResult()).isEqualTo(HttpService.CANCEL_SUCCESS);
        // The temp folder must be empty, so neither a finished nor a partial file may remain.
        assertThat(dir.toFile().list()).isEmpty();
    }

    @Test
    void anFtpUploadCreatesTheFoldersAndStoresTheFile() throws Exception {
        Path home = Files.createDirectories(dir.resolve("ftp-home"));
        BaseUser user = new BaseUser();
        user.setName("butler");
        user.setPassword("secret");
        user.setHomeDirectory(home.toString());
        // Write permission is the only authority granted; the FTP server needs it to create
        // folders and store files.
        user.setAuthorities(List.of(new WritePermission()));
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        users.save(user);
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        // Port 0 again; the bound port is read from the listener only after the server has
        // started.
        listenerFactory.setPort(0);
        Listener listener = listenerFactory.createListener();
        FtpServerFactory serverFactory = new FtpServerFactory();
        serverFactory.setUserManager(users);
        serverFactory.addListener("default", listener);
        FtpServer ftp = serverFactory.createServer();
        ftp.start();
        try {
            Path local = dir.resolve("report.log");
            Files.write(local, CONTENT);
            int port = listener.getPort();

            // The folders /logs/2024 do not exist under the home folder, so true here means the
            // service created both levels before storing the file under its new name.
            assertThat(new FtpServiceImpl("127.0.0.1", port, "butler", "secret")
                    .uploadFileToFtp(local.toFile(), "/logs/2024", "uploaded.log")).isTrue();
            assertThat(Files.readAllBytes(home.resolve("logs/2024/uploaded.log"))).isEqualTo(CONTENT);
            // The same upload with a wrong password must report false rather than throw.
            assertThat(new FtpServiceImpl("127.0.0.1", port, "butler", "wrong")
                    .uploadFileToFtp(local.toFile(), "/logs", "other.log")).isFalse();
        } finally {
            ftp.stop();
        }
    }

    @Test
    void cronJobsFireEachSecondAndStopWhenTheirGroupIsRemoved() throws Exception {
        Properties properties = new Properties();
        // StdSchedulerFactory keeps schedulers in a shared repository by instance name, so a
        // unique name gives this test its own scheduler; RAMJobStore keeps the jobs in memory
        // only.
        properties.setProperty("org.quartz.scheduler.instanceName", "test-" + UUID.randomUUID());
        properties.setProperty("org.quartz.threadPool.threadCount", "3");
        properties.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
        Scheduler scheduler = new StdSchedulerFactory(properties).getScheduler();
        scheduler.start();
        try {
            ScheduleService service = new ScheduleService(scheduler);
            Task task = new Task();
            AtomicInteger runsA = new AtomicInteger();
            AtomicInteger runsB = new AtomicInteger();
            AtomicInteger runsOther = new AtomicInteger();
            // Three jobs fire every second: two share the group sn1, and a third reuses the name a
            // under sn2, so a name alone does not identify a job. The first callback counts only
            // when it is handed the same Task object that was scheduled.
            service.startCommonScheduleJob("a", "sn1", "0/1 * * * * ?", task, t -> {
                if (t == task) {
                    runsA.incrementAndGet();
                }
            });
            service.startCommonScheduleJob("b", "sn1", "0/1 * * * * ?", task, t -> runsB.incrementAndGet());
            service.startCommonScheduleJob("a", "sn2", "0/1 * * * * ?", task, t -> runsOther.incrementAndGet());
            // Waiting for at least two runs of each shows that both sn1 jobs repeat rather than
            // fire once.
            awaitTrue(() -> runsA.get() >= 2 && runsB.get() >= 2);

            // Removing group sn1 must report its two jobs and leave the sn2 job running.
            assertThat(service.deleteScheduleJobGroup("sn1")).isEqualTo(2);
            // The short pause lets a run that has already started finish before the counts are
            // taken.
            Thread.sleep(200);
            int a = runsA.get();
            int b = runsB.get();
            int other = runsOther.get();
            // 2.2 s spans at least two one-second firings, so any surviving sn1 job would raise
            // its count, while the sn2 count must rise.
            Thread.sleep(2200);
            assertThat(runsA.get()).isEqualTo(a);
            assertThat(runsB.get()).isEqualTo(b);
            assertThat(runsOther.get()).isGreaterThan(other);
        } finally {
            // false does not wait for running jobs, which keeps teardown quick.
            scheduler.shutdown(false);
        }
    }

    /**
     * Polls every 10 ms; once 5 s have passed, the assertion fails with its message instead of
     * letting the test hang.
     */
    private static void awaitTrue(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (!condition.getAsBoolean()) {
            assertThat(System.nanoTime()).as("condition not met within 5 s").isLessThan(deadline);
            Thread.sleep(10);
        }
    }
}
