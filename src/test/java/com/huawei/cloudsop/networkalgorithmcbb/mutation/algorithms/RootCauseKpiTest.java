/*
 * Builds per-minute KPI rows that step from 10 to 10000 and runs
 * AlgorithmForRootCauseKpiManagerUtils.rootCauseKpi on them as of FAULT. It then checks which NE,
 * chassis, slot, module, object and KPI ids come back. Each test varies only the module name, the
 * jump minute, the NE count and the KPI ids.
 */
package com.huawei.cloudsop.networkalgorithmcbb.mutation.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.cloudsop.odaehelper.SharedSpark;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.types.StructType;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

class RootCauseKpiTest {
    /**
     * Minute 100 in epoch milliseconds; the samples cover minutes 11 to 100, and the last one
     * falls exactly on FAULT.
     */
    private static final long FAULT = 100 * 60000L;

    private static final StructType SCHEMA = StructType.fromDDL("NEUUID STRING, chassisId INT, usSlotID INT, "
        + "moduleId INT, moduleName STRING, KPI_indicator INT, KPI_Value BIGINT, collector_time_id BIGINT, "
        + "KPI_object STRING");

    /**
     * Runs rootCauseKpi on 90 one-minute samples per KPI of each of nes NEs up to FAULT: 10 a minute,
     * 10000 a minute from minute jumpAt on (TM gives the per-minute value, NP6D a running total).
     */
    private static String rootCause(String module, int jumpAt, int nes, int... ids) {
        List<Row> rows = new ArrayList<>();
        for (int ne = 1; ne <= nes; ne++) {
            for (int id : ids) {
                long total = 0;
                for (int m = 0; m < 90; m++) {
                    // With jumpAt 70, total reads 700 at m 69 and 10700 at m 70, while the
                    // per-minute value jumps from 10 to 10000.
                    long value = m < jumpAt ? 10 : 10000;
                    total += value;
                    // Chassis 1, slot 2 and module 3 are fixed, which is why every expected entry
                    // reads ne<n>/1/2/3/obj.
                    rows.add(RowFactory.create("ne" + ne, 1, 2, 3, module, id, "TM".equals(module) ? value : total,
                        FAULT - (89 - m) * 60000L, "obj"));
                }
            }
        }
        List<NPTMModule> modules = AlgorithmForRootCauseKpiManagerUtils.rootCauseKpi(
            SharedSpark.spark().createDataFrame(rows, SCHEMA).repartition(3), FAULT);
        List<String> found = new ArrayList<>();
        for (NPTMModule m : modules) {
            found.add(m.getNeId() + "/" + m.getChassisId() + "/" + m.getSlotId() + "/" + m.getModuleId() + "/"
                + m.getKpiObject() + ": " + m.getKpiIds());
        }
        return found.toString();
    }

    @Test
    void threeTmKpisThatJumpGiveOneModule() {
        assertEquals("[ne1/1/2/3/obj: 1, 2, 3]", rootCause("TM", 70, 1, 1, 2, 3));
    }

    @Test
    void noJumpGivesNoModule() {
        // A jump minute of 90 is never reached, so every sample stays at 10.
        assertEquals("[]", rootCause("TM", 90, 1, 1, 2, 3));
    }

    @Test
    void np6dCountersAreDifferencedAndKpisOutsideItsRangeSkipped() {
        // Id 5000 jumps like the others but is absent from the expected list.
        assertEquals("[ne1/1/2/3/obj: 1, 2, 3]", rootCause("NP6D", 70, 1, 1, 2, 3, 5000));
    }

    @Test
    void moreThanThreeCauseKpis() {
        assertEquals("[ne1/1/2/3/obj: 1, 2, 3, 4]", rootCause("TM", 70, 1, 1, 2, 3, 4));
    }

    @Test
    void twoNesWithTheSameModuleGiveOneEntryEach() {
        assertEquals("[ne1/1/2/3/obj: 1, 2, 3, ne2/1/2/3/obj: 1, 2, 3]", rootCause("TM", 70, 2, 1, 2, 3));
    }
}
