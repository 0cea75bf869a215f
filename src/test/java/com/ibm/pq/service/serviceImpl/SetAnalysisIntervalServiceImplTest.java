/*
 * Checks that sortDimName sorts the comma-separated names, keeps each value beside its name and
 * reports unequal counts.
 */
package com.ibm.pq.service.serviceImpl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SetAnalysisIntervalServiceImplTest {

	@Test
	public void sortDimNameSortsNamesAndKeepsEachValueWithItsName() {
		assertArrayEquals(new String[] {"line,plant,shift", "L2,P1,night", ""},
				SetAnalysisIntervalServiceImpl.sortDimName("shift,line,plant", "night,L2,P1"));
	}

	@Test
	public void sortDimNameRejectsADifferentNumberOfValues() {
		String[] result = SetAnalysisIntervalServiceImpl.sortDimName("shift,line", "night");
		// The third element stays empty on success; here it must carry the mismatch.
		assertFalse(result[2].isEmpty());
	}
}
