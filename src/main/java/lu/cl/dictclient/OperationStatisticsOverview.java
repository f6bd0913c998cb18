/*
 * Histogram result where values[i] counts values in [i*granularity, (i+1)*granularity); the empty
 * constructor leaves both fields unset.
 */
package lu.cl.dictclient;

public class OperationStatisticsOverview
{
	public int granularity;
	public int[] values;
	
	public OperationStatisticsOverview()
	{
		super();
	}
	
	public OperationStatisticsOverview(int[] values, int granularity)
	{
		super();
		
		this.granularity = granularity;
		this.values = values;
	}
}
