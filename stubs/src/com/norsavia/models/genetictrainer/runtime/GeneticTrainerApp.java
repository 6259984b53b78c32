package com.norsavia.models.genetictrainer.runtime;

/**
 * Stand-in for the genetic trainer that the "Griffin Genetic Trainer" group runs: it only says
 * which file it runs, then waits until its process is ended.
 */
public class GeneticTrainerApp
{
    public static void main(String[] args) throws InterruptedException
    {
        System.out.println("GeneticTrainerApp runs " + args[0]);
        Thread.sleep(Long.MAX_VALUE);
    }
}
