/*
 * Feeds the GPU manager fixed nvidia-smi output for two cards and checks the attributes it builds.
 * Each command the manager runs is looked up in OUTPUT by its exact text, except ECC queries,
 * which are folded into one key per card; an unknown command answers no lines. Before each test
 * the card list in NvidiaSmiUtil is replaced with cards 0 and 1 and the static command mock is
 * installed. After each test both are undone and the nvidia-smi flag is reset, since all three are
 * static state that other tests share.
 */
package com.dortavel.ipcbutlerframe.attributes;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.startsWith;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.springframework.test.util.ReflectionTestUtils;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlercommon.common.utils.CommandExecutionUtil;
import com.dortavel.ipcbutlerframe.attributes.manager.def.GpuManagerImpl;
import com.dortavel.ipcbutlerframe.attributes.utils.NvidiaSmiUtil;
import com.dortavel.ipcbutlerframe.common.context.AttributeApplicationContext;

/**
 * The GPU attributes as the GPU manager builds them from nvidia-smi's answers, given in the text
 * nvidia-smi prints (two cards; the commands are answered through a static mock of the command
 * runner, on this thread only).
 */
class NvidiaSmiParsingTest {

    /**
     * The prefix of every per-field query; the mock also uses it to spot ECC queries.
     */
    private static final String Q = "nvidia-smi --query-gpu=";

    /**
     * Maps each command text to the output it prints, with lines separated by "\n".
     */
    private static final Map<String, String> OUTPUT = new HashMap<>();

    static {
        answer("name", "", "NVIDIA GeForce RTX 3060", "NVIDIA RTX A2000 12GB");
        answer("driver_version", "", "535.154.05", "535.154.05");
        // The totals 12288 + 6144 make the summed 18432 MB. Free 9216 and 6000 leave 3072 + 144 =
        // 3216 MB used.
        answer("memory.total", ",nounits", "12288", "6144");
        answer("memory.free", ",nounits", "9216", "6000");
        // The summaries expect the higher card's value here and in the next two fields: 71, 1777
        // and 37.
        answer("temperature.gpu", "", "45", "71");
        answer("clocks.current.graphics", ",nounits", "1777", "210");
        answer("utilization.gpu", ",nounits", "37", "0");
        answer("utilization.encoder,utilization.decoder,utilization.jpeg,utilization.ofa", ",nounits",
                "0, 12, 0, 0", "0, 0, 0, 0");
        // Per card, the values in field order are generation current, generation max, width
        // current and width max.
        answer("pcie.link.gen.gpucurrent,pcie.link.gen.max,pcie.link.width.current,pcie.link.width.max", "",
                "1, 4, 16, 16", "4, 4, 8, 16");
        // Card 0 has one active reason, card 1 none.
        answer("clocks_event_reasons.hw_thermal_slowdown,clocks_event_reasons.hw_power_brake_slowdown,"
                        + "clocks_event_reasons.sw_thermal_slowdown,clocks_event_reasons.sw_power_cap", "",
                "Not Active, Not Active, Not Active, Active", "Not Active, Not Active, Not Active, Not Active");
        OUTPUT.put("nvidia-smi -i 0 -q -d TEMPERATURE", String.join("\n",
                "", "==============NVSMI LOG==============", "",
                "Timestamp                                 : Mon Jan 15 10:00:00 2024",
                "Driver Version                            : 535.154.05", "",
                "Attached GPUs                             : 2",
                "GPU 00000000:01:00.0",
                "    Temperature",
                "        GPU Current Temp                  : 45 C",
                "        GPU Shutdown Temp                 : 98 C",
                "        GPU Slowdown Temp                 : 95 C",
                "        GPU Max Operating Temp            : 93 C",
                "        GPU Target Temperature            : 83 C",
                "        Memory Current Temp               : N/A",
                "        Memory Max Operating Temp         : N/A"));
        // newer drivers name the limits "T.Limit"
        OUTPUT.put("nvidia-smi -i 1 -q -d TEMPERATURE", String.join("\n",
                "    Temperature",
                "        GPU Current Temp                  : 52 C",
                "        GPU T.Limit Temp                  : 35 C",
                "        GPU Shutdown T.Limit Temp         : -7 C",
                "        GPU Slowdown T.Limit Temp         : -2 C",
                "        Memory Current Temp               : N/A"));
        // 32 ECC counters: none on a GeForce, a corrected one on the A2000
        OUTPUT.put("ecc -i 0", String.join(", ", Collections.nCopies(32, "[N/A]")));
        // Card 1's 32 counters: the first and the eighth are 1, the rest are 0.
        OUTPUT.put("ecc -i 1", "1, 0, 0, 0, 0, 0, 0, 1, " + String.join(", ", Collections.nCopies(24, "0")));
    }

    /**
     * Registers the same fields for both cards. The units argument is appended to the format list,
     * so ",nounits" gives "csv,noheader,nounits".
     */
    private static void answer(String fields, String units, String gpu0, String gpu1) {
        OUTPUT.put(Q + fields + " -i 0 --format=csv,noheader" + units, gpu0);
        OUTPUT.put(Q + fields + " -i 1 --format=csv,noheader" + units, gpu1);
    }

    /**
     * Created directly, outside Spring, so it reads only the static state set up here.
     */
    private final GpuManagerImpl gpuManager = new GpuManagerImpl();

    /**
     * Holds the real card list so it can be put back after each test.
     */
    private Object gpuIdsBefore;

    private MockedStatic<CommandExecutionUtil> commands;

    @BeforeEach
    void twoGpus() {
        // The GPU count is read once, when the class loads (here: with the real runner); the two
        // cards it would have counted are set in its place.
        NvidiaSmiUtil.getGpuDriverProvider();
        gpuIdsBefore = ReflectionTestUtils.getField(NvidiaSmiUtil.class, "gpuIds");
        // Insertion order keeps card 0 before card 1, which is the order of the joined values and
        // of the detail indexes.
        Map<Integer, String> twoGpus = new LinkedHashMap<>();
        twoGpus.put(0, "GPU 0");
        twoGpus.put(1, "GPU 1");
        ReflectionTestUtils.setField(NvidiaSmiUtil.class, "gpuIds", twoGpus);
        // Mockito's static mock acts on this thread only and lasts until restore closes it.
        commands = Mockito.mockStatic(CommandExecutionUtil.class);
        commands.when(() -> CommandExecutionUtil.executeLinuxCommandWaitTimeout(anyString(), anyLong()))
                .thenAnswer(call -> {
                    String command = call.getArgument(0);
                    // An ECC query becomes "ecc -i " plus the single character after " -i ", which
                    // is the card number. Any other command is looked up as it is.
                    String key = command.startsWith(Q + "ecc.errors.") ? "ecc -i " + command.charAt(command.indexOf(" -i ") + 4)
                            : command;
                    // The output is split into lines, as the runner returns them.
                    return OUTPUT.containsKey(key) ? List.of(OUTPUT.get(key).split("\n")) : List.of();
                });
    }

    @AfterEach
    void restore() {
        // Closed first, so nothing below runs against the mock.
        commands.close();
        ReflectionTestUtils.setField(NvidiaSmiUtil.class, "gpuIds", gpuIdsBefore);
        // The flag gates the extended values and is static, so it is reset for the tests that
        // follow.
        AttributeApplicationContext.setHasNvidiaSmi(false);
    }

    @Test
    void namesSizesTemperaturesAndLoadsAreReadPerCardAndJoinedSummedOrTheHighest() {
        // Card names joined with a comma, card 0 first.
        assertThat(gpuManager.getGpuDeviceName().getAttrData()).isEqualTo("NVIDIA GeForce RTX 3060,NVIDIA RTX A2000 12GB");
        assertThat(gpuManager.getGpuDriverDescription().getAttrData())
                .isEqualTo("NVIDIA GeForce RTX 3060, driver 535.154.05,NVIDIA RTX A2000 12GB, driver 535.154.05");
        assertThat(gpuManager.getGpuVideoRamMB().getAttrData()).isEqualTo(18432);
        // used = total - free; the used share rounds up at two decimals: 144 of 6144 MB gives 3 %
        assertThat(gpuManager.getGpuDedicatedRamMBUsed().getAttrData()).isEqualTo(3216);
        FacilityAttrContent usedRate = gpuManager.getGpuDedicatedRamUsedRate();
        // The summary is the higher card's share: 3072 of 12288 MB is 25 %, above the second
        // card's 3 %.
        assertThat(usedRate.getAttrData()).isEqualTo(25);
        assertThat(usedRate.getAttrDetails().get(1).getValue()).isEqualTo(3);
        // The higher of 45 and 71.
        assertThat(gpuManager.getGpuTemperature().getAttrData()).isEqualTo(71);
        assertThat(gpuManager.getGpuFrequency().getAttrData()).isEqualTo(1777);
        FacilityAttrContent load = gpuManager.getGpuD3dJson();
        // The higher of 37 and 0. Card 0's detail maps the four engine columns by name, with the
        // values kept as text.
        assertThat(load.getAttrData()).isEqualTo(37);
        assertThat(load.getAttrDetails().get(0).getValue())
                .isEqualTo(Map.of("Encoder", "0", "Decoder", "12", "JPEG", "0", "OFA", "0"));
    }

    @Test
    void extendedValuesComeOnlyWhereNvidiaSmiAnswered() {
        // Null while the nvidia-smi flag is off, even though the commands would answer.
        assertThat(gpuManager.getPcieInfo()).isNull();

        AttributeApplicationContext.setHasNvidiaSmi(true);
        FacilityAttrContent pcie = gpuManager.getPcieInfo();
        // Card 0's detail maps the four PCIe columns to the numbers 1, 4, 16 and 16.
        assertThat(pcie.getAttrData()).isEqualTo("16,16");
        assertThat(pcie.getAttrDetails().get(0).getValue()).isEqualTo(Map.of("PCIe Generation/Current", 1,
                "PCIe Generation/Max", 4, "Link Width/Current", 16, "Link Width/Max", 16));
        // One value per card: "Active" for card 0, whose power-cap reason is active, and "Not
        // Active" for card 1.
        assertThat(gpuManager.getClocksThrottleReasons().getAttrData()).isEqualTo("Active,Not Active");
        // "N/A" and the GPU Max Operating / Target lines are not taken
        FacilityAttrContent temperatures = gpuManager.getTemperatureDetails();
        assertThat(temperatures.getAttrDetails().get(0).getValue())
                .isEqualTo(Map.of("GPU Current Temp", 45, "GPU Shutdown Temp", 98, "GPU Slowdown Temp", 95));
        assertThat(temperatures.getAttrDetails().get(1).getValue()).isEqualTo(Map.of("GPU Current Temp", 52));
        // Per card, the highest temperature kept: 98 of 45, 98 and 95 for card 0, and 52, the only
        // value kept, for card 1.
        assertThat(temperatures.getAttrData()).isEqualTo("98,52");
        FacilityAttrContent ecc = gpuManager.getEccErrors();
        // Card 0's 32 "[N/A]" counters give 16 entries, with "[N/A]" kept as text.
        assertThat(eccOf(ecc, 0)).hasSize(16).containsEntry("Double Bit/Total", "[N/A]");
        assertThat(eccOf(ecc, 1)).hasSize(16)
                .containsEntry("Single Bit/Device Memory", "1").containsEntry("Single Bit/Total", "1")
                .containsEntry("Double Bit/Total", "0");
    }

    @Test
    void aRejectedEccQueryLeavesTheOtherCardsEccValues() {
        AttributeApplicationContext.setHasNvidiaSmi(true);
        // This later stub wins for ECC queries: card 0 answers with a rejection line and card 1
        // with its 32 counters.
        commands.when(() -> CommandExecutionUtil.executeLinuxCommandWaitTimeout(startsWith(Q + "ecc.errors."), anyLong()))
                .thenAnswer(call -> call.<String>getArgument(0).contains(" -i 0 ")
                        ? List.of("Field \"ecc.errors.corrected.volatile.cbu\" is not a valid field to query.")
                        : List.of(OUTPUT.get("ecc -i 1")));

        FacilityAttrContent ecc = gpuManager.getEccErrors();

        // Card 0's rejected query does not stop card 1's 16 entries from being built.
        assertThat(eccOf(ecc, 1)).hasSize(16).containsEntry("Single Bit/Total", "1");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> eccOf(FacilityAttrContent ecc, int gpu) {
        // Details are indexed by card, and the cast takes the ECC detail as a map of strings.
        return (Map<String, String>) ecc.getAttrDetails().get(gpu).getValue();
    }
}
