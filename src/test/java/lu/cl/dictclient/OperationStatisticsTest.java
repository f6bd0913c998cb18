/*
 * Feeds fixed values into OperationStatistics and checks the total, count, average, extremes and
 * bucketed overview, including the empty case.
 */
package lu.cl.dictclient;

import static org.junit.Assert.*;

import org.junit.Test;

public class OperationStatisticsTest
{
	private static OperationStatistics of(int... values)
	{
		OperationStatistics s = new OperationStatistics();
		for (int v : values)
			s.add(v);
		return s;
	}

	@Test
	public void summarisesTheValues()
	{
		// 4 + 2 + 9 = 15 over 3 values gives an average of 5.0, a minimum of 2 and a maximum of 9.
		OperationStatistics s = of(4, 2, 9);
		assertEquals(15, s.getTotal());
		assertEquals(3, s.getCount());
		assertEquals(5.0, s.getAverage(), 0.0);
		assertEquals(2, s.getMinimum());
		assertEquals(9, s.getMaximum());

		OperationStatistics empty = of();
		// With no values the minimum is 0, the average 0.0 and the overview has no buckets.
		assertEquals(0, empty.getMinimum());
		assertEquals(0.0, empty.getAverage(), 0.0);
		assertNull(empty.getOverview().values);
	}

	@Test
	public void overviewPicksTheFirstGranularityThatKeepsThirtyBuckets()
	{
		// With granularity 4, value v lands in bucket v / 4: 0 and 3 in bucket 0, 4 in bucket 1
		// and 95 in bucket 23.
		OperationStatisticsOverview o = of(0, 3, 4, 95).getOverview();
		assertEquals(4, o.granularity);
		assertEquals(25, o.values.length);
		assertEquals(2, o.values[0]);
		assertEquals(1, o.values[1]);
		assertEquals(1, o.values[23]);

		assertEquals(1, of(30).getOverview().granularity);
		assertEquals(1000, of(5_000_000).getOverview().granularity);
	}

	@Test
	public void overviewWithAGivenGranularity()
	{
		// With granularity 4, 1 falls in bucket 0, and 8 and 10 fall in bucket 2.
		assertArrayEquals(new int[] { 1, 0, 2, 0 }, of(10, 1, 8).getOverview(4).values);
		// A granularity of 0 is rejected.
		assertEquals("Invalid granularity specified!",
				assertThrows(RuntimeException.class, () -> of(1).getOverview(0)).getMessage());
	}
}
