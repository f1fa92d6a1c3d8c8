package com.valdador.pwfl.workflow.simulation.duplicated.context.sequencer;

/**
 * The SimulationSequencerService interface is responsible for generating sequence next values
 * 
 */
public interface SimulationSequencerService {
    
    /**
     * This method generates the next value of sequence.
     * @param sequenceName sequence name
     * @return next sequence value
     */
    long getNextSequenceValue(String sequenceName);
    
    /**
     * This method generates the next value of sequence
     *
     * @param name              sequence name
     * @param max               maximum sequence value
     * @param increasedBy       increasing number
     * @return next sequence value
     */
    long nextValue(String name, int max, int increasedBy);
    
}
