/*
 * Turns a Spark dataset of per-module KPI samples into the list of modules that fault rules flag
 * at a given fault time. rootCauseKpi filters and sorts the rows, collects them to the driver, and
 * groups each kept record into a per-KPI time series held by a module object, using
 * checkIfExistsAndConstruct. Every series is then changed in place, in a fixed order: pad it to
 * the window ends, drop repeated timestamps, fill missing 60-second slots, and turn cumulative
 * counters into per-step differences. RootCauseKpiUtil.checkFault then checks the series, and
 * reformFormat merges the flagged series by module so each output entry carries a comma-separated
 * list of KPI ids.
 */
package com.huawei.cloudsop.networkalgorithmcbb.mutation.algorithms;

import com.huawei.bsp.roa.util.clientsdk.JsonUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 名称: AlgorithmForRootCauseKpiManagerUtils
 * 描述:处理故障时刻根因分析KPI的管理逻辑
 **/
public final class AlgorithmForRootCauseKpiManagerUtils {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(AlgorithmForRootCauseKpiManagerUtils.class);
    /**
     * Module names kept by the filter in sortAndFilterData; the two arrays are joined into one
     * list at the start of each analysis.
     */
    private static final String[] NP_INCLUDE_MODULE = {"NP6D"};
    private static final String[] TM_INCLUDE_MODULE = {"TM"};
    
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private AlgorithmForRootCauseKpiManagerUtils() {
    
    }
    
    /**
     * <p>
     * 对故障时刻前的KPI数据进行根因分析,并构造数据结构.
     * 
     * @param mutationBuffer kpi数据，字段如下:
     *         <indrow=[NEUUID: string, chassisId: int, usSlotID: int, moduleId: int, moduleName: string, KPI_indicator: int,
     *         KPI_Value: bigint, collector_time_id: bigint, KPI_object: string]>
     * @param faultTime 分析时刻
     * @return 返回根因分析要输出的信息,接口返回的内容为list<NPTMModule>
     */
    public static List<NPTMModule> rootCauseKpi(Dataset<Row> mutationBuffer, long faultTime) {
        // Used only to print the fault time in a readable form in the log; the long is read as
        // epoch milliseconds.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ", Locale.ENGLISH);
        LOGGER.warn("rootCauseKpi_faultTime:{},{}", faultTime, dateFormat.format(faultTime));
        // Step1:数据过滤和排序
        String[] includeModule = Arrays.copyOf(NP_INCLUDE_MODULE, NP_INCLUDE_MODULE.length + TM_INCLUDE_MODULE.length);
        // Appends the TM names after the NP names, giving the filter list {"NP6D", "TM"}.
        System.arraycopy(TM_INCLUDE_MODULE, 0, includeModule, NP_INCLUDE_MODULE.length, TM_INCLUDE_MODULE.length);
        Dataset<Row> selectedMutaBuffer = sortAndFilterData(mutationBuffer, faultTime, includeModule);
        // A null or empty input comes back unchanged from sortAndFilterData, so both cases end
        // here with an empty result.
        if (selectedMutaBuffer == null || selectedMutaBuffer.count() < 1) {
            LOGGER.error("no useful rows.");
            return new ArrayList<NPTMModule>(0);
        }
        // Step2:构建数据结构
        Map<String, List<NPTMObjKey>> nPTMObjMap = new HashMap<String, List<NPTMObjKey>>(1);
        // Pulls every filtered row to the driver. The rows keep the ascending collector_time_id
        // order from the sort, which the later steps need because they treat list order as time
        // order.
        List<Row> rowLineList = selectedMutaBuffer.collectAsList();
        Iterator<Row> itRow = rowLineList.iterator();
        Map<String, List<Integer>> ignoreDic = AlgorithmUtil.getNpIgnoreDic();
        boolean isFirst = true;
        while (itRow.hasNext()) {
            Row rowLine = itRow.next();
            
            // Logs the schema once, from the first row only.
            if (isFirst) {
                isFirst = false;
                StructType schema = rowLine.schema();
                String schemaStr = schema.mkString(",");
                LOGGER.info("rootCauseKpi_mutationBuffer:{}", schemaStr);
            }
            KpiRecord kpiRecord = parserData(rowLine, ignoreDic);
            if (kpiRecord != null) {
                // A series is created only for a record that passed the ignore check, and that
                // record is appended at once. So every series holds at least one record, which the
                // later get(0) calls rely on.
                KpiTimeSeq kpiTimeSeq = checkIfExistsAndConstruct(rowLine, nPTMObjMap);
                List<KpiRecord> kpiRecordList = kpiTimeSeq.getKpiRecordList();
                kpiRecordList.add(kpiRecord);
                kpiTimeSeq.setKpiRecordList(kpiRecordList);
            }
        }
        // Step3:数据预处理
        List<NPTMObj> optmObjList = new ArrayList<NPTMObj>(1);
        // Flattens the map into one list of module objects; each key in a bucket carries its own
        // module object.
        for (List<NPTMObjKey> nptmObjKeyList : nPTMObjMap.values()) {
            for (NPTMObjKey nPTMObjKey : nptmObjKeyList) {
                optmObjList.add(nPTMObjKey.getNptmObj());
            }
        }
        // The window runs from 89 minutes (5340000 ms) before the trimmed fault time up to the
        // trimmed fault time. Padding runs first so that gap filling covers the whole window, and
        // the difference step runs last so it sees the filled series.
        long faultTimeTrim = AlgorithmUtil.trimTimestamp(faultTime);
        // 从故障时刻前89分钟开始
        long beginTs = faultTimeTrim - 5340000L;
        long endTs = faultTimeTrim;
        insertStartAndEndTimestamp(beginTs, endTs, optmObjList);
        deleteExtraData(optmObjList);
        fillUnknowData(optmObjList);
        transIncrementToDiff(optmObjList);
        // Step4:故障规则检测
        return reformFormat(RootCauseKpiUtil.checkFault(optmObjList), faultTime);
    }
    
    /**
     * Groups flagged series by module: series that match on NE, chassis, slot, module id and KPI
     * object share one entry, and their KPI ids are collected into a set. Each entry is then
     * copied into the public NPTMModule type. Each entry is stamped with the untrimmed fault time,
     * and the result is logged as JSON.
     */
    private static List<NPTMModule> reformFormat(List<KpiTimeSeq> faultList, long faultTime) {
        // Step1：故障列表重组
        Map<String, List<NPTMModuleInner>> faultNPTMModuleMap = new HashMap<String, List<NPTMModuleInner>>(1);
        for (KpiTimeSeq kpiTimeSeq : faultList) {
            // This string only picks a bucket. Different modules can land under one key, so
            // isEqualNPTMModule decides the real match inside the bucket.
            String faultNPTMKey = kpiTimeSeq.getChassisId() + kpiTimeSeq.getSlotId() + kpiTimeSeq.getModuleId()
                    + kpiTimeSeq.getKpiObject();
            boolean isEqual = false;
            if (faultNPTMModuleMap.containsKey(faultNPTMKey)) {
                List<NPTMModuleInner> nptmModuleList = faultNPTMModuleMap.get(faultNPTMKey);
                for (NPTMModuleInner module : nptmModuleList) {
                    isEqual = isEqualNPTMModule(kpiTimeSeq, module);
                    if (isEqual) {
                        Set<Integer> kpiIdSet = module.getKpiIdSet();
                        kpiIdSet.add(kpiTimeSeq.getKpiId());
                        module.setKpiIdSet(kpiIdSet);
                        break;
                    }
                }
            }
            // No entry in the bucket matched, or the bucket did not exist yet, so a new entry is
            // started with this series' KPI id.
            if (!isEqual) {
                NPTMModuleInner nPTMModule = new NPTMModuleInner();
                nPTMModule.setTimeId(faultTime);
                nPTMModule.setNeId(kpiTimeSeq.getNeId());
                nPTMModule.setChassisId(kpiTimeSeq.getChassisId());
                nPTMModule.setSlotId(kpiTimeSeq.getSlotId());
                nPTMModule.setModuleId(kpiTimeSeq.getModuleId());
                nPTMModule.setKpiObject(kpiTimeSeq.getKpiObject());
                Set<Integer> kpiIdSet = new HashSet<Integer>(1);
                kpiIdSet.add(kpiTimeSeq.getKpiId());
                nPTMModule.setKpiIdSet(kpiIdSet);
                // 同一键下可能有多个不同的模块
                List<NPTMModuleInner> faultNPTMModuleList = faultNPTMModuleMap.containsKey(faultNPTMKey)
                        ? faultNPTMModuleMap.get(faultNPTMKey) : new ArrayList<NPTMModuleInner>(1);
                faultNPTMModuleList.add(nPTMModule);
                faultNPTMModuleMap.put(faultNPTMKey, faultNPTMModuleList);
            }
            
        }
        // Step2:构造输出数据
        List<NPTMModuleInner> faultNPTMModuleList = new ArrayList<NPTMModuleInner>(1);
        // The output order follows HashMap iteration and is not tied to the input order.
        for (Map.Entry<String, List<NPTMModuleInner>> entry : faultNPTMModuleMap.entrySet()) {
            faultNPTMModuleList.addAll(entry.getValue());
        }
        List<NPTMModule> outNPTMModuleList = new ArrayList<NPTMModule>(faultNPTMModuleList.size());
        for (NPTMModuleInner faultNPTMModuleInner : faultNPTMModuleList) {
            NPTMModule outNPTMModule = new NPTMModule();
            outNPTMModule.setAnalyseTime(faultNPTMModuleInner.getAnalyseTime());
            outNPTMModule.setChassisId(faultNPTMModuleInner.getChassisId());
            // Strips the brackets from the set's text form. For example, a set holding 3 and 7
            // becomes "3, 7" (order depends on the HashSet).
            String kpiIdstr = faultNPTMModuleInner.getKpiIdSet().toString();
            outNPTMModule.setKpiIds(kpiIdstr.substring(1, kpiIdstr.length() - 1));
            outNPTMModule.setKpiObject(faultNPTMModuleInner.getKpiObject());
            outNPTMModule.setModuleId(faultNPTMModuleInner.getModuleId());
            outNPTMModule.setNeId(faultNPTMModuleInner.getNeId());
            outNPTMModule.setSlotId(faultNPTMModuleInner.getSlotId());
            outNPTMModule.setTimeId(faultNPTMModuleInner.getTimeId());
            outNPTMModuleList.add(outNPTMModule);
        }
        // If marshalling fails, only the log is lost; the list is still returned.
        try {
            LOGGER.warn("rootCauseKpi_result:{}", JsonUtil.marshal(outNPTMModuleList));
        }
        catch (IOException e) {
            LOGGER.error("JsonUtil.marshal rootCauseKpi_result failed:{}", e.getMessage());
        }
        return outNPTMModuleList;
    }
    
    /**
     * Entries match on NE id, chassis, slot, module id and KPI object.
     */
    private static boolean isEqualNPTMModule(KpiTimeSeq kpiTimeSeq, NPTMModule module) {
        // NE id and KPI object are compared with equals; chassis, slot and module id are compared
        // with !=.
        if (!kpiTimeSeq.getNeId().equals(module.getNeId())) {
            return false;
        }
        if (kpiTimeSeq.getChassisId() != module.getChassisId()) {
            return false;
        }
        if (kpiTimeSeq.getSlotId() != module.getSlotId()) {
            return false;
        }
        if (kpiTimeSeq.getModuleId() != module.getModuleId()) {
            return false;
        }
        if (!kpiTimeSeq.getKpiObject().equals(module.getKpiObject())) {
            return false;
        }
        return true;
    }
    
    /**
     * Affects only series typed "increment" with base "total", which checkIfExistsAndConstruct
     * assigns to every non-TM module. The loop walks from the last record back to the second, so
     * each predecessor still holds its raw cumulative value when it is subtracted. Example: [100,
     * 130, 160] becomes [30, 30, 30].
     */
    private static void transIncrementToDiff(List<NPTMObj> optmObjList) {
        for (NPTMObj npTmObj : optmObjList) {
            for (KpiTimeSeq kpiTimeSeq : npTmObj.getKpiTimeSeq()) {
                if ("increment".equals(kpiTimeSeq.getKpiType())
                        && "total".equals(kpiTimeSeq.getKpiBaseType())) {
                    List<KpiRecord> kpiRecordList = kpiTimeSeq.getKpiRecordList();
                    int lenKpiTimeSeq = kpiRecordList.size();
                    // One record has no predecessor to subtract, and the index 1 copy below would
                    // fail.
                    if (lenKpiTimeSeq < 2) {
                        LOGGER.warn("kpiRecordList  len:{}", lenKpiTimeSeq);
                        continue;
                    }
                    for (int i = 1; i < lenKpiTimeSeq; i++) {
                        double diffVal = kpiRecordList.get(lenKpiTimeSeq - i).getKpiValue()
                                - kpiRecordList.get(lenKpiTimeSeq - i - 1).getKpiValue();
                        // A drop in the counter (for example a reset) leaves the raw value at that
                        // position instead of a negative difference.
                        if (diffVal < 0) {
                            LOGGER.warn("kpiId:{},diffVal below 0:{}", kpiTimeSeq.getKpiId(), diffVal);
                            continue;
                        }
                        kpiRecordList.get(lenKpiTimeSeq - i).setKpiValue(diffVal);
                    }
                    kpiRecordList.get(0).setKpiValue(kpiRecordList.get(1).getKpiValue());// 首条记录没有前值，沿用第二条的差值
                }
            }
        }
    }
    
    /**
     * For each series, inserts one record per missing interval between neighbours. An inserted
     * record copies the earlier value, or is 0.0 when the base type is "increment" (TM modules).
     * Example: records at 0 and 180000 ms with a 60000 ms interval get new records at 60000 and
     * 120000.
     */
    private static void fillUnknowData(List<NPTMObj> optmObjList) {
        for (NPTMObj npTmObj : optmObjList) {
            for (KpiTimeSeq kpiTimeSeq : npTmObj.getKpiTimeSeq()) {
                int recordListLen = kpiTimeSeq.getKpiRecordList().size();
                long diff = subTimestamp(kpiTimeSeq.getKpiRecordList().get(recordListLen - 1).getTimestamp(),
                        kpiTimeSeq.getKpiRecordList().get(0).getTimestamp());
                // A reversed first/last pair (subTimestamp returns -1) ends the whole method, so
                // the remaining series are not filled.
                if (diff < 0) {
                    LOGGER.error("Timestamp not normal");
                    return;
                }
                // The interval is stored in seconds (60), and timestamps are in milliseconds.
                long interval = kpiTimeSeq.getInterval() * 1000L;
                long needRecordLen = diff / interval;
                // Skips the series when the span already fits in the records present, so no gaps
                // of a full interval or more exist.
                if (needRecordLen <= recordListLen - 1) {
                    continue;
                }
                // Counts inserted records so that offset + i still points at original record i.
                // The loop bound uses the original length taken before any insertion.
                int offset = 0;
                for (int i = 0; i < recordListLen - 1; i++) {
                    if (offset > needRecordLen) {
                        LOGGER.error("offset: {} exceeds needRecordLen:{}", offset, needRecordLen);
                        break;
                    }
                    diff = subTimestamp(kpiTimeSeq.getKpiRecordList().get(offset + i + 1).getTimestamp(),
                            kpiTimeSeq.getKpiRecordList().get(offset + i).getTimestamp());
                    long needRecordLenBetween = diff / interval;
                    // A gap of n intervals needs n - 1 new records; a gap of 150000 ms gives 2, so
                    // one record is inserted.
                    for (int k = 1; k < needRecordLenBetween; k++) {
                        // After each insertion offset + i points at the record just added, so the
                        // next timestamp chains one interval further.
                        KpiRecord kpiRecord = kpiTimeSeq.getKpiRecordList().get(offset + i);
                        KpiRecord kpiRecordnew = new KpiRecord();
                        kpiRecordnew.setKpiValue(kpiRecord.getKpiValue());
                        kpiRecordnew.setTimestamp(kpiRecord.getTimestamp() + interval);
                        if ("increment".equals(kpiTimeSeq.getKpiBaseType())) {
                            kpiRecordnew.setKpiValue(0.0);
                        }
                        kpiTimeSeq.getKpiRecordList().add(offset + i + 1, kpiRecordnew);
                        offset++;
                    }
                }
            }
        }
    }
    
    /**
     * Returns -1 instead of a negative span when the timestamps are out of order, and callers
     * check for a value below 0.
     */
    private static long subTimestamp(long lastTimestamp, long firstTimestamp) {
        if (lastTimestamp < firstTimestamp) {
            LOGGER.error("Timestamp not normal,lastTimestampSecs:{},firstTimestampSecs:{}", lastTimestamp,
                    firstTimestamp);
            return -1;
        }
        return lastTimestamp - firstTimestamp;
    }
    
    /**
     * Keeps only the first record of each run of consecutive equal timestamps. Such runs can
     * appear because parserData trims timestamps, so several raw samples may map to one value.
     */
    private static void deleteExtraData(List<NPTMObj> optmObjList) {
        for (NPTMObj npTmObj : optmObjList) {
            for (KpiTimeSeq kpiTimeSeq : npTmObj.getKpiTimeSeq()) {
                long timeStamp = kpiTimeSeq.getKpiRecordList().get(0).getTimestamp();
                boolean isFirst = true;
                for (Iterator<KpiRecord> kpiReIt = kpiTimeSeq.getKpiRecordList().iterator(); kpiReIt.hasNext();) {
                    KpiRecord kpiRecord = kpiReIt.next();
                    // isFirst protects only record 0, which equals the starting timestamp. For
                    // later runs, the first member goes through the branch below and updates
                    // timeStamp, so only the members after it are removed.
                    if (timeStamp == kpiRecord.getTimestamp()) {
                        if (isFirst) {
                            isFirst = false;
                            continue;
                        }
                        kpiReIt.remove();
                        continue;
                    }
                    timeStamp = kpiRecord.getTimestamp();
                }
            }
        }
    }
    
    /**
     * Extends each series to the window edges by repeating the first or last value, so gap filling
     * then covers the whole window. Records already outside the window are left alone. Each series
     * is non-empty, so get(0) and the last index are valid.
     */
    private static void insertStartAndEndTimestamp(long beginTs, long endTs, List<NPTMObj> optmObjList) {
        for (NPTMObj optmObj : optmObjList) {
            for (KpiTimeSeq kpiTimeSeq : optmObj.getKpiTimeSeq()) {
                List<KpiRecord> recordList = kpiTimeSeq.getKpiRecordList();
                if (beginTs < recordList.get(0).getTimestamp()) {
                    KpiRecord kpiRecordNew = new KpiRecord();
                    kpiRecordNew.setKpiValue(recordList.get(0).getKpiValue());
                    kpiRecordNew.setTimestamp(beginTs);
                    recordList.add(0, kpiRecordNew);
                }
                int lastInd = recordList.size() - 1;
                if (endTs > recordList.get(lastInd).getTimestamp()) {
                    KpiRecord kpiRecordNew = new KpiRecord();
                    kpiRecordNew.setKpiValue(recordList.get(lastInd).getKpiValue());
                    kpiRecordNew.setTimestamp(endTs);
                    recordList.add(kpiRecordNew);
                }
            }
        }
    }
    
    /**
     * Returns null for KPIs that AlgorithmValidateUtil marks as not to be analysed; otherwise
     * returns a record with the trimmed timestamp and the KPI value.
     */
    private static KpiRecord parserData(Row rowLine, Map<String, List<Integer>> ignoreDic) {
        String moduleName = rowLine.getAs("moduleName");
        int kpiId = rowLine.getAs("KPI_indicator");
        Boolean needAnly = AlgorithmValidateUtil.checkNeedAnalyzer(ignoreDic, moduleName, kpiId);
        // The result is unboxed here, so a null from checkNeedAnalyzer would throw.
        if (!needAnly) {
            return null;
        }
        String rowLineStr = rowLine.mkString(",");
        LOGGER.info("rootCauseKpi_mutationBuffer:{}", rowLineStr);
        KpiRecord kpiRecord = new KpiRecord();
        long timestamp = rowLine.getAs("collector_time_id");
        long kpiValue = rowLine.getAs("KPI_Value");
        kpiRecord.setTimestamp(AlgorithmUtil.trimTimestamp(timestamp));
        kpiRecord.setKpiValue(kpiValue);
        return kpiRecord;
    }
    
    /**
     * Finds or creates the series for this row's module and KPI id and returns it; the caller
     * appends the record. The string key only selects a bucket of module keys, and
     * NPTMObjKey.equals picks the matching module inside it. A new module key with a fresh module
     * object is added only when none in the bucket matches.
     */
    private static KpiTimeSeq checkIfExistsAndConstruct(Row rowLine,
            Map<String, List<NPTMObjKey>> nPTMObjMap) {
        String moduleName = rowLine.getAs("moduleName");
        int kpiId = rowLine.getAs("KPI_indicator");
        long timestamp = rowLine.getAs("collector_time_id");
        long kpiValue = rowLine.getAs("KPI_Value");
        int chassisId = rowLine.getAs("chassisId");
        int slotId = rowLine.getAs("usSlotID");
        String kpiObject = rowLine.getAs("KPI_object");
        String neId = rowLine.getAs("NEUUID");
        NPTMObj nptmObj = new NPTMObj();
        NPTMObjKey npTmObjKey = new NPTMObjKey();
        npTmObjKey.setNeId(neId);
        npTmObjKey.setTimestamp(timestamp);
        npTmObjKey.setChassisId(chassisId);
        npTmObjKey.setSlotId(slotId);
        npTmObjKey.setModuleName(moduleName);
        npTmObjKey.setKpiObject(kpiObject);
        npTmObjKey.setKpiId(kpiId);
        npTmObjKey.setKpiValue(kpiValue);
        npTmObjKey.setNptmObj(nptmObj);
        // The ids are joined without separators, so different ids can produce the same string; the
        // bucket therefore holds a list of keys.
        String keyRow = neId + chassisId + slotId + moduleName + kpiObject;
        boolean kpiTimeIdSame = false;
        boolean keyRowSame = false;
        List<KpiTimeSeq> kpiTimeSeqList = new ArrayList<KpiTimeSeq>(1);
        KpiTimeSeq kpiTimeSeq = new KpiTimeSeq();
        List<NPTMObjKey> nptmObjKeyList = new ArrayList<NPTMObjKey>(1);
        if (nPTMObjMap.containsKey(keyRow)) {
            nptmObjKeyList = nPTMObjMap.get(keyRow);
            for (NPTMObjKey existsKey : nptmObjKeyList) {
                if (!existsKey.equals(npTmObjKey)) {
                    continue;
                }
                keyRowSame = true;
                nptmObj = existsKey.getNptmObj();
                kpiTimeSeqList = nptmObj.getKpiTimeSeq();
                for (KpiTimeSeq kpiTimeSeqOne : kpiTimeSeqList) {
                    if (kpiId != kpiTimeSeqOne.getKpiId()) {
                        continue;
                    }
                    kpiTimeIdSame = true;
                    kpiTimeSeq = kpiTimeSeqOne;
                    break;
                }
                break;
            }
        }
        // No equal key exists, so the fresh module object takes the (still empty) series list, and
        // its key joins the bucket. The bucket list is either the existing one from the map or a
        // new one.
        if (!keyRowSame) {
            nptmObj.setKpiTimeSeq(kpiTimeSeqList);
            nptmObjKeyList.add(npTmObjKey);
            nPTMObjMap.put(keyRow, nptmObjKeyList);
        }
        // When the module exists but lacks this KPI id, kpiTimeSeqList is that module's own list,
        // so the new series attaches to the existing module.
        if (!kpiTimeIdSame) {
            kpiTimeSeq.setNeId(neId);
            kpiTimeSeq.setChassisId(chassisId);
            kpiTimeSeq.setSlotId(slotId);
            int moduleId = rowLine.getAs("moduleId");
            kpiTimeSeq.setModuleId(moduleId);
            kpiTimeSeq.setModuleName(moduleName);
            kpiTimeSeq.setKpiObject(kpiObject);
            kpiTimeSeq.setKpiId(kpiId);
            kpiTimeSeq.setKpiType("increment");
            kpiTimeSeq.setKpiBaseType("total");
            // TM counters get base type "increment", which makes the difference step skip them and
            // makes gap filling insert 0.0 instead of repeating the value.
            if ("TM".equals(moduleName)) {
                kpiTimeSeq.setKpiBaseType("increment");
            }
            // Interval in seconds; fillUnknowData multiplies it by 1000.
            kpiTimeSeq.setInterval(60);
            kpiTimeSeqList.add(kpiTimeSeq);
        }
        return kpiTimeSeq;
    }
    
    /**
     * Returns the rows of the included modules whose collector_time_id lies within 90 minutes
     * (5400000 ms) before the fault time, sorted in ascending time order.
     */
    private static Dataset<Row> sortAndFilterData(Dataset<Row> mutationBuffer, long faultTime,
            String[] includeModule) {
    
        // Null or empty input is passed back unchanged, and the caller's count check turns it into
        // an empty result.
        if (null == mutationBuffer || mutationBuffer.count() < 1L) {
            return mutationBuffer;
        }
        Dataset<Row> ascendingSortMutaBuffer = mutationBuffer
                .sort(new Column[] {mutationBuffer.col("collector_time_id")});
        // between is inclusive, so rows stamped exactly at either end are kept.
        long beginTime = faultTime - 5400000L;
        long endTime = faultTime;
        ascendingSortMutaBuffer = ascendingSortMutaBuffer.filter(ascendingSortMutaBuffer
                .col("collector_time_id").between(beginTime, endTime));
        ascendingSortMutaBuffer = ascendingSortMutaBuffer.filter(ascendingSortMutaBuffer.col("moduleName")
                .isin((Object[]) includeModule));
        LOGGER.warn("kpi counts,total :{},filtered :{}.", mutationBuffer.count(), ascendingSortMutaBuffer.count());
        return ascendingSortMutaBuffer;
    }
}
