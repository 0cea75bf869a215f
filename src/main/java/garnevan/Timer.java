package garnevan;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * Utility that prints a standard message for timing operations and their results.
 *
 */
public class Timer
{
    private static Logger logger = Logger.getLogger(Timer.class);
    private static HashMap<String, Long> map = new HashMap<String, Long>();
    private static HashMap<String, Long> mapCount = new HashMap<String, Long>();
    /**
     * Run numbers start at 1 and pair each START line with its END line.
     */
    private static AtomicLong counter = new AtomicLong(1);

    /**
     * Starting an existing key again replaces its start time and number; entries are never
     * removed.
     */
    public static void startTimer(String key) {
        map.put(key, System.currentTimeMillis());
        long num = counter.getAndIncrement();
        mapCount.put(key, num);
        print(String.format("[START] [%d] [%s]", num, key));
    }

    private static void print(String out) {
        System.out.println(out);
    }

    /**
     *
     * @param key Key which will be used to get the time it took the task to complete
     * @param prefix Message to be logged
     */
    public static void endTimer(String key, Object prefix) {
        print(String.format("[END] [%d] [%.2f seconds] [%s] [%s]", mapCount.get(key), (System.currentTimeMillis() - map.get(key)) / 1000.0, prefix, key));
    }

    /**
     *
     * @param key Key which will be used to get the time it took the task to complete
     * @param prefix Message to be logged that will be placed in front of the key
     * @param suffix Message to be logged
     */
    public static void endTimer(String key, Object prefix, Object suffix) {
        print(String.format("[END] [%d] [%.2f seconds] [%s] [%s] [%s]", mapCount.get(key), (System.currentTimeMillis() - map.get(key)) / 1000.0, prefix, key, suffix));
    }

    public static double endTimer(String key) {
    	// Throws NullPointerException for a key never started, because the missing Long is
    	// unboxed. Example: started at 1000 ms, now 3500 ms, gives 2.5 seconds.
    	double diff = (System.currentTimeMillis() - map.get(key)) / 1000.0;
        print(String.format("[END] [%d] [%.2f seconds] [%s]", mapCount.get(key), diff, key));
        return diff;
    }
}
