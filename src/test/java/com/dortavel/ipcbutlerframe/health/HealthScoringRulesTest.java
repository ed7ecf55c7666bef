/*
 * Unit-tests the scoring without the application: CommonHealthCollect is fed mocked stored
 * history, and HealthEvaluateService is given a mocked ApplicationContext and processor. Item
 * details come from the share of samples over a threshold, or from the fullest partition's
 * percentage, and are mapped to a level and penalty points. The service then collects the details
 * from every HealthCollectService bean the context names, folds the points into group and total
 * scores, and passes both to the processor. Every test builds its own collectors and service, so
 * no state carries over between them.
 */
package com.dortavel.ipcbutlerframe.health;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.context.ApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

import com.dortavel.ipcbutlercommon.common.entity.health.HealthDetail;
import com.dortavel.ipcbutlercommon.common.entity.health.HealthEvaluate;
import com.dortavel.ipcbutlercommon.common.enums.health.CommonHealthItemEnum;
import com.dortavel.ipcbutlercommon.common.vo.HistoryFacilityAttrVo;
import com.dortavel.ipcbutlerframe.api.service.IFacilityAttrMonitorService;
import com.dortavel.ipcbutlerframe.health.processors.HealthProcessor;
import com.dortavel.ipcbutlerframe.health.service.HealthCollectService;
import com.dortavel.ipcbutlerframe.health.service.HealthEvaluateService;
import com.dortavel.ipcbutlerframe.health.service.evaluate.CommonHealthCollect;

/**
 * How health is scored: the share of a day's stored samples over an item's threshold, the fullest
 * partition of the latest stored usage, the levels of both, and the group and total scores.
 */
class HealthScoringRulesTest {

    /**
     * A Mockito mock of the stored-history service; each test stubs only the attributes it reads.
     */
    private final IFacilityAttrMonitorService attrs = mock(IFacilityAttrMonitorService.class);

    private final CommonHealthCollect collect = new CommonHealthCollect();

    {
        // The collector is created with new rather than by Spring, so the mock has to be placed in
        // its private field by reflection before any test runs.
        ReflectionTestUtils.setField(collect, "facilityAttrMonitorService", attrs);
    }

    /**
     * Builds samples with only originalValue set, which is the field the scoring reads as the
     * sample value.
     */
    private static List<HistoryFacilityAttrVo> history(String... values) {
        return Arrays.stream(values).map(value -> HistoryFacilityAttrVo.builder().originalValue(value).build())
                .collect(Collectors.toList());
    }

    @Test
    void theShareOfStoredSamplesOverTheThresholdGivesLevelAndPoints() {
        // CPU load threshold 80: 81, 95 and 100 are over it; 80 itself, blanks and lower values are not
        when(attrs.getHistoryFacilityAttrs(eq("cpuLoad"), anyLong(), anyLong()))
                .thenReturn(history("81", "95", "100", "80", "", "12", "81", "90", "99", "5"));
        when(attrs.getHistoryFacilityAttrs(eq("boardTemp"), anyLong(), anyLong())).thenReturn(history("65.5", "69.9"));
        when(attrs.getHistoryFacilityAttrs(eq("gpuTemperature"), anyLong(), anyLong())).thenReturn(history("90", "unknown"));

        // Six of the ten CPU samples (81, 95, 100, 81, 90, 99) are over 80, so the share is 0.6,
        // which becomes score "60.0", level 3 and 30 points.
        HealthDetail cpu = collect.getUnhealthyValue(CommonHealthItemEnum.CPU_LOAD);
        assertThat(List.of(cpu.getType(), cpu.getScore(), cpu.getLevel(), cpu.getExceptionScores()))
                .containsExactly("LOAD", "60.0", 3, 30);
        // Neither board sample counts as over its threshold, so the share is 0 and the item gets
        // level 0 and no points.
        HealthDetail board = collect.getUnhealthyValue(CommonHealthItemEnum.BOARD_TEMP);
        assertThat(List.of(board.getScore(), board.getLevel(), board.getExceptionScores())).containsExactly("0.0", 0, 0);
        // a sample that is no number leaves the item at its default
        HealthDetail gpu = collect.getUnhealthyValue(CommonHealthItemEnum.GPU_TEMP);
        assertThat(List.of(gpu.getScore(), gpu.getLevel(), gpu.getExceptionScores())).containsExactly("0.0", 0, 0);
    }

    @Test
    void sharesAndPartitionUsageMapToTheirLevels() {
        // The share pairs sit on each boundary: 0.8 is the lowest share at level 4 (60 points),
        // 0.6 to 0.79 give level 3 (30), 0.2 gives level 2 (10), 0.19 drops to level 1 with no
        // points, and 0 gives level 0.
        assertThat(Arrays.asList(0.8, 0.79, 0.6, 0.2, 0.19, 0.0).stream().map(share -> {
            HealthDetail detail = CommonHealthCollect.genDefaultValue();
            CommonHealthCollect.calcValue(detail, share);
            return tuple(detail.getLevel(), detail.getExceptionScores());
        })).containsExactly(tuple(4, 60), tuple(3, 30), tuple(3, 30), tuple(2, 10), tuple(1, 0), tuple(0, 0));
        // Partition percentages use their own boundaries: 98 and up is level 4, 95 to 97.9 is
        // level 3, 90 is level 2, 80 is level 1 with no points, and 79.9 is level 0.
        assertThat(Arrays.asList(98.0, 97.9, 95.0, 90.0, 80.0, 79.9).stream().map(percent -> {
            HealthDetail detail = CommonHealthCollect.genDefaultValue();
            CommonHealthCollect.calcDiskValue(detail, percent);
            return tuple(detail.getLevel(), detail.getExceptionScores());
        })).containsExactly(tuple(4, 60), tuple(3, 30), tuple(3, 30), tuple(2, 10), tuple(1, 0), tuple(0, 0));
    }

    @Test
    void partitionUsageIsTheFullestPartitionOfTheLatestUsageEvenBesideADiskWithoutPartitions() {
        // Two real partitions at 96.2 % and 12.4 %, plus a device entry with an empty value, which
        // must not stop the maximum from being found.
        when(attrs.getLastOneHistoryFacilityAttrs("diskMostUsedPartition")).thenReturn(HistoryFacilityAttrVo.builder()
                .originalValue("/,D")
                .valueDetail("[{\"recordId\":\"/dev/vda\",\"value\":{\"driveLetter\":\"/\",\"partitionUsage\":220.5,"
                        + "\"partitionUsagePercentage\":96.2}},"
                        + "{\"recordId\":\"/dev/sdb\",\"value\":{\"driveLetter\":\"D\",\"partitionUsage\":10.1,"
                        + "\"partitionUsagePercentage\":12.4}},"
                        + "{\"recordId\":\"/dev/zram0\",\"value\":{}}]")
                .build());

        HealthDetail partition = collect.getPartitionHighUsedUnhealthyValue();

        // The fullest partition, 96.2 %, falls in the 95 to 97.9 band, so it gets level 3 and 30
        // points.
        assertThat(List.of(partition.getItem(), partition.getScore(), partition.getLevel(), partition.getExceptionScores()))
                .containsExactly("PARTITION_USED", "96.2", 3, 30);
    }

    @Test
    void groupScoresFallExponentiallyWithTheirPointsAndTheTotalWeighsSmartMost() {
        // Points add up per type: SMART collects 60 + 30 = 90. TEMPERATURE has 0 points and keeps
        // the full score of 100.
        HealthCollectService collector = () -> List.of(detail("LOAD", 30), detail("SMART", 60), detail("SMART", 30),
                detail("TEMPERATURE", 0));
        ApplicationContext context = mock(ApplicationContext.class);
        // The service finds collectors by asking the context for bean names of
        // HealthCollectService and then fetching each bean by name, so both calls are stubbed.
        when(context.getBeanNamesForType(HealthCollectService.class)).thenReturn(new String[] {"collector"});
        when(context.getBean(anyString())).thenReturn(collector);
        HealthProcessor processor = mock(HealthProcessor.class);
        HealthEvaluateService service = new HealthEvaluateService();
        // Like the collector, the service is built by hand, and its injected fields are set by
        // reflection.
        ReflectionTestUtils.setField(service, "applicationContext", context);
        ReflectionTestUtils.setField(service, "processor", processor);

        service.calculateHealth();

        @SuppressWarnings("unchecked")
        ArgumentCaptor<List<HealthEvaluate>> healths = ArgumentCaptor.forClass(List.class);
        // The details handed on are compared with a fresh call to the same collector, so the
        // processor gets the collected details as well as the computed scores.
        verify(processor).dealData(healths.capture(), eq(collector.getUnhealthyValue()));
        // 100·e^(-points/100): LOAD 30 → 74, SMART 90 → 41; total 0.7·41 + 0.2·100 + 0.1·74 = 56.1
        assertThat(healths.getValue()).extracting(HealthEvaluate::getItem, HealthEvaluate::getScore, HealthEvaluate::getLevel)
                .containsExactly(tuple("LOAD", 74, "1"), tuple("TEMPERATURE", 100, "0"), tuple("SMART", 41, "2"),
                        tuple("TOTAL", 56, "2"));
    }

    @Test
    void aFailingCollectorLeavesTheOthersScored() {
        // The failing collector is named first, so the test shows that an exception in an earlier
        // collector does not skip the ones after it.
        HealthCollectService failing = () -> {
            throw new NumberFormatException("For input string: \"N/A\"");
        };
        HealthCollectService collector = () -> List.of(detail("LOAD", 30));
        ApplicationContext context = mock(ApplicationContext.class);
        when(context.getBeanNamesForType(HealthCollectService.class)).thenReturn(new String[] {"failing", "collector"});
        when(context.getBean("failing")).thenReturn(failing);
        when(context.getBean("collector")).thenReturn(collector);
        HealthProcessor processor = mock(HealthProcessor.class);
        HealthEvaluateService service = new HealthEvaluateService();
        ReflectionTestUtils.setField(service, "applicationContext", context);
        ReflectionTestUtils.setField(service, "processor", processor);

        service.calculateHealth();

        // The processor still gets the surviving collector's details, so a collector that throws
        // is left out instead of aborting calculateHealth.
        verify(processor).dealData(any(), eq(collector.getUnhealthyValue()));
    }

    /**
     * Starts from genDefaultValue, so these details differ only in type and points, which are the
     * only inputs the group scoring needs here.
     */
    private static HealthDetail detail(String type, int points) {
        HealthDetail detail = CommonHealthCollect.genDefaultValue();
        detail.setType(type);
        detail.setExceptionScores(points);
        return detail;
    }
}
