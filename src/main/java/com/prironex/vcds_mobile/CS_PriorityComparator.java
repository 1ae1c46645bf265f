/*
 * Orders CS_OverviewInfo objects by ascending priority, so sorting puts lower values first.
 */
package com.prironex.vcds_mobile;

import java.util.Comparator;

public class CS_PriorityComparator implements Comparator<CS_OverviewInfo> {
    public int compare(CS_OverviewInfo in1, CS_OverviewInfo in2) {
        // Signed bytes widen to int, so a stored 200 reads as -56 and sorts before 0.
        return Integer.compare(in1.priority, in2.priority);
    }
}
