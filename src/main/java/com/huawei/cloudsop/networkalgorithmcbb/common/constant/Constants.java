package com.huawei.cloudsop.networkalgorithmcbb.common.constant;

import java.util.Collections;
import java.util.List;

/**
 * Define constants of the network algorithm classes.
 */
public interface Constants {
    /** KPI ids that root-cause analysis skips for the NP6D and NP modules; none is known, so none is skipped. */
    List<Integer> IGNORE_KPI_LIST = Collections.emptyList();
}
