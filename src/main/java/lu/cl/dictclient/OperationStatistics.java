/*
 * Keeps every recorded integer value with a running total, minimum and maximum, and turns them
 * into a histogram. The no-argument getOverview picks a bucket width from GRANULARITIES, then
 * counts the values per bucket.
 */
package lu.cl.dictclient;

import lu.general.util.IntList;

public class OperationStatistics
{
	private static int[] GRANULARITIES =
		new int[] {
				1,2,3,4,5,
				10,15,
				20,25,30,
				40,50,75,
				100,125,150,
				200,250,300,400,500,
				750,
				1000};
	
	IntList operations;
	long sum;
	int min;
	int max;
	
	public OperationStatistics()
	{
		super();
		
		operations = new IntList();
		min = Integer.MAX_VALUE;
		max  = 0;
	}
	
	public long getTotal()
	{
		return(sum);
	}
	
	public int getCount()
	{
		return(operations.size());
	}
	
	public double getAverage()
	{
		if (operations.size() == 0)
			return(0.0f);
		
		double d = sum;
		return(d / operations.size());
	}
	
	public int getMinimum()
	{
		// min stays at Integer.MAX_VALUE until the first add, so 0 is reported instead.
		if (operations.size() == 0)
			return(0);
		
		return(min);
	}
	
	public int getMaximum()
	{
		return(max);
	}
	
	public void add(int value)
	{
		operations.add(value);
		
		sum += value;
		
		if (value < min)
			min = value;
		
		if (value > max)
			max = value;
	}
	
	public OperationStatisticsOverview getOverview()
	{
		if (operations.size() == 0)
			return(new OperationStatisticsOverview());
		
		int granularity = GRANULARITIES[0];
		
		for (int i = 0; i < GRANULARITIES.length; i++)
		{
			granularity = GRANULARITIES[i];
			// Takes the first width that gives at most 30 buckets for max, or else the last width.
			// For example, max 95 rejects 1, 2 and 3 (31 buckets) and stops at 4 (23).
			if ((max / granularity) <= 30)
				break;
		}
		
		return(getOverview(granularity));
	}
	
	public OperationStatisticsOverview getOverview(int granularity)
	{
		if (granularity <= 0)
			throw new RuntimeException("Invalid granularity specified!");
		
		// Ceiling of max over the width, plus one, keeps max/granularity in range: max 100 with
		// width 4 gives 26 slots, and 100 lands in slot 25.
		int[] values = new int[((max + granularity - 1) / granularity) + 1];
		
		for (int i = 0; i < operations.size(); i++)
		{
			int n = operations.get(i) / granularity;
			values[n]++;
		}
		
		return(new OperationStatisticsOverview(values,granularity));
	}
}
