/*
 * Tests the monitor decision and scheduling rules without a Spring context. An AttrMonitorDecision
 * is given an EventProcessor subclass that collects the outlier text instead of sending it. An
 * anonymous MonitorJob makes every task run count itself per incident and then throw. The decision
 * tests feed value maps, thresholds and check conditions and compare the collected texts. The
 * scheduling tests call handleTask or handleTaskByPolicyCode on a two-thread executor with a
 * shared task map, then inspect the map, the futures and the run counts. A system-clock job and a
 * GPU PCIe monitor also run against the same collecting processor.
 */
package com.dortavel.ipcbutlerframe.event.job.monitor;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.mockito.Mockito;
import org.springframework.test.util.ReflectionTestUtils;

import com.dortavel.ipcbutlercommon.common.dto.event.EndpointMonitorConfig;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrDetail;
import com.dortavel.ipcbutlercommon.common.enums.event.Event;
import com.dortavel.ipcbutlercommon.common.vo.event.CheckVo;
import com.dortavel.ipcbutlerframe.attributes.manager.IGpuManager;
import com.dortavel.ipcbutlerframe.event.job.monitor.impl.GpuPcieMonitor;
import com.dortavel.ipcbutlerframe.event.service.impl.EventProcessor;

/**
 * The rules the sampled monitors rest on: when a value map makes AttrMonitorDecision send its
 * event, and how MonitorJob schedules, replaces and stops the task of each incident.
 */
class MonitorRulesTest {

    /**
     * Texts in the order they were sent. The decision, clock and GPU tests all share this list,
     * because each is given decision.eventProcessor.
     */
    private final List<String> sent = new ArrayList<>();

    private final AttrMonitorDecision decision = new AttrMonitorDecision();

    {
        // The initializer has to follow decision's declaration, because instance initializers run
        // in textual order and decision would otherwise still be null.
        decision.eventProcessor = new EventProcessor() {
            @Override
            public void sendEventMessage(EndpointMonitorConfig config, String outlierDesc) {
                sent.add(outlierDesc);
            }
        };
    }

    /**
     * Tasks scheduled here keep running after a test unless the executor is shut down, which
     * happens after each test.
     */
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(2);

    /**
     * handleTask puts an entry here for each started incident and removes it when the incident is
     * stopped.
     */
    private final Map<Event, ApqEndpointMonitorJob.MonitorTask> tasks = new ConcurrentHashMap<>();

    /** counts the runs of each incident; every run throws, as a failing sample would */
    private final Map<String, AtomicInteger> runs = new ConcurrentHashMap<>();

    /**
     * Counts list-form starts, so a test can show that a list of disabled configs starts nothing.
     */
    private final AtomicInteger listStarts = new AtomicInteger();

    private final MonitorJob job = new MonitorJob() {
        @Override
        protected void startTask(EndpointMonitorConfig config) {
            // The run is handed to executeMonitorAttrTask. Because each run throws, the repeated
            // runs the tests await show that a failing run does not end the schedule.
            executeMonitorAttrTask(config, () -> {
                runs.computeIfAbsent(config.getIncidentId(), k -> new AtomicInteger()).incrementAndGet();
                throw new IllegalStateException("sample failed");
            });
        }

        @Override
        public void startTask(List<EndpointMonitorConfig> configs) {
            listStarts.incrementAndGet();
            // Only the first config is started, so its event becomes the task key for the whole
            // list.
            startTask(configs.get(0));
        }
    };

    @AfterEach
    void stopExecutor() {
        executor.shutdownNow();
    }

    private static EndpointMonitorConfig config(Event event, int enabled, long interval, TimeUnit unit) {
        EndpointMonitorConfig config = new EndpointMonitorConfig();
        // The incident id and policy code come from the event. The identifier "W7_JOB" matches the
        // job name the tests pass to handleTask.
        config.setIncidentId(event.getIncidentId());
        config.setCode(event.getPolicyCode());
        config.setEnabled(enabled);
        config.setReportInterval(interval);
        config.setReportIntervalUnit(unit);
        config.setReportIncidentIdentifier("W7_JOB");
        return config;
    }

    private static CheckVo check(String code, String op, String threshold) {
        CheckVo check = new CheckVo();
        check.setCode(code);
        check.setOp(op);
        check.setThreshold(threshold);
        return check;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + Duration.ofSeconds(5).toNanos();
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            Thread.sleep(20);
        }
        assertThat(condition.getAsBoolean()).isTrue();
    }

    private int runsOf(Event event) {
        // Returns 0 for an incident that never ran, without adding an entry.
        return runs.getOrDefault(event.getIncidentId(), new AtomicInteger()).get();
    }

    @Test
    void aSingleThresholdFiresOnlyWhenEveryDoubleIsAboveItAndFillsTheTemplateInOrder() {
        EndpointMonitorConfig config = new EndpointMonitorConfig();
        config.setThresholdValue(80.0);
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("cpu", 85.0);
        values.put("mem", 90.0);
        values.put("cores", 4);
        // Both doubles, 85.0 and 90.0, exceed 80. The int 4 is not compared but still fills the
        // third placeholder, in insertion order, giving "85.0 / 90.0 / 4".
        decision.decision(config, values, "{} / {} / {}");
        values.put("mem", 80.0);
        // mem at 80.0 equals the threshold rather than exceeding it, so nothing is sent.
        decision.decision(config, values, "{}");
        assertThat(sent).containsExactly("85.0 / 90.0 / 4");
    }

    /**
     * A threshold of ${limit} names another value in the map, here 85.0: 90 fires and 84 does not.
     * The != row and the non-numeric "hot" row are expected not to fire.
     */
    @ParameterizedTest(name = "{0} {1} {2} -> {3}")
    @CsvSource({
            "80,   =,  80,       true",  "80.5, =,  80,   false",
            "81,   >,  80,       true",  "80,   >,  80,   false",
            "80,   >=, 80,       true",  "79,   >=, 80,   false",
            "79,   <,  80,       true",  "80,   <,  80,   false",
            "80,   <=, 80,       true",  "81,   <=, 80,   false",
            "true, =,  true,     true",  "false, =, true, false",
            "90,   >,  ${limit}, true",  "84,   >,  ${limit}, false",
            "80,   !=, 70,       false", "hot,  >,  0,    false"})
    void aConditionComparesItsValueWithItsThresholdByItsOperator(String value, String op, String threshold,
                                                                  boolean fires) {
        EndpointMonitorConfig config = new EndpointMonitorConfig();
        config.setCheckCondition(List.of(check("x", op, threshold)));
        Map<String, Object> values = new LinkedHashMap<>();
        // "true" and "false" become Booleans; every other value stays a string.
        values.put("x", value.matches("true|false") ? (Object) Boolean.valueOf(value) : value);
        values.put("limit", 85.0);
        decision.decision(config, values, "{}");
        assertThat(sent).hasSize(fires ? 1 : 0);
    }

    @Test
    void everyConditionMustHoldAndAMissingValueFailsItsCondition() {
        EndpointMonitorConfig config = new EndpointMonitorConfig();
        config.setCheckCondition(List.of(check("temp", ">", "70"), check("fanStop", "=", "true")));
        // fanStop false fails the second condition, and a map without fanStop fails it as well.
        decision.decision(config, new LinkedHashMap<>(Map.of("temp", 75.0, "fanStop", false)), "{}");
        decision.decision(config, new LinkedHashMap<>(Map.of("temp", 75.0)), "{}");
        assertThat(sent).isEmpty();
        decision.decision(config, new LinkedHashMap<>(Map.of("temp", 75.0, "fanStop", true)), "fired");
        assertThat(sent).containsExactly("fired");
    }

    @Test
    void aNewIntervalReplacesTheTaskOfItsIncidentAndAFailingRunDoesNotEndTheSchedule() throws Exception {
        EndpointMonitorConfig other = config(Event.MEMORY_LOAD_HIGH, 1, 50, TimeUnit.MILLISECONDS);
        other.setReportIncidentIdentifier("OTHER_JOB");
        // other carries the identifier OTHER_JOB, so a call for "W7_JOB" leaves it unscheduled:
        // the map holds only CPU_LOAD_HIGH, and memory never runs.
        job.handleTask(List.of(config(Event.CPU_LOAD_HIGH, 1, 1, TimeUnit.HOURS), other), executor, tasks, "W7_JOB");
        // Waiting for the first run of an hourly task shows that it runs once without waiting an
        // hour.
        await(() -> runsOf(Event.CPU_LOAD_HIGH) == 1);
        ScheduledFuture<?> hourly = tasks.get(Event.CPU_LOAD_HIGH).getScheduledFuture();
        assertThat(tasks).containsOnlyKeys(Event.CPU_LOAD_HIGH);

        // The same incident with a new interval must cancel the old future and store a new one.
        job.handleTask(List.of(config(Event.CPU_LOAD_HIGH, 1, 50, TimeUnit.MILLISECONDS)), executor, tasks, "W7_JOB");
        assertThat(hourly.isCancelled()).isTrue();
        assertThat((Object) tasks.get(Event.CPU_LOAD_HIGH).getScheduledFuture()).isNotSameAs(hourly);
        // A plain fixed-rate ScheduledExecutorService task stops after a run throws, so reaching
        // four runs shows that each failure is contained.
        await(() -> runsOf(Event.CPU_LOAD_HIGH) >= 4);
        assertThat(runsOf(Event.MEMORY_LOAD_HIGH)).isZero();
    }

    @Test
    void aDisabledConfigStopsItsRunningTaskAndAListOfDisabledConfigsStartsNothing() throws Exception {
        job.handleTask(List.of(config(Event.CPU_LOAD_HIGH, 1, 50, TimeUnit.MILLISECONDS)), executor, tasks, "W7_JOB");
        await(() -> runsOf(Event.CPU_LOAD_HIGH) >= 2);
        ScheduledFuture<?> running = tasks.get(Event.CPU_LOAD_HIGH).getScheduledFuture();
        job.handleTask(List.of(config(Event.CPU_LOAD_HIGH, 0, 50, TimeUnit.MILLISECONDS)), executor, tasks, "W7_JOB");
        assertThat(running.isCancelled()).isTrue();
        assertThat(tasks).isEmpty();

        List<EndpointMonitorConfig> clock = List.of(config(Event.NO_PTP_DEV, 1, 1, TimeUnit.HOURS),
                config(Event.SYSCLOCK_FAST, 1, 1, TimeUnit.HOURS));
        // Two enabled configs under one policy code start as a single list task keyed by the first
        // config's event.
        job.handleTaskByPolicyCode(clock, executor, tasks, "SYSTEM_CLOCK");
        assertThat(tasks).containsOnlyKeys(Event.NO_PTP_DEV);
        clock.forEach(c -> c.setEnabled(0));
        // With both disabled, the task is removed and no list start follows, so listStarts stays
        // at 1.
        job.handleTaskByPolicyCode(clock, executor, tasks, "SYSTEM_CLOCK");
        assertThat(listStarts).hasValue(1);
        assertThat(tasks).isEmpty();
    }

    @Test
    void withNoPtpDeviceHereADisabledNoDeviceConfigSendsNothingWhileAnotherClockConfigIsOn() {
        MonitorSystemJob clock = new MonitorSystemJob();
        // The real clock job gets the collecting processor.
        clock.eventProcessor = decision.eventProcessor;
        clock.handleTaskByPolicyCode(List.of(config(Event.NO_PTP_DEV, 0, 1, TimeUnit.HOURS),
                config(Event.SYSCLOCK_FAST, 1, 1, TimeUnit.HOURS)), executor, tasks, "SYSTEM_CLOCK");
        // sent is read right after the call returns, with the no-device config disabled and the
        // other clock config on.
        assertThat(sent).isEmpty();
    }

    @Test
    void aGpuWithoutLinkWidthIsJudgedOnItsGenerationAndTheNextGpuIsStillChecked() {
        IGpuManager gpus = Mockito.mock(IGpuManager.class);
        // GPU 0 has no link-width values, so only its generation, 3 against a maximum of 4, is
        // judged. GPU 1 matches on generation, 4 against 4, but its width is 8 against 16.
        Mockito.when(gpus.getPcieInfo()).thenReturn(FacilityAttrContent.builder().attrDetails(List.of(
                FacilityAttrDetail.builder().recordId("GPU 0")
                        .value(Map.of("PCIe Generation/Current", 3, "PCIe Generation/Max", 4)).build(),
                FacilityAttrDetail.builder().recordId("GPU 1").value(Map.of("PCIe Generation/Current", 4,
                        "PCIe Generation/Max", 4, "Link Width/Current", 8, "Link Width/Max", 16)).build())).build());
        GpuPcieMonitor pcie = new GpuPcieMonitor();
        // The mocked manager is set through reflection on the gpuManager field.
        ReflectionTestUtils.setField(pcie, "gpuManager", gpus);
        ReflectionTestUtils.setField(pcie, "eventProcessor", decision.eventProcessor);
        pcie.run();
        // One text per GPU, in GPU order. A GPU without link width still yields a report, and the
        // second GPU is still checked.
        assertThat(sent).containsExactly("GPU 0(PCIe Generation/Current: 3;PCIe Generation/Max: 4;)",
                "GPU 1(Link Width/Current: 8;Link Width/Max: 16)");
    }
}
