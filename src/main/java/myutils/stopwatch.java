package myutils;

/**
 * Accumulates elapsed wall-clock milliseconds as doubles; stop ends one lap and starts the next,
 * so there is no paused state.
 */
public class stopwatch {
    
    private double last = 0;
    private double total = 0;
    
    public stopwatch()
    {
    }
    public stopwatch(boolean run)
    {
        if( run )
            last = System.currentTimeMillis();
    }
    
    public void start()
    {
        last = System.currentTimeMillis();
    }
    
    public double stop()
    {
        // Example: start at 1000 and stop at 1500 returns 500 and sets total to 500; elapsed at
        // 1700 then gives 700.
        double duration = System.currentTimeMillis() - last;
        last = System.currentTimeMillis();
        total += duration;
        return duration;
    }
    
    public double elapsed()
    {
        double duration = System.currentTimeMillis() - last;
        return total + duration;
    }
        
}
