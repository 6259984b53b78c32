package com.norsavia.rtengine;

/**
 * Stand-in for the application engine that the "Griffin Application" group runs: it only says
 * which file it runs, then waits until its process is ended.
 */
public class GAppEngine
{
    public static void main(String[] args) throws InterruptedException
    {
        System.out.println("GAppEngine runs " + args[0]);
        Thread.sleep(Long.MAX_VALUE);
    }
}
