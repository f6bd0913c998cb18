/*
 * Stores int values in an array that starts with 16 slots and doubles when full, so the 17th add
 * grows it to 32.
 */
package lu.general.util;

import java.util.Arrays;
import java.util.Objects;

/**
 * A growable list of int values without boxing.
 */
public class IntList
{
	int[] values = new int[16];
	int size;

	public void add(int value)
	{
		if (size == values.length)
			values = Arrays.copyOf(values, size * 2);
		values[size++] = value;
	}

	public int get(int index)
	{
		// Bounds are checked against size, not capacity.
		return values[Objects.checkIndex(index, size)];
	}

	public int size()
	{
		return size;
	}
}
