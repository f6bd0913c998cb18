package lu.cl.dictclient;

import java.util.ArrayList;

/**
 * Queues new words for insertion w/o having to go through the hassles of
 * buffering these
 *
 */
public class QueueInsertNewWords
{
    DictionaryCollection api;
    int maxQueueLength;
    ArrayList<DictWord> queue;
    OperationStatistics serverDurationMS;
    OperationStatistics clientDurationMS;

    /**
     * A maxQueueLength of 1 or less makes every add send its own batch, because the size check
     * runs after the word is appended.
     */
    QueueInsertNewWords( DictionaryCollection api, int maxQueueLength )
    {
        this.maxQueueLength = maxQueueLength;
        this.api = api;
        this.queue = new ArrayList<DictWord>();
        this.serverDurationMS = new OperationStatistics();
        this.clientDurationMS = new OperationStatistics();
    }

    public int getFilled()
    {
        return queue.size();
    }

    public int getMaxQueueLength()
    {
        return maxQueueLength;
    }

    /**
     * Retrieves some server statistics
     *
     * @return The operation statistics responsible for server-side operation durations
     */
    public OperationStatistics getServerDurations()
    {
        return serverDurationMS;
    }

    /**
     * Retrieves some client statistics
     *
     * @return The operation statistics responsible for client-side operation durations
     */
    public OperationStatistics getClientDurations()
    {
        return clientDurationMS;
    }

    public void add( DictWord word ) throws Exception
    {
        // Only words without an ID are accepted. The check runs before queueing, so a rejected
        // word never enters the batch.
        if ( word.getID() != null ) throw new Exception( "Word already has an ID!" );

        queue.add( word );

        if ( queue.size() >= maxQueueLength ) {
            flush();
        }
    }

    /**
     * Sends the remaining queued words to the server
     *
     * @throws Exception
     */
    public void flush() throws Exception
    {
        if ( queue.isEmpty() ) return;

        int[] durationMS_Server = new int[1];
        long t0 = System.currentTimeMillis();
        // If addWords throws, the exception passes straight through and the queue is left intact
        // for a later flush.
        DictWord[] words = api.addWords( queue.toArray( new DictWord[queue.size()] ), durationMS_Server );
        long t1 = System.currentTimeMillis();
        int durationMS_Client = (int) ( t1 - t0 );
        // A negative server duration counts as unreported, and then neither sample is recorded, so
        // the two statistics stay paired. Samples are taken before the result is checked, so a
        // rejected batch is still counted.
        if ( durationMS_Server[0] >= 0 ) {
            serverDurationMS.add( durationMS_Server[0] );
            clientDurationMS.add( durationMS_Client );
        }

        // On a null result or any null entry the queue is not cleared, so the next add or flush
        // resends the whole batch, including these words.
        if ( words == null ) {
            throw new Exception();
        }
        else {
            for ( int i = 0; i < words.length; i++ ) {
                if ( words[i] == null ) {
                    throw new Exception();
                }
            }
        }
        queue.clear();
    }
}
