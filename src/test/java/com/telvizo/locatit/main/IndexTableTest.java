/*
 * Fills row 0 of an IndexTable with the indices 1 to 6 of an Integer array through
 * putNoCheckNoSort. It then checks that getRow returns those indices ordered by the values they
 * point to; index 0 is never put.
 */
package com.telvizo.locatit.main;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class IndexTableTest {
	@SuppressWarnings("unchecked")
	@Test
	public void sortedRowKeepsItsOrderFromTheFirstSlot() {
		Integer[] numbers = { 0, 50, 10, 30, 20, 40, 5 };
		// Casting through Comparable<?>[] is needed because Integer[] cannot be cast straight to
		// Comparable<Object>[].
		Comparable<Object>[] base = (Comparable<Object>[]) (Comparable<?>[]) numbers;
		IndexTable table = new IndexTable(4, true, base);
		for (int index = 1; index < base.length; index++)
			table.putNoCheckNoSort(0, index, base);

		int[] values = new int[6];
		for (int i = 0; i < values.length; i++)
			values[i] = numbers[table.getRow(0)[i]];
		assertEquals("[5, 10, 20, 30, 40, 50]", Arrays.toString(values));
	}
}
