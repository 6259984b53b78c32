package com.norsavia.datalinks;

/**
 * Stand-in for the data link program that the "Griffin DataLink" group runs: it only says which
 * file it runs, then waits until its process is ended.
 */
public class DataLinkApplication
{
    public static void main(String[] args) throws InterruptedException
    {
        System.out.println("DataLinkApplication runs " + args[0]);
        Thread.sleep(Long.MAX_VALUE);
    }
}
